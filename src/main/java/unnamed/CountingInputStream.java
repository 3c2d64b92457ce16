/*
 * Wraps an input stream and counts the bytes taken from it, turning end-of-stream on any read into
 * an IOException. Passing the previous counter to the constructor carries its total over and
 * closes it, so one running total spans a chain of streams. readInt and readUnsignedShort assemble
 * big-endian values from single-byte reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{
	public long bytesRead = 0;
	private InputStream wrapped;
	
	public CountingInputStream(InputStream wrapped, CountingInputStream previous)
	{
		this.wrapped = wrapped;
		
		if (previous != null)
		{
			// The count continues from the previous total, and errors from closing the previous
			// stream are ignored.
			bytesRead = previous.bytesRead;
			
			try {previous.close();} catch (IOException e) {}
		}
	}
	
	public final void readFully(byte[] b) throws IOException {readFully(b,0,b.length);}
	
	public final void readFully(byte[] b, int len) throws IOException {readFully(b,0,len);}
	
	public final void readFully(byte[] b, int off, int len) throws IOException
	{
		int i = len;
		
		while (i > 0)
		{
			int j;
			
			if ((j = read(b,off,i)) < 0) return;
			
			// When a read returns zero bytes, the loop waits 100 ms before asking again rather
			// than spinning.
			if (j == 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{ }
			}
			i -= j;
			off += j;
		}
		Log.debug(new StringBuffer("IN TOTAL: ").append(bytesRead).toString());
	}
	
	/**
	 * Java evaluates these operands left to right, so the first byte read is the most significant;
	 * bytes 00 00 01 02 give 258. Each read throws at end of stream, so a short stream fails
	 * instead of mixing -1 into the value.
	 */
	public final int readInt() throws IOException {return (read() << 24 & 0xFF000000) + (read() << 16 & 0xFF0000) + (read() << 8 & 0xFF00) + (read() & 0xFF);}
	public final int readUnsignedShort() throws IOException {return (read() << 8 & 0xFF00) + (read() & 0xFF);}
	public final byte readByte() throws IOException {return (byte)(read() & 0xFF);}
	
	public final int read() throws IOException
	{
		int b;
		
		if ((b = this.wrapped.read()) == -1)
		{
			throw new IOException("The server closed the connection unexpectedly.");
		}
		
		// Only a real byte gets this far, so the count grows by exactly one.
		if (b >= 0) this.bytesRead += 1L;
		
		return b;
	}
	
	public final int read(byte[] b) throws IOException
	{
		int s;
		
		if ((s = this.wrapped.read(b)) == -1)
		{
			throw new IOException("The server closed the connection unexpectedly.");
		}
		
		if (s > 0) this.bytesRead += s;
		
		return s;
	}
	
	public final int read(byte[] b,int off, int len) throws IOException
	{
		int s;
		
		if ((s = this.wrapped.read(b, off, len)) == -1)
		{
			throw new IOException("The server closed the connection unexpectedly.");
		}
		
		if (s > 0) this.bytesRead += s;
		
		return s;
	}
	
	public final boolean markSupported() {return this.wrapped.markSupported();}
	
	public final void mark(int readAheadLimit) {this.wrapped.mark(readAheadLimit);}
	
	public final void reset() throws IOException {this.wrapped.reset();}
	
	/**
	 * Adds the count that the wrapped stream skipped.
	 */
	public final long skip(long n) throws IOException {long s = this.wrapped.skip(n); this.bytesRead += s; return s;}
	
	public final int available() throws IOException {return this.wrapped.available();}
	
	public final void close() throws IOException {this.wrapped.close();}
}

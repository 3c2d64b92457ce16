/*
 * Checks three streams on their own, without a network: the auto-flushing writer must deliver what
 * it holds on close, the pipe must pass bytes in order from one thread to another, and the limited
 * reader must stop at its limit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The streams that VNC, RDP and the SSH tunnel read and write through. */
public class StreamsTest {
	@Test
	public void closeWritesWhatTheFlusherHasNotYetWritten() throws Exception {
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		AutoFlushOutputStream out = new AutoFlushOutputStream(wrapped, null);
		out.write(1);
		// from here the flusher waits for a flush or a second without writes
		Thread.sleep(100);
		out.write(new byte[] { 2, 3 }, 0, 2);
		out.close();
		assertArrayEquals(new byte[] { 1, 2, 3 }, wrapped.toByteArray());
	}

	@Test
	public void thePipeHandsOverEveryByteInOrderWhileTheSessionAppends() throws Exception {
		final BufferedPipeStream pipe = new BufferedPipeStream();
		// 200000 is even, so the writer's two-byte appends end exactly at total; reading in chunks
		// of 7 splits appends across reads, and each value is compared as a wrapped byte.
		final int total = 200000;
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < total; i += 2) {
					pipe.append(new byte[] { (byte) i, (byte) (i + 1) });
				}
			}
		}).start();
		byte[] chunk = new byte[7];
		for (int expected = 0; expected < total;) {
			int n = pipe.read(chunk, 0, chunk.length);
			for (int i = 0; i < n; i++, expected++) {
				assertEquals("byte " + expected, (byte) expected, chunk[i]);
			}
		}
	}

	@Test
	public void aSkipWithinTheLimitAdvancesTheSource() throws Exception {
		LimitedInputStream in = new LimitedInputStream();
		in.setSource(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6 }), 4);
		assertEquals(2, in.skip(2));
		assertEquals(3, in.read());
		// With a limit of 4, skip(5) at position 3 moves only 1, and read then reports the end
		// although the source still holds 5 and 6.
		assertEquals(1, in.skip(5));
		assertEquals(-1, in.read());
	}
}

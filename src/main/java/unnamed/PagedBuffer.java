package unnamed;

/**
 * Bytes are kept in fixed 32768-byte pages, so growing copies only the page references, never the
 * stored data.
 */
public final class PagedBuffer {


	/** 
	* Buffer being used for this stream 
	*/
    private byte[][] m_buffer;

    private final static int m_pageSize = 32768;
    
    /** 
    * Number of pages currently allocated 
    */
    private int m_pageCount = 1;

    public PagedBuffer() {
    	m_buffer = new byte[m_pageCount][m_pageSize];
    }

    
	/** 
	 * Copies len bytes from b into the buffer at pos, growing the buffer as needed
	 */
    public final void write(int pos, byte b[], int off, int len) {

		// If we need to move the buffer across pages
		if(pos + len > m_pageSize * m_pageCount) {

			// Work out how many pages we now need
			int pageCount = MathUtil.divideRoundUp(pos + len, m_pageSize);
				
			// More space is needed, so grow the array
			byte[][] newBuffer = new byte[pageCount][];
			
			// Move across the old array
			System.arraycopy(m_buffer, 0, newBuffer, 0, m_pageCount);
			
			// Create the new pages
			for (int iPage = m_pageCount; iPage < pageCount; iPage++) {
				newBuffer[iPage] = new byte[m_pageSize];
			}

			// Finally, update the buffer information and loop until
			// length is exhausted
			m_buffer = newBuffer;
            m_pageCount = newBuffer.length;
		}
		
		// Copies are split at page boundaries. For example, pos 32000 and len 1000 put 768 bytes
		// at the end of page 0 and 232 at the start of page 1.
		int currentPage = pos / m_pageSize;
		int currentPagePos = pos % m_pageSize;
		int dataOffset = off;
		
		int remainingLength = len;
		while(remainingLength > 0) {
			int currentPageLength = (remainingLength < (m_pageSize - currentPagePos))
						? remainingLength : (m_pageSize - currentPagePos);
						
			System.arraycopy(b, dataOffset, m_buffer[currentPage], currentPagePos, currentPageLength);
			
			currentPage++;
			currentPagePos = 0;
			dataOffset += currentPageLength;
			remainingLength -= currentPageLength;
		}
    }

   /** 
	* Copies len bytes starting at fromPos into b
   */
   public final void read(int fromPos, byte b[], int off, int len) {
        
		// Never grows the buffer, so reading past capacity() throws
		// ArrayIndexOutOfBoundsException. Positions that were never written read back as zero.
		int currentPage = fromPos / m_pageSize;
		int currentPagePos = fromPos % m_pageSize;
		int dataOffset = off;
		
		int remainingLength = len;
		while(remainingLength > 0) {
			int currentPageLength = (remainingLength < (m_pageSize - currentPagePos))
						? remainingLength : (m_pageSize - currentPagePos);
						
			System.arraycopy(m_buffer[currentPage], currentPagePos, b, dataOffset, currentPageLength);
			
			currentPage++;
			currentPagePos = 0;
			dataOffset += currentPageLength;
			remainingLength -= currentPageLength;
		}
   }

	
	public final int capacity() {
        return m_pageCount * m_pageSize;
	}
}

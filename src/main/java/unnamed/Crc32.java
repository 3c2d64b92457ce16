package unnamed;

/**
 * Table-driven CRC, least significant bit first. update inverts neither the starting value nor the
 * result; the caller supplies and finishes the register.
 */
public final class Crc32 {
    private int crc;
    public  int[] table;
    
    
    
    private void buildTable() {
        table = new int[256];
        
        for(int i=0;i<256;i++) {
            int in = i;
            //8 shift operations
            for (int j=8; j>0; j--) {  
			    if ((in&1) == 1)
			        in = (in>>>1) ^ 0xedb88320;
			    else
			        in >>>= 1;
		    }
            table[i] = in;
        }
    }
    
    public Crc32() {
        buildTable();
    }

	/** Performs a checksum on a whole array
	 @param array array of bytes
	 @param crc initial crc value
	 @return the crc32 checksum
	 */
	public final int update(byte array[], int crc) {
		return updateRange(array, 0, array.length, crc);
	}

	private int updateRange(final byte b[], int off, int len, int crc) {
		this.crc = crc;
		while (len-- != 0) {
            // The crc field holds the running value, so one instance must not be shared between
            // threads.
            this.crc = (this.crc >>> 8) ^ table[ (this.crc ^ b[off++]) & 0xff ];
		}
        return this.crc;
	}
}

/*
 * Converts bytes to Base64 text on an OutputStream and Base64 strings back to bytes on an
 * OutputStream. Encoding turns each 3-byte group into four characters from the 64-entry alphabet
 * and pads a short final group with '='. Decoding uses a reverse table that the constructor builds
 * from the alphabet. It skips whitespace between characters and handles the last four characters
 * on their own so it can tell how much padding there is. Both methods return the number of bytes
 * they wrote.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Codec {
    
    public final byte[] alphabet = { 
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',//0 
        (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',//1 
        (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',//2 
        (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',//3 
        (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',//4 
        (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',//5 
        (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',//6 
        (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',//7 
        (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',//8 
        (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',//9 
        (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2',//10 
        (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',//11 
        (byte) '8', (byte) '9', (byte) '+', (byte) '/'//12 
    };
    public byte padding = (byte)'='; //'='; '\u003d'
    
    /**
     * Indexed by character code, so 128 entries cover ASCII; codes not in the alphabet keep the
     * default 0.
     */
    public final byte   decodeTable[] = new byte[128];
    
    private void buildDecodeTable() {
        for(int i=0;i<alphabet.length;i++) {
            // Inverts the alphabet: alphabet[26] is 'a', so decodeTable['a'] becomes 26.
            decodeTable[alphabet[i]] = (byte)i;
        }
    }
    
    public Base64Codec() {
        buildDecodeTable();
    }
        
    /**
     * encode a byte array and write it to a stream
     * 
     * @param   in           input data
     * @param   inOffset    start at this offset
     * @param   inLength    number of bytes to encode
     * @param   out out stream to write data to
     * @return  number of bytes written
     * @throws  IOException
     */
    final public int encode(final byte[] in, int inOffset, final int inLength, OutputStream out) throws IOException{
        // Splits the input into whole 3-byte groups and a 0–2 byte tail. For inLength 7, chunk is
        // 1 and chunkLength is 6, so the loop handles two groups and the switch handles one byte.
        int     chunk = inLength%3;
        int     chunkLength = inLength-chunk;
        int     offsetLength = inOffset+chunkLength;
        int     d1, d2, d3;

        for(int i=inOffset; i < offsetLength; i+=3) {
            // Masking with 0xFF makes each byte unsigned, so the right shifts below do not pull in
            // sign bits.
            d1 = in[i] & 0xFF;
            d2 = in[i+1] & 0xFF;
            d3 = in[i+2] & 0xFF;
            
            // Spreads 24 bits over four 6-bit indices. "Man" (77, 97, 110) gives indices 19, 22, 5
            // and 46, which encode as "TWFu".
            out.write(alphabet[(d1 >>> 2) & 0x3F]);
            out.write(alphabet[((d1 << 4) | (d2 >>> 4)) & 0x3F]);
            out.write(alphabet[((d2 << 2) | (d3 >>> 6)) & 0x3F]);
            out.write(alphabet[d3 & 0x3F]);
        }
        switch(chunk){ //Handle the last one or two input bytes ( if there are any)
            case 1: {
                d1 = in[inOffset + chunkLength] & 0xFF;
                
                out.write(alphabet[(d1 >>> 2) & 0x3F]);
                // One byte carries only 8 bits, so it fills two characters whose last four bits
                // are zero, and two pad characters complete the quartet.
                out.write(alphabet[(d1 << 4) & 0x3F]);
                out.write(padding);
                out.write(padding);
                break;
            }
            case 2: {
                d1 = in[inOffset + chunkLength] & 0xFF;
                d2 = in[inOffset + chunkLength + 1] & 0xFF;

                out.write(alphabet[(d1 >>> 2) & 0x3F]);
                out.write(alphabet[((d1 << 4) | (d2 >>> 4)) & 0x3F]);
                // Two bytes carry 16 bits, which fill three characters (the last two bits are
                // zero), followed by one pad.
                out.write(alphabet[(d2 << 2) & 0x3F]);
                out.write(padding);
                break;
            }
        }
        
        // Counts characters written: each full group adds 4, and any tail adds 4 with padding, so
        // 7 input bytes give 8 + 4 = 12.
        int len =  (chunkLength/3)*4;
        len+= (chunk==0)?0:4;
        return len;
    }

	/**
	 * Only newline, carriage return, tab and space count as whitespace here.
	 */
	private static boolean isWhitespace(
			char	c)
	{
		if (c == '\n' || c == '\r' || c == '\t' || c == ' ')
		{
			return true;
		}

		return false;
	}
/**
 * @param str string to decode
 * @param out outoutput stream
 * @return number of bytes written
 * @throws IOException
 */
public final int decode(String str, OutputStream out) throws IOException {
	byte    b1, b2, b3, b4;
    int     i, j, len;
    int     size = 0;

    len = str.length();

    //
    // this trick means trailing whitespace is removed and we avoid using strip on
    // the input.
    //
    while (len > 0 && isWhitespace(str.charAt(len - 1)))
    {
    	len--;
    }

    i = 0;
    // The loop stops four characters before the end, which leaves the last quartet, the only one
    // that may hold padding, to the code below.
    j = len - 4;

    while (i < j)
    {
    	while (i < j && isWhitespace(str.charAt(i)))
    	{
    		i++;
    	}

        b1 = decodeTable[str.charAt(i++)];

        while (i < j && isWhitespace(str.charAt(i)))
    	{
    		i++;
    	}

        b2 = decodeTable[str.charAt(i++)];

        while (i < j && isWhitespace(str.charAt(i)))
    	{
    		i++;
    	}

        b3 = decodeTable[str.charAt(i++)];

        while (i < j && isWhitespace(str.charAt(i)))
    	{
    		i++;
    	}

        b4 = decodeTable[str.charAt(i++)];

        // OutputStream.write keeps only the low 8 bits. For "TWFu", (19 << 2) | (22 >> 4) = 76 | 1
        // = 77, which is 'M'.
        out.write((b1 << 2) | (b2 >> 4));
        out.write((b2 << 4) | (b3 >> 2));
        out.write((b3 << 6) | b4);

        size += 3;
    }

    //
    // final 4 bytes, check for padding.
    //
    if (str.charAt(len - 2) == padding)
    {
        out.write((decodeTable[str.charAt(len - 4)]  << 2) | (decodeTable[str.charAt(len - 3)] >> 4));
        size++;
    }
    else if (str.charAt(len - 1) == padding)
    {
        b1 = decodeTable[str.charAt(len - 4)];
        b2 = decodeTable[str.charAt(len - 3)];
        b3 = decodeTable[str.charAt(len - 2)];

        out.write(( b1 << 2) | (b2 >> 4));
        out.write(( b2 << 4) | (b3 >> 2));
        size += 2;
    }
    else
    {
        b1 = decodeTable[str.charAt(len - 4)];
        b2 = decodeTable[str.charAt(len - 3)];
        b3 = decodeTable[str.charAt(len - 2)];
        b4 = decodeTable[str.charAt(len - 1)];

        out.write((b1 << 2) | (b2 >> 4));
        out.write((b2 << 4) | (b3 >> 2));
        out.write((b3 << 6) | b4);
        size += 3;
    }

    // size counts the decoded bytes written: 3 for each full quartet plus 1, 2 or 3 for the last
    // one.
    return size;
}

}

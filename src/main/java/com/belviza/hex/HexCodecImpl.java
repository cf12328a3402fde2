package com.belviza.hex;

import java.io.IOException;
import java.io.OutputStream;

public class HexCodecImpl implements HexCodec
{
    /**
     * Encoding always produces lowercase digits.
     */
    protected final byte[] HEX_DIGITS = new byte[]{
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    /**
     * The table is indexed by character code. Characters not set in initTables decode as 0, and
     * codes of 128 or more index past the end and throw.
     */
    protected final byte[] DECODE_TABLE = new byte[128];
    {
        // Instance initializers run after the field initializers above them, so both arrays exist
        // before initTables fills them.
        initTables();
    }

    private boolean isWhitespace(char c){
    	return (c == '\n' || c == '\r' || c == '\t' || c == ' ') ;
    }
    
    public int decodeString(String str, OutputStream decodedOut)
    	throws IOException{
    	int converted = 0;
    	int lenS = str.length();
    	
    	// Trailing whitespace is trimmed first so the pair loop never starts a pair on trailing
    	// blanks.
    	while(lenS>0){
    		if(!isWhitespace(str.charAt(lenS-1)))
    			break;
    		lenS--;
    	}
    	
    	int pos = 0;
    	while( pos < lenS){
    		while(pos < lenS && isWhitespace(str.charAt(pos)))
    			pos++;
            byte b1 = DECODE_TABLE[str.charAt(pos++)];

        	while(pos < lenS && isWhitespace(str.charAt(pos)))
    			pos++;
    		// With an odd number of digits this read runs past lenS and throws.
    		byte b2 = DECODE_TABLE[str.charAt(pos++)];
            
            // For example '3','f' gives (3 << 4) | 15 = 0x3F. Only the low 8 bits are written.
            decodedOut.write((b1 << 4) | b2);
    		converted ++;
    	}
    	return converted;
    }
    
    /**
     * Method that encodes binary (byte) content into Hex-encoded text,
     * writing it to given OutputStream
     * @param data Binary data to Hex-encode
     * @param offset Offset of the first byte of binary content to encode
     * @param len Number of bytes to encode
     * @param encodedOut Output stream to write encoded content to
     * @return Number of characters written to output stream
     *
     * @throws IOException if there is an underlying I/O problem
     */
    public int encode(byte[] data, int offset, int len,
                      OutputStream encodedOut) throws IOException
    {
        for (int i = offset; i < offset + len; i++) {
            // The mask maps negative bytes to 0..255, so -1 becomes 255 and encodes as "ff".
            int b = data[i] & 0xFF;
            encodedOut.write(HEX_DIGITS[b >>> 4]);
            encodedOut.write(HEX_DIGITS[b & 0xF]);
        }
        return len * 2;
    }
    
    protected void initTables() {
        for (int i = 0; i < HEX_DIGITS.length; i++)
            DECODE_TABLE[HEX_DIGITS[i]] = (byte) i;

        
        // Uppercase digits share the lowercase values, so decoding ignores case.
        DECODE_TABLE['A'] = DECODE_TABLE['a'];
        DECODE_TABLE['B'] = DECODE_TABLE['b'];
        DECODE_TABLE['C'] = DECODE_TABLE['c'];
        DECODE_TABLE['D'] = DECODE_TABLE['d'];
        DECODE_TABLE['E'] = DECODE_TABLE['e'];
        DECODE_TABLE['F'] = DECODE_TABLE['f'];
    }

    public int decode(byte[] buffer, int offset, int len, OutputStream decodedOut) throws IOException{
        int converted = 0;
        int lenS = offset + len ;
        
        while(lenS > offset){
            // The cast sign-extends negative bytes to chars of 0xFF80 or above, which never count
            // as whitespace.
            if(!isWhitespace((char)buffer[lenS - 1]))
                break;
            lenS--;
        }
        
        int pos = offset;
        while( pos < lenS){
            while(pos < lenS && isWhitespace((char)buffer[pos]))
                pos++;
            byte b1 = DECODE_TABLE[buffer[pos++]];

            while(pos < lenS && isWhitespace((char)buffer[pos]))
                pos++;
            byte b2 = DECODE_TABLE[buffer[pos++]];
            
            decodedOut.write((b1 << 4) | b2);
            converted ++;
        }
        return converted;
    }
}

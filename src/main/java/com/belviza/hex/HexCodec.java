package com.belviza.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encode counts are characters and decode counts are bytes, so encoding n bytes reports 2n and
 * decoding those 2n digits reports n. Digits are read in pairs, high nibble first, and whitespace
 * between digits is ignored by both decode methods.
 */
public interface HexCodec
{
    /**
     * Method that decodes Hex-encoded byte entries from specified
     * character range, writing bytes to given stream
     * 
     * @param buffer Buffer that contains characters to decode
     * @param offset Offset of the first character to decode
     * @param len Number of characters to decode
     * @param decodedOut Output stream to output decoded byte values to
     *   
     * @return Number of bytes decoded (and written to outputstream)
     *
     * @throws IOException if there is an underlying I/O problem
     */
    public int decode(byte[] buffer, int offset, int len,
                      OutputStream decodedOut) throws IOException;

    /**
     * Decodes the Hex characters of the string, skipping whitespace,
     * and writes the bytes to the given stream.
     */
    public int decodeString(String str, OutputStream decodedOut)
    	throws IOException;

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
                      OutputStream encodedOut) throws IOException;
}

package com.belviza.hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers that all go through one shared HexCodecImpl. The methods that return arrays turn
 * the checked IOException into a RuntimeException.
 */
public class Crypto{
    /**
     * The codec keeps no per-call state in fields, because each call works on its own locals, so
     * one instance serves every caller.
     */
    private final static HexCodec codec = new HexCodecImpl();

    /**
     * Quick encode. The bytes are written to the writer encoded in Hex.
     * 
     * @param data byte array
     * @param offset of data
     * @param len byte number
     * @param writer output stream
     *  
     * @return encoded length
     * @throws IOException
     */
    public static int encodeTo(byte[] data, int offset, int len,
                               OutputStream writer)throws IOException{
        return codec.encode(data, offset, len, writer);
    }

    /**
     * Quick encode. All bytes are written to the writer encoded in Hex.
     * 
     * @param data byte array
     * @param writer output stream
     *  
     * @return encoded length
     * @throws IOException
     */
    public static int encodeAllTo(byte[] data,OutputStream writer)throws IOException{
        // data must be non-null, because its length is read before the codec runs.
        return codec.encode(data, 0, data.length, writer);
    }

    /**
    * Quick encode of the whole array.
    * 
    * @param data byte array
    *  
    * @return Hex encoded bytes
    */
   public static byte[] encodeHex(byte[] data){
       // Encoded output is two lowercase digits per input byte, so {0x1F, 0xA0} becomes "1fa0".
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       try {
           codec.encode(data, 0,data.length, baos);
       }catch(IOException ex) {
           throw new RuntimeException("exception encoding Hex string: " + ex);
       }
       return baos.toByteArray();
   }

   /**
    * Quick encode of a range of the array.
    * 
    * @param data byte array
    * @param offset of data
    * @param len byte number
    *  
    * @return Hex encoded bytes
    */
   public static byte[] encodeRange(byte[] data,int offset,int len){
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       try {
           codec.encode(data, offset, len, baos);
       }catch(IOException ex) {
           throw new RuntimeException("exception encoding Hex string: " + ex);
       }
       return baos.toByteArray();
   }

   /**
    * Quick decode of a Hex string.
    * 
    * @param hex the Hex encoded string
    *  
    * @return decoded bytes
    */
   public static byte[] decodeHex(String hex){
       // Whitespace anywhere in the string is skipped, and the result has one byte per pair of
       // digits, so "1f a0" gives {0x1F, 0xA0}.
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       try{
           codec.decodeString(hex, baos);
       }catch(IOException ex){
           throw new RuntimeException("exception decoding Hex string: " + ex);
       }
       return baos.toByteArray();
   }

    /**
    * Quick decode of a Hex encoded byte array.
    * 
    * @param hex the Hex encoded byte array
    *  
    * @return decoded bytes
    */
   public static byte[] decodeBytes(byte[] hex){
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       try{
           // The whole array is decoded, and surrounding or embedded whitespace is skipped as in
           // decodeHex.
           codec.decode(hex,0,hex.length, baos);
       }catch(IOException ex){
           throw new RuntimeException("exception decoding Hex string: " + ex);
       }
       return baos.toByteArray();
   }

   /**
    * Quick decode. The decoded bytes are written to the given stream.
    * 
    * @param hex the Hex encoded string
    * @param decoded output stream for the decoded bytes
    *  
    * @return decoded length
    * @throws IOException
    */
   public static int decodeTo(String hex,OutputStream decoded)throws IOException{
       return codec.decodeString(hex, decoded);
   }
}

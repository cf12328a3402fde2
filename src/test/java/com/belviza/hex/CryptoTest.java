package com.belviza.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void encodesAndDecodesHex() {
        byte[] data = {0, 15, 16, (byte) 0xab, (byte) 0xff};
        assertEquals("000f10abff", new String(Crypto.encodeHex(data)));
        // decodeHex skips whitespace and takes either case; encodeHex writes lowercase.
        assertArrayEquals(data, Crypto.decodeHex(" 00 0F\n10AB\tff \n"));
        assertArrayEquals(data, Crypto.decodeBytes("00 0f 10 AB ff\n".getBytes()));
    }
}

package com.galvilio.others;

import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 block compression, handed on to lz4-java's pure-Java compressor.
 */
public class ICLZ4Alg {

    /**
     * One raw LZ4 block, without a length header, from the high-compression compressor at the
     * given level (1 to 17).
     */
    public static byte[] compress(byte[] data, int level) {
        return LZ4Factory.safeInstance().highCompressor(level).compress(data);
    }
}

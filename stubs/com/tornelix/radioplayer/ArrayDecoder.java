// Stand-in for the native AAC decoder (com.tornelix.radioplayer.ArrayDecoder): it only keeps the flags it is made with.
package com.tornelix.radioplayer;

public class ArrayDecoder {

    protected final int decoderFlags;

    private ArrayDecoder(int decoderFlags) {
        this.decoderFlags = decoderFlags;
    }

    public static ArrayDecoder create(int decoderFlags) {
        return new ArrayDecoder(decoderFlags);
    }
}

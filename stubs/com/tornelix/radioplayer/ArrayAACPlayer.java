// Stand-in for the native AAC decoder's array player (com.tornelix.radioplayer.ArrayAACPlayer): see AACPlayer.
package com.tornelix.radioplayer;

public class ArrayAACPlayer extends AACPlayer {

    protected final ArrayDecoder decoder;

    public ArrayAACPlayer(ArrayDecoder decoder, PlayerCallback playerCallback, int audioBufferCapacityMs,
            int decodeBufferCapacityMs) {
        super(playerCallback, audioBufferCapacityMs, decodeBufferCapacityMs);
        this.decoder = decoder;
    }
}

// Stand-in for the native AAC decoder's player (com.tornelix.radioplayer.AACPlayer), with the members Player calls:
// no decoding and no sound; it reports playerStarted and, on stop, playerStopped to its PlayerCallback.
package com.tornelix.radioplayer;

public class AACPlayer {

    protected final PlayerCallback playerCallback;
    protected final int audioBufferCapacityMs, decodeBufferCapacityMs;
    private boolean started;

    protected AACPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.playerCallback = playerCallback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AACPlayer.this) {
                    started = true;
                }
                if (playerCallback != null) playerCallback.playerStarted();
            }
        }).start();
    }

    public void stop() {
        synchronized (this) {
            if (!started) return;
            started = false;
        }
        if (playerCallback != null) playerCallback.playerStopped(0);
    }
}

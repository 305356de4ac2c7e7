package com.tornelix.radioplayer;

/**
 * PlayerCallback interface is used to communicate with listeners to a player.
 */
public interface PlayerCallback {
    /**
     * This method will be called when the player gets started.
     */
    public void playerStarted();

    /**
     * This method will be called to pass the player's buffered PCM data.
     */
    public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs,
                                    int bufCap, short[] PCM);

    /**
     * This method will be called when the player gets stopped.
     *
     * @param perf integer describing how the player terminated
     */
    public void playerStopped(int perf);

    /**
     * This method will be called when a player exception occurs.
     *
     * @param e the thrown exception
     */
    public void playerException(Throwable e);
}

/*
 * Callbacks through which a player reports its state: errors, connection, load and playback
 * progress, start and stop, metadata and raw audio bytes, timer changes, breaks and pauses, and
 * recording start, stop and per-song completion.
 */
package ru.symedor.radiocent.view.listener;

import ru.symedor.radiocent.domain.IPlayable;

public interface PlayerListener {
	public void onError(int errorCode);
	public void onConnection();
	public void onLoad(Long progress);
	public void onPlay(IPlayable playable);
	public void onProgressChange(Long progress);
	public void onChangeAudioData(byte[] bytes);
	public void onMetaChange(IPlayable playable, String meta);
	public void onChangeTimerTime(long time);
	public void onBreakTimer();
	public void onStop();
	public void onRefreshSource();
	public void onRecStart();
	public void onRecStop();
	public void onRecSongDone();
	public void onPauseTimer();
}

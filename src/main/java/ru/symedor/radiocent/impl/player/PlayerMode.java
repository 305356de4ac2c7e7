/*
 * The player's states: playing, playing while recording, stopped, and loading.
 */
package ru.symedor.radiocent.impl.player;

public enum PlayerMode {
	PLAY, PLAY_AND_REC, STOPPED, LOADING
}

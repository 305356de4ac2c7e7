/*
 * Wraps one buffer of audio bytes in a public, mutable field.
 */
package ru.symedor.radiocent.view.visualizer;

public class AudioData {
	
	public byte[] bytes;

	public AudioData(byte[] bytes) {
		this.bytes = bytes;
	}
}

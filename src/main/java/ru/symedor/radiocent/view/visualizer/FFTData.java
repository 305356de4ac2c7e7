/*
 * Wraps a byte array in a public field, in the same shape as AudioData.
 */
package ru.symedor.radiocent.view.visualizer;

public class FFTData {
	
	public byte[] bytes;
	
	public FFTData(byte[] bytes) {
		this.bytes = bytes;
	}
}

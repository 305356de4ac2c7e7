/*
 * A RadioCentException subtype that the player and loader report network failures through.
 */
package ru.symedor.radiocent.impl.exception;

public class NetworkException extends RadioCentException {

	private static final long serialVersionUID = 1L;

	public NetworkException(String desc) {
		super(desc);
	}
}

/*
 * A RadioCentException subtype, thrown by play() when it is given a null source.
 */
package ru.symedor.radiocent.impl.exception;

public class PlayException extends RadioCentException {

	private static final long serialVersionUID = 1L;

	public PlayException(String desc) {
		super(desc);
	}
}

/*
 * A RadioCentException subtype that adds nothing beyond the description it passes up.
 */
package ru.symedor.radiocent.impl.exception;

public class SaveException extends RadioCentException {

	private static final long serialVersionUID = 1L;

	public SaveException(String desc) {
		super(desc);
	}
}

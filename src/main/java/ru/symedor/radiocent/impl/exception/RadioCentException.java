/*
 * The checked root of the application's exceptions, holding a single text description.
 */
package ru.symedor.radiocent.impl.exception;

public class RadioCentException extends Exception {

	private static final long serialVersionUID = 1L;

	private String desc;

	/**
	 * The text is kept in this class's own field and not passed to Exception, so read it through
	 * getDescription().
	 */
	public RadioCentException(String desc) {
		this.desc = desc;
	}

	public String getDescription() {
		return this.desc;
	}
}

/*
 * An intermediate RadioCentException type that groups the factory-creation exceptions beneath it.
 */
package ru.symedor.radiocent.impl.exception;

public class FactoryServiceException extends RadioCentException {

	private static final long serialVersionUID = 1L;

	public FactoryServiceException(String desc) {
		super(desc);
	}

}

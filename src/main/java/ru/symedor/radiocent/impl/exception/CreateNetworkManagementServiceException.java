/*
 * Narrows CreateFactoryException one level further and carries only a text description.
 */
package ru.symedor.radiocent.impl.exception;

public class CreateNetworkManagementServiceException extends
		CreateFactoryException {

	private static final long serialVersionUID = 1L;

	public CreateNetworkManagementServiceException(String desc) {
		super(desc);
	}

}

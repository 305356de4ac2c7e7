/*
 * Narrows FactoryServiceException so callers can catch this case separately; it adds only a
 * description.
 */
package ru.symedor.radiocent.impl.exception;

public class CreateFactoryException extends FactoryServiceException {

    private static final long serialVersionUID = 1L;

    public CreateFactoryException(String desc) {
        super(desc);
    }

}

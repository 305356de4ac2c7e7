/*
 * A RadioCentException subtype that adds nothing beyond the description it passes up.
 */
package ru.symedor.radiocent.impl.exception;

public class CreateRunnerException extends RadioCentException {

    private static final long serialVersionUID = 1L;

    public CreateRunnerException(String desc) {
        super(desc);
    }

}

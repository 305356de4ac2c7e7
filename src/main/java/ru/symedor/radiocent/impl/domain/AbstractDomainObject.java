package ru.symedor.radiocent.impl.domain;

import java.io.Serializable;

import ru.symedor.radiocent.domain.IDomainObject;

public abstract class AbstractDomainObject<I extends Serializable> implements IDomainObject<I> {

	private static final long serialVersionUID = 1L;
	private I id;

	public AbstractDomainObject() {
		super();
	}

	@Override
	public I getId() {
		return id;
	}

	@Override
	public void setId(I id) {
		this.id = id;
	}
}

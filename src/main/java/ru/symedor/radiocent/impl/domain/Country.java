/*
 * Filter entry for a country, keyed by an Integer id, with a display name and an optional count.
 * Both constructors set the id through the inherited setter.
 */
package ru.symedor.radiocent.impl.domain;

import ru.symedor.radiocent.domain.IFilter;

public class Country extends AbstractDomainObject<Integer> implements IFilter{
	
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Boxed so it can stay null when the two-argument constructor is used.
	 */
	private Integer count;

	public Country() {
		super();
	}

	public Country(int id, String name) {
		super();
		this.name = name;
		this.setId(id);
	}
	
	public Country(int id, String name, Integer count) {
		super();
		this.name = name;
		this.setId(id);
		this.count = count;
	}

	@Override
	public Integer getCount() {
		return count;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public synchronized void setCount(Integer count) {
		this.count = count;		
	}

	@Override
	public void setName(String name) {
	}
	
	/**
	 * Renders the id, a space, then the name: id 5 and name France give "5 France".
	 */
	@Override
	public String toString(){
		return String.valueOf(this.getId())+ " " + this.name;
	}

}

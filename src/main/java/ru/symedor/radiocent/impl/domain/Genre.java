/*
 * Filter entry for a genre, keyed by an Integer id with a display name and an optional count. It
 * has the same shape as the country filter, and both constructors assign the id through the
 * inherited setter.
 */
package ru.symedor.radiocent.impl.domain;

import ru.symedor.radiocent.domain.IFilter;

public class Genre extends AbstractDomainObject<Integer> implements IFilter{

	
	private static final long serialVersionUID = -7497652665258614591L;
	private String name;
	/**
	 * Stays null unless the three-argument constructor or setCount supplies it.
	 */
	private Integer count;

	public Genre() {
		super();
	}
	
	public Genre(int id, String name) {
		super();
		this.name = name;
		this.setId(id);
	}
	
	public Genre(int id, String name, Integer count) {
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
	 * Produces the id, a space, then the name: for example "7 Jazz".
	 */
	@Override
	public String toString(){
		return String.valueOf(this.getId())+ " " + this.name;		
	}
}

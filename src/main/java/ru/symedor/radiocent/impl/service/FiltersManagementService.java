/*
 * Serves country and genre filter lookups by delegating to two DAOs that the constructor creates
 * and sets up, so every query method expects those DAOs to be ready. reconnectToBase closes both
 * connections and replaces the DAOs with fresh ones built on the given context.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;

import java.util.List;

import ru.symedor.radiocent.dao.ICountryDao;
import ru.symedor.radiocent.dao.IGenreDao;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.dao.CountryDao;
import ru.symedor.radiocent.impl.dao.GenreDao;
import ru.symedor.radiocent.service.IFiltersManagementService;

public class FiltersManagementService  implements IFiltersManagementService  {
	
 private ICountryDao countryDao;
 private IGenreDao genryDao;
 
 /**
  * setUp is called on each DAO before any query can reach it; the constructor is protected, so
  * instances come from code in this package such as FactoryService.
  */
 protected FiltersManagementService(Context context) {
	  this.countryDao = new CountryDao(context);
	  countryDao.setUp();
	  genryDao =  new GenreDao(context);
	  genryDao.setUp();
	  
}
	@Override
	public List<IFilter> getCountries() {
		return countryDao.getAll();
	}

	@Override
	public IFilter getCountryById(int id) {
		return  countryDao.getById(id);
	}

	@Override
	public IFilter getGenreById(int id) {
		return genryDao.getById(id);
	}

	@Override
	public List<IFilter> getGenries() {
		return genryDao.getAll();
	}

	@Override
	public void reconnectToBase(Context context) {
				// Both old connections are closed before new DAOs replace them; the genre DAO is
				// rebuilt first, then the country DAO.
				genryDao.closeConnection();
				countryDao.closeConnection();
				genryDao = new GenreDao(context);
				genryDao.setUp();
				countryDao = new CountryDao(context);
				countryDao.setUp();
	}

	@Override
	public void saveAllCountries(List<IFilter> countries) {
		countryDao.saveAll(countries); 
	}

	@Override
	public void saveAllGenries(List<IFilter> genres) {
		genryDao.saveAll(genres);
	}
}

package ru.symedor.radiocent.impl.service;

import java.util.List;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.service.IFiltersManagementService;

public class FiltersLoader implements Runnable {
	 //-------------------  NESTED CLASS
	/**Класс позвоялет осуществлять загрузку фильтров из {@link IFiltersManagementService},
	 * в отдельном потоке. Основной поток не блокируется.
	 * <li> filtersLoadStart() - вызовется при запуске потока <br>
	 * <li> filtersLoadFinish(result) - вызовется при завершении потока. Данный метод нужно переопределить
	 * для работы с результатом загрузки filter'а.
	 *      
	 */
	 public interface FilterLoadListener {  
		 
		 void filtersLoadStart();
		 
		 void filtersLoadFinish(List<IFilter> result);
	  }
	 //---------------------
	 public static final int COUNTRY = 0;
	 public static final int GENRE = 1;
	 
	 private int type;
	 private FilterLoadListener listener;
	 private IFiltersManagementService filterMS;
	 //---------------------
	 private List<IFilter> result;
	 
	 public FiltersLoader(int type, IFiltersManagementService filterMS, FilterLoadListener listener) {
			this.type = type;
			this.filterMS = filterMS;
			this.listener = listener;
	 }
	@Override
	public void run() {
		result = null;
	    switch (type) {
			case COUNTRY:
				result = filterMS.getCountries();
			break;
			case GENRE:
				result = filterMS.getGenries();
			break;
			default:
			break;
		}
		if (listener!=null){
			listener.filtersLoadFinish(result);
		}
	}

	public void setListener(FilterLoadListener listener) {
		this.listener=listener;
		if (listener!=null){
			if (result==null){
				listener.filtersLoadStart();
			}else{
				listener.filtersLoadFinish(result);
			}
		}
	}

	public void start(){
	     Thread threadForLoadFilters = new Thread(this); 
	     threadForLoadFilters.setName("Filter Loader");
	     threadForLoadFilters.start();
	 }
}

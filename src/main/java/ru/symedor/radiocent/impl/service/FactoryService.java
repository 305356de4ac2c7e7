/*
 * Holds one process-wide factory that lazily builds and caches each management service around a
 * context. getInstance(Context) must run first; the no-argument getInstance only returns what that
 * call created. Each getter returns its cached service or creates it inside a lock on the factory.
 * getSongMS depends on the properties service and creates it with no handler if needed.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;
import android.os.Handler;

import ru.symedor.radiocent.impl.exception.CreateFactoryException;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.service.ISongManagementService;

public class FactoryService implements IFactoryService {
	 private Context context;
	  private  static  IFactoryService factory;
	  
	  private INetworkManagementService networkMS;
	  private IRadioStationManagementService radioStationMS;
	  private IFiltersManagementService filtersMS;
	  private SynchronizeManagementService synchronizeMS;
	  private PropertiesManagementService propertiesMS;
	  private ISongManagementService songMS;
	  /**
	   * Throws CreateFactoryException when getInstance(Context) has not yet created the factory.
	   */
	  public static IFactoryService getInstance() throws CreateFactoryException{
		  	if (factory==null){
       		throw new CreateFactoryException("Context is NULL. FactoryService.getInstance()");
	   		}
		   return factory;
	   } 
	 /**
	  * Once a factory exists, the given context is ignored and the first one stays in use.
	  */
	 public static IFactoryService getInstance(Context context) {
		  	if (factory!=null) {
		  		return factory;
		  	}else{
		  		synchronized (FactoryService.class) {
		  			factory  = new FactoryService(context);
		  			return factory;
		  		}
		  	}
	   }
	/**
	 * Private, so instances come only through getInstance(Context).
	 */
	private FactoryService(Context context){
		   this.context = context;
	   }
	@Override
	public IFiltersManagementService getFiltersMS() {
		if (filtersMS!=null){
	    	   return filtersMS;
	       }else{ 
	    	   synchronized (this) {
	    		   filtersMS = new FiltersManagementService(context);
	    		   return filtersMS;
	    	   }
	       }
	}
	@Override
	public INetworkManagementService getNetworkMS() {
		if (networkMS!=null){
	    	   return networkMS;
	       }else{ 
	    	   synchronized (this) {
	    		   networkMS = new NetworkManagementService(context);
	    		   return networkMS;
	    	   }
	       }
	}
	@Override
	public PropertiesManagementService getPropertiesMS() {
		if (propertiesMS!=null){
	    	   return propertiesMS;
	       }else{ 
	    	   synchronized (this) {
	    		   // Shares the propertiesMS field with getPropertiesMS(Handler): whichever is
	    		   // called first fixes the handler (null here), and later calls of either method
	    		   // return that same object.
	    		   propertiesMS = new PropertiesManagementService(context, null);
	    		   return propertiesMS;
	    	   }
	       }
	}
	@Override
	public IRadioStationManagementService getRadioStationMS() {
		if (radioStationMS!=null){
	    	   return radioStationMS;
	       }else{ 
	    	   synchronized (this) {
	    		   radioStationMS= new RadioStationManagementService(context);
	    		   return radioStationMS;
	    	   }
	       }
	}
	@Override
	public SynchronizeManagementService getSynchronizeMS() {
		if (synchronizeMS!=null){
	    	   return synchronizeMS;
	       }else{ 
	    	   synchronized (this) {
	    		   synchronizeMS = new SynchronizeManagementService(context);
	    		   return synchronizeMS;
	    	   }
	       }
	}
	@Override
	public PropertiesManagementService getPropertiesMS(Handler handler) {
		if (propertiesMS!=null){
	    	   return propertiesMS;
	       }else{ 
	    	   synchronized (this) {
	    		   propertiesMS = new PropertiesManagementService(context,handler);
	    		   return propertiesMS;
	    	   }
	       }
	}
	@Override
	public ISongManagementService getSongMS() {
		if (songMS!=null){
			return songMS;
		}
		// The song service needs a value from the properties service, so that service is built
		// first, with a null handler, if no getter has created it yet.
		if (propertiesMS==null){
			      propertiesMS = getPropertiesMS(null);
           }
		 synchronized (this) {
			 // The song length value is read once, when the song service is created.
			 songMS = new SongManagemenService(context, propertiesMS.getValigLengthSong());
			 return songMS;
		}
	}

}

/*
 * Loads all bookmarked stations on a minimum-priority background thread and reports progress to a
 * listener. run signals startLoad, fetches the list from the station service, stores it in the
 * volatile result and signals finishLoad. setListener lets a listener attached later catch up with
 * that state.
 */
package ru.symedor.radiocent.impl.service;

import java.util.List;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.service.IRadioStationManagementService;

public class BookmarksLoader implements Runnable {
	//--------------------- NESTED CLASS
	public interface LoadBookmarksListener{
		void startLoad();
		void finishLoad(List<IRadioStation> result);
	
	}
	//--------------------- FIELDS
	//--------------------- SERVICES
	private IRadioStationManagementService radioMS;
	//--------------------- VALUE
	private volatile List<IRadioStation> result;
	//--------------------- HANDLERS
	private volatile LoadBookmarksListener listener;
	//--------------------- CONSTRUCTORS
	public BookmarksLoader(IRadioStationManagementService radioMS, LoadBookmarksListener listener) {
		super();
		this.radioMS = radioMS;
		this.listener = listener;
	}
	//--------------------- METHODS
	@Override
	public void run() {
		 if (listener!=null){
			 listener.startLoad();
		  }
		   result = radioMS.getAllBookmarks();
		    if (listener!=null){
		    	listener.finishLoad(result);
		     }
	}
	public void setListener(LoadBookmarksListener listener) {
		this.listener = listener;
		 // A null result means the load has not finished yet (or the service returned null), so
		 // the new listener is told loading is in progress; otherwise it gets the stored list at
		 // once. Expects a non-null listener.
		 if (result == null){
			 listener.startLoad();
		 }else{
			 listener.finishLoad(result);
		 }
	}
	  public void start(){
		  Thread bookmarksThread = new Thread(this);
		  bookmarksThread.setName("Bookmarks Loader");
		  bookmarksThread.setPriority(Thread.MIN_PRIORITY);
		  bookmarksThread.start();
	  }
	
	
}

/*
 * Toggles one station's bookmark away from the calling thread: start spawns a named thread whose
 * run calls deleteOrMakeBookmark. That method flips the stored bookmark through the station
 * service, mirrors the change in the properties service's bookmark collection, asks
 * SynchronizeService to send it on, and then notifies the listener, all on the worker thread.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

public class BookmarkHandler implements Runnable {
	//---------------------- NESTED CLASS --------------
	public interface BookmarkChangeListener{
		
		public void bookmarkIsChanged();
	}
	//--------------------- FIELDS
	//--------------------- SERVICES
	private IPropertiesManagementService propertiesMS;
	private IRadioStationManagementService radioMS;
	private Context context;
	//-------------------- VALUE
	private IRadioStation rs;
	//--------------------- HANDLERS
	private BookmarkChangeListener listener;
	//--------------------- CONSTRUCTORS
	public BookmarkHandler(IRadioStation rs, IPropertiesManagementService propertiesMS,
							IRadioStationManagementService radioMS, Context context, BookmarkChangeListener listener) {
		super();
		this.rs = rs;
		this.propertiesMS = propertiesMS;
		this.radioMS = radioMS;
		this.context = context;
		this.listener = listener;
	}
	//--------------------- METHODS
	@Override
	public void run() {
		 //add or delete radio from BD (just make it)
	    deleteOrMakeBookmark(rs);
	}
	public void start(){
		  Thread bookmarksThread = new Thread(this);
		  bookmarksThread.setName("Bookmarks handler");
		  bookmarksThread.start();
	}
	 /**Добавляет радио станцию в закладки и подготавливает запрос на обновление контента на сервере
	  * @param rs
	  * @return true - добавлена  в закладки, false удалена из закладок
	  */
	     private boolean deleteOrMakeBookmark(IRadioStation rs){
	    	 // The service decides the direction: true means the station is now bookmarked and
	    	 // false means it was removed, and every later step follows this flag.
	    	 boolean added = radioMS.addOrRemoveBookmark(rs);
	    	 Intent intent  = new Intent(context,SynchronizeService.class);
	    	 // The cast requires the station object to implement Parcelable, otherwise a
	    	 // ClassCastException is thrown before any intent is sent.
	    	 intent.putExtra("source_param",(Parcelable)rs);
	    	 if (added){
	    		 propertiesMS.getBookmarks().add(rs);
	    		 intent.putExtra("action", "add_bookmark");
	    	 }else{
	    		 propertiesMS.getBookmarks().remove(rs);
	    		 intent.putExtra("action", "remove_bookmark");
	    	 }
	    	 // startService only queues the request; the upload itself happens inside
	    	 // SynchronizeService, after this method has moved on.
	    	 context.startService(intent);
	    	 if (listener!=null){
	    		 // This runs on the worker thread, so a listener that touches views must post back
	    		 // to the UI thread itself.
	    		 listener.bookmarkIsChanged();
	    	}
	    	 return added;
	      }

}

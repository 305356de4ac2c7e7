/*
 * Loads the listening history on a minimum-priority background thread. run calls startLoad, reads
 * all history entries from the station service into the volatile result, then calls finishLoad;
 * both callbacks run on that thread. setListener lets a newly attached listener pick up the
 * current state.
 */
package ru.symedor.radiocent.impl.service;

import java.util.List;

import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.service.IRadioStationManagementService;

public class HistoryLoader implements Runnable {
	
	//--------------------- NESTED CLASS
	public interface LoadHistoryListener{
		
		void startLoad();
		void finishLoad(List<HistoryRadio> result);
	}
	//---------------------- FIELDS
	//--------------------- SERVICES
	private IRadioStationManagementService radioMS;
	//--------------------- VALUES
	private volatile List<HistoryRadio> result;
	//--------------------- HANDLERS
	private volatile LoadHistoryListener listener;
	//---------------------- CONSTRUCTOR
	public HistoryLoader(IRadioStationManagementService radioMS, LoadHistoryListener listener) {
		super();
		this.radioMS = radioMS;
		this.listener = listener;
	}
	//------------------- METHODS
	@Override
	public void run() {
		 if (listener!=null){
			 listener.startLoad();
		  }
		   result = radioMS.getAllHistory();
		    if (listener!=null){
		    	listener.finishLoad(result);
		     }
	}
	public void setListener(LoadHistoryListener listener) {
		this.listener = listener;
		 // A null result means the read has not completed, so the listener hears startLoad;
		 // otherwise the finished list is handed over immediately. Expects a non-null listener.
		 if (result == null){
			 listener.startLoad();
		 }else{
			 listener.finishLoad(result);
		 }
	}
	  public void start(){
		  Thread historyThread = new Thread(this);
		  historyThread.setName("History Loader");
		  historyThread.setPriority(Thread.MIN_PRIORITY);
		  historyThread.start();
	  }
	

}

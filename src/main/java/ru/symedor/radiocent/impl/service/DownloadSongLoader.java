/*
 * Fetches all songs on a background thread and hands them to a listener, which can be replaced at
 * any time through setListener.
 */
package ru.symedor.radiocent.impl.service;

import java.util.List;

import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.service.ISongManagementService;

public class DownloadSongLoader implements Runnable{
	//----------------------- NESTED CLASS
	public interface DownloadSongListener{
		
		void processLoad();
		
		void loadFinish(List<ISong> result);
	}
	//-----------------------
	private volatile List<ISong> result; //список загруз песен
	private ISongManagementService songMS;
	private volatile DownloadSongListener listener;
	public DownloadSongLoader(ISongManagementService songMS,DownloadSongListener listener) {
		super();
		this.songMS = songMS;
		this.listener = listener;
	}
	  @Override
	    public void run() {
		  if (listener!=null){
			   listener.processLoad();
		  }
		  // The list is stored in the volatile field before the callback so that setListener,
		  // called from another thread, can replay the finished list.
		  result =  songMS.getAllSongs();
		  if (listener!=null){
			  listener.loadFinish(result);
		  }
	    }
	  public void setListener(DownloadSongListener listener){
		  this.listener = listener;
		  // With no result yet, the listener is told loading is still running; the listener must
		  // be non-null here, unlike in run.
		  if (result == null){
			  listener.processLoad();
		  }else{
			  listener.loadFinish(result);
		  }
		  	  
	  }
	  public void start(){
		  Thread songsThread = new Thread(this);
		  songsThread.setName("Download songs Loader");
		  songsThread.start();
	  }
}

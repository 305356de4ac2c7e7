/*
 * Loads a filtered station cursor on its own thread, started by start() at maximum priority, and
 * reports progress to a listener. run() calls startLoad, queries the station service and passes
 * the cursor to finishLoad. setListener lets a new listener join while the load is running and
 * replays the state to it right away.
 */
package ru.symedor.radiocent.impl.service;

import android.database.Cursor;

import ru.symedor.radiocent.service.IRadioStationManagementService;

public class RadioStationCursorLoader implements Runnable{
    private String nameFilter;
    private Integer country;
    private Integer genre;
    private IRadioStationManagementService radioMS;
    /**
     * Volatile so that a cursor written on the loader thread is visible when setListener is called
     * from another thread.
     */
    private volatile Cursor result;
    private volatile LoadRadioCursorListener listener;

    public RadioStationCursorLoader(String nameFilter, Integer country, Integer genre, IRadioStationManagementService radioMS, LoadRadioCursorListener listener) {
        this.nameFilter = nameFilter;
        this.country = country;
        this.genre = genre;
        this.radioMS = radioMS;
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener!=null){
            listener.startLoad();
        }
        result = radioMS.getFilteredStationsCursor(nameFilter, country, genre);
        if(listener!=null){
            listener.finishLoad(result);
        }
    }

    /**
     * A null result gives processLoad, meaning the load is still going; otherwise finishLoad is
     * called again with the same cursor. The listener must not be null.
     */
    public void setListener(LoadRadioCursorListener listener) {
        this.listener = listener;
        if(result == null){
            listener.processLoad();
        }else{
            listener.finishLoad(result);
        }
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.setName("Radiostations Loader");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public interface LoadRadioCursorListener{
        void startLoad();
        void processLoad();
        void finishLoad(Cursor cursor);
    }
}

/*
 * Android service, never bound, that maps the "action" string extra of each start intent onto
 * SynchronizeManagementService calls. It reports results by broadcasting to the action
 * "ru.symedor.radiocent.MainActivity". Download results send "error" or "refresh_bookmarks" and
 * stop the service. Synchronize results send "fail_synchronization" or "refresh_source" and leave
 * it running.
 */
package ru.symedor.radiocent.impl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.view.listener.LoadBookmarksListener;

public class SynchronizeService extends Service implements LoadBookmarksListener {

    private SynchronizeManagementService synchronizeMS;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IFactoryService factory = FactoryService.getInstance(this.getApplicationContext());
        synchronizeMS = factory.getSynchronizeMS();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns the default start mode.
        String action = intent != null ? intent.getStringExtra("action") : null;
        if ("download_source".equals(action)) {
            downloadBookmarks();
        } else if ("synchronize_source".equals(action)) {
            synchronizeBookmarks();
        } else if ("upload_source".equals(action)) {
            uploadBookmarks();
        } else if ("start_synchronize".equals(action)) {
            // The thread only calls downloadBookmarks, which starts its own worker thread.
            new StarterSynchronizer().start();
        } else if ("add_bookmark".equals(action) || "remove_bookmark".equals(action)) {
            // while a download rewrites the bookmarks the change waits in the lists it merges; otherwise it goes up now
            IRadioStation rs = intent.getParcelableExtra("source_param");
            // The immediate branch uploads the whole local list rather than only rs.
            if (!synchronizeMS.processSynchronizeIsRun()) {
                uploadBookmarks();
            } else if ("add_bookmark".equals(action)) {
                synchronizeMS.addBookmarksForAdd(rs);
            } else {
                synchronizeMS.addBookmarksForDelete(rs);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void loadSyncBookmarksFail() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "error");
            sendBroadcast(intent);
        }
        stopSelf();
    }

    @Override
    public void loadSyncBookmarksSuccess() {
        for (Intent intent : getBroadcastIntents()) {
            intent.putExtra("action", "refresh_bookmarks");
            sendBroadcast(intent);
        }
        stopSelf();
    }

    private void downloadBookmarks() {
        synchronizeMS.getDownloadBookmarks(this);
    }

    /**
     * A fresh Intent per call keeps the extras of one broadcast out of the next.
     */
    private Intent[] getBroadcastIntents() {
        return new Intent[] {
                new Intent("ru.symedor.radiocent.MainActivity")
        };
    }

    private void synchronizeBookmarks() {
        // This listener never calls stopSelf, unlike the download path.
        synchronizeMS.synchronizeBookmarks(
                new LoadBookmarksListener() {
                    public void loadSyncBookmarksFail() {
                        for (Intent intent : getBroadcastIntents()) {
                            intent.putExtra("action", "fail_synchronization");
                            sendBroadcast(intent);
                        }
                    }

                    public void loadSyncBookmarksSuccess() {
                        for (Intent intent : getBroadcastIntents()) {
                            intent.putExtra("action", "refresh_source");
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    private void uploadBookmarks() {
        synchronizeMS.uploadBookmarks();
    }

    private class StarterSynchronizer extends Thread {

        public void run() {
            downloadBookmarks();
        }

    }

}

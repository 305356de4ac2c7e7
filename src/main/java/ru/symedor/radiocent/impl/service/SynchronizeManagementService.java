/*
 * Keeps the app's bookmarked stations in step with a Drive text file titled Radiocent_Bookmarks
 * that holds one station id per line. Each public entry point starts a worker on a new thread. A
 * download replaces the local bookmarks with the cloud list plus pending changes, then starts an
 * upload. A synchronize uploads the union of local and cloud ids. An upload writes all local
 * bookmarks. The workers share the Drive client built by preparationService, the two pending lists
 * and processIsRun, and report to a LoadBookmarksListener; the Drive file id is cached through
 * propertiesMS.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.listener.LoadBookmarksListener;
import ru.obnolio.utilcommons.StringUtils;

public class SynchronizeManagementService {

    /**
     * Used both as the Drive title and the local cache file name; Drive lookups compare titles
     * exactly, so a renamed cloud file is not found by search.
     */
    private static final String BOOKMARKS_FILE_NAME = "Radiocent_Bookmarks";

    /**
     * Stations removed while a download runs; the download drops them from its merged list and
     * then clears this list.
     */
    private List<IRadioStation> bookmarksForDelete;

    /**
     * Stations added while a download runs; the download appends those whose id is missing from
     * the cloud list and then clears this list.
     */
    private List<IRadioStation> bookmarksForAdd;

    /**
     * Set by the download and synchronize workers for the length of their run; SynchronizeService
     * reads it to decide whether to defer a change or upload at once.
     */
    private boolean processIsRun;

    private Context context;

    /**
     * Rebuilt by every successful preparationService call and null until the first one.
     */
    private Drive service;

    private GoogleAccountCredential credential;

    private PropertiesManagementService propertiesMS;

    private IRadioStationManagementService radioMS;

    /**
     * The credential asks for the full Drive scope; the account is chosen later from properties in
     * preparationService.
     */
    protected SynchronizeManagementService(Context context) {
        processIsRun = false;
        bookmarksForDelete = new ArrayList<IRadioStation>();
        bookmarksForAdd = new ArrayList<IRadioStation>();
        IFactoryService factory = FactoryService.getInstance(context);
        propertiesMS = factory.getPropertiesMS();
        radioMS = factory.getRadioStationMS();
        credential = GoogleAccountCredential.usingOAuth2(context,
                "https://www.googleapis.com/auth/drive");
        this.context = context;
    }

    /**
     * Removing from the other list first means add-then-delete of station A leaves only the delete
     * pending; a second add of the same station appends it twice.
     */
    public void addBookmarksForAdd(IRadioStation rs) {
        bookmarksForDelete.remove(rs);
        bookmarksForAdd.add(rs);
    }

    public void addBookmarksForDelete(IRadioStation rs) {
        bookmarksForAdd.remove(rs);
        bookmarksForDelete.add(rs);
    }

    /**
     * Returns at once; the outcome arrives later through the listener on the worker thread.
     */
    public void getDownloadBookmarks(LoadBookmarksListener listener) {
        new DownloaderBookmarks(listener).start();
    }

    public boolean processSynchronizeIsRun() {
        return processIsRun;
    }

    public void synchronizeBookmarks(LoadBookmarksListener listener) {
        new SynchronizerBookmarks(listener).start();
    }

    /**
     * Has no listener; the only lasting effect of success is the stored Drive file id.
     */
    public void uploadBookmarks() {
        new UploaderBookmarks().start();
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(context.getPackageName()).build();
    }

    /**
     * Returns a path in the external cache directory with any earlier copy deleted; the caller
     * must create the file.
     */
    private File preparationFile(String localPath) {
        File file = new File(context.getExternalCacheDir() + File.separator + localPath);
        if (file.exists())
            file.delete();
        return file;
    }

    /**
     * Returns false when no sync account is stored, which makes every worker give up before any
     * Drive call.
     */
    private boolean preparationService() {
        boolean result = false;
        String accountName = propertiesMS.getSyncAccount();
        if (!StringUtils.isEmpty(accountName)) {
            GoogleAccountCredential cred = credential.setSelectedAccountName(accountName);
            if (cred != null) {
                service = getDriveService(cred);
                result = true;
            }
        }
        return result;
    }

    private void printDebug(Object obj) {
    }

    /**
     * Writes the ids to the cache file, then picks the target: the cached id, else a title search,
     * else a new insert. A found or cached id is updated in place. Returns the Drive file, or null
     * when no account is set or an error is caught. The id is not stored here; callers save
     * result.getId().
     */
    private com.google.api.services.drive.model.File upBookmarks(List<IRadioStation> bookmarks) {
        if (!preparationService()) return null;
        File file = preparationFile(BOOKMARKS_FILE_NAME);
        FileContent fileContent = null;
        com.google.api.services.drive.model.File resultFile = null;
        String idFile;
        try {
            file.createNewFile();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (IRadioStation rs : bookmarks) {
                bw.write(rs.getId());
                bw.newLine();
            }
            bw.flush();
            bw.close();
            fileContent = new FileContent("text/plain", new File(file.getPath()));
            idFile = propertiesMS.getIdSyncBookmarkFile();
            if (idFile == null) {
                Drive.Files.List request = service.files().list();
                FileList fileList = request.execute();
                // Keeps the last title match but stops at the first one with non-zero size: for
                // [empty A, non-empty B] it picks B, for [empty A, empty B] it picks B.
                for (com.google.api.services.drive.model.File f : fileList.getItems()) {
                    if ((f != null) && (f.getTitle() != null) && f.getTitle().equals(BOOKMARKS_FILE_NAME)) {
                        printDebug("File on cloud: " + f.getTitle() + " " + f.getId());
                        idFile = f.getId();
                        if (f.getFileSize() > 0)
                            break;
                    }
                }
            }
            if (idFile == null) {
                com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                newFile.setTitle(file.getName());
                newFile.setMimeType("text/plain");
                return service.files().insert(newFile, fileContent).execute();
            } else {
                // A cached id whose file now has another title gets fresh metadata, so the update
                // renames it back to BOOKMARKS_FILE_NAME.
                com.google.api.services.drive.model.File existFile = service.files().get(idFile).execute();
                if ((existFile == null) || (existFile.getTitle() == null) ||
                        !existFile.getTitle().equals(BOOKMARKS_FILE_NAME)) {
                    existFile = new com.google.api.services.drive.model.File();
                    existFile.setTitle(file.getName());
                    existFile.setMimeType("text/plain");
                }
                return service.files().update(idFile, existFile, fileContent).execute();
            }
        } catch (GoogleJsonResponseException e) {
            printDebug("Status code error: " + e.getStatusCode());
            if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                com.google.api.services.drive.model.File metaData = new com.google.api.services.drive.model.File();
                metaData.setTitle(file.getName());
                metaData.setMimeType("text/plain");
                try {
                    resultFile = service.files().insert(metaData, fileContent).execute();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (UserRecoverableAuthIOException authException) {
            propertiesMS.getStartActivityListener().startActForResult(authException.getIntent(), SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_UPLOAD_BOOKMARK);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFile;
    }

    /**
     * Makes the cloud list authoritative: the local bookmarks are overwritten with it after
     * merging the pending changes.
     */
    class DownloaderBookmarks implements Runnable {

        private LoadBookmarksListener listener;

        public DownloaderBookmarks(LoadBookmarksListener listener) {
            this.listener = listener;
        }

        /**
         * The do/while(false) lets break jump to onPostExecute; result stays null for no account
         * or no matching file, which reports failure.
         */
        public void run() {
            onPreExecute();
            List<IRadioStation> result = null;
            do {
                if (!preparationService()) break;
                String idFile;
                try {
                    idFile = propertiesMS.getIdSyncBookmarkFile();
                    com.google.api.services.drive.model.File resultFile = null;
                    // Without a cached id the file is searched by title, using the same rule as
                    // upBookmarks, and each match's id is saved as it goes.
                    if (idFile == null) {
                        Drive.Files.List request = service.files().list();
                        FileList fileList = request.execute();
                        for (com.google.api.services.drive.model.File f : fileList.getItems()) {
                            if ((f != null) && (f.getTitle() != null) && f.getTitle().equals(BOOKMARKS_FILE_NAME)) {
                                printDebug("File on cloud: " + f.getTitle() + " " + f.getId());
                                idFile = f.getId();
                                propertiesMS.setIdSyncBookmarkFile(idFile);
                                resultFile = f;
                                if (resultFile.getFileSize() > 0)
                                    break;
                            }
                        }
                    } else {
                        resultFile = service.files().get(idFile).execute();
                    }
                    // Guards against a cached id that now points to a file with another title.
                    if ((resultFile != null) && (resultFile.getTitle() != null) &&
                            resultFile.getTitle().equals(BOOKMARKS_FILE_NAME)) {
                        // The file body is fetched from its download URL through the service's
                        // authorized request factory.
                        HttpResponse resp =
                                service.getRequestFactory().buildGetRequest(new GenericUrl(resultFile.getDownloadUrl())).execute();
                        BufferedReader br = new BufferedReader(new InputStreamReader(resp.getContent()));
                        result = new ArrayList<IRadioStation>();
                        String idStation;
                        while ((idStation = br.readLine()) != null) {
                            if (!StringUtils.isEmpty(idStation))
                                result.add(new RadioStation(idStation, null, null, null, null, null));
                        }
                        br.close();
                        resp.disconnect();
                        //Добавление закладок которые были в списке на добавление
                        for (IRadioStation deferredStation : bookmarksForAdd) {
                            boolean stationExistInResult = false;
                            for (IRadioStation station : result) {
                                if (station.getId().equals(deferredStation.getId())) {
                                    stationExistInResult = true;
                                }
                            }
                            if (!stationExistInResult)
                                result.add(deferredStation);
                        }
                        bookmarksForAdd.clear();
                        //Удаление закладок которые были в списке на удаление
                        for (IRadioStation deferredStation : bookmarksForDelete) {
                            IRadioStation station = null;
                            for (IRadioStation rs : result) {
                                if (rs.getId().equals(deferredStation.getId())) {
                                    station = rs;
                                }
                            }
                            if (station != null)
                                result.remove(station);
                        }
                        bookmarksForDelete.clear();
                        radioMS.rewriteBookmark(result);
                    }
                } catch (UserRecoverableAuthIOException authException) {
                    if (propertiesMS != null) if (propertiesMS.getStartActivityListener() != null) {
                        propertiesMS.getStartActivityListener().
                                startActForResult(authException.getIntent(), SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_DOWNLOAD_BOOKMARK);
                    }
                } catch (IOException e) {
                    // Only an IOException clears result; a non-IO exception thrown after the list
                    // was built still leads to the success callback.
                    result = null;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (false);
            onPostExecute(result);
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        /**
         * processIsRun is cleared only after the listener runs. An upload of the local bookmarks
         * is then always started, even after a failure.
         */
        protected void onPostExecute(List<IRadioStation> result) {
            if (result == null) {
                printDebug("Result of download bookmarks FAIL!!!");
                listener.loadSyncBookmarksFail();
            } else {
                listener.loadSyncBookmarksSuccess();
                printDebug("Result of download bookmarks SUCCESS");
            }
            processIsRun = false;
            uploadBookmarks();
        }

        protected void onPreExecute() {
            processIsRun = true;
        }

    }

    /**
     * Merges both sides instead of letting one win. The Drive file list is always searched and any
     * cached id is ignored.
     */
    class SynchronizerBookmarks implements Runnable {

        private LoadBookmarksListener listener;

        public SynchronizerBookmarks(LoadBookmarksListener listener) {
            this.listener = listener;
        }

        public void run() {
            onPreExecute();
            do {
                if (!preparationService()) break;
                try {
                    List<IRadioStation> data = null;
                    String idFile;
                    com.google.api.services.drive.model.File resultFile = null;
                    Drive.Files.List request = service.files().list();
                    FileList fileList = request.execute();
                    for (com.google.api.services.drive.model.File f : fileList.getItems()) {
                        if ((f != null) && (f.getTitle() != null) && f.getTitle().equals(BOOKMARKS_FILE_NAME)) {
                            printDebug("File on cloud: " + f.getTitle() + " " + f.getId());
                            idFile = f.getId();
                            propertiesMS.setIdSyncBookmarkFile(idFile);
                            resultFile = f;
                            if (resultFile.getFileSize() > 0)
                                break;
                        }
                    }
                    // Starts from the local bookmarks; with no cloud file found, they are uploaded
                    // as they are.
                    data = radioMS.getAllBookmarks();
                    if (resultFile != null) {
                        HttpResponse resp = service.getRequestFactory().buildGetRequest(
                                new GenericUrl(resultFile.getDownloadUrl())).execute();
                        BufferedReader br = new BufferedReader(new InputStreamReader(resp.getContent()));
                        List<IRadioStation> dataFromFile = new ArrayList<IRadioStation>();
                        String idStation;
                        while ((idStation = br.readLine()) != null) {
                            if (!StringUtils.isEmpty(idStation))
                                dataFromFile.add(new RadioStation(idStation, null, null, null, null, null));
                        }
                        br.close();
                        resp.disconnect();
                        // Membership uses the station objects' equals, so whether a cloud id
                        // already held locally is added again depends on RadioStation.equals.
                        for (IRadioStation rs : dataFromFile) {
                            if (!data.contains(rs))
                                data.add(rs);
                        }
                    }
                    // Local bookmarks are rewritten only when the upload returned a file, so a
                    // failed upload leaves them untouched.
                    resultFile = upBookmarks(data);
                    if (resultFile != null) {
                        radioMS.rewriteBookmark(data);
                    }
                    onPostExecute(resultFile);
                    // Returning here skips the failure call after the loop; every exception falls
                    // through to it instead.
                    return;
                } catch (UserRecoverableAuthIOException authException) {
                    propertiesMS.getStartActivityListener().startActForResult(authException.getIntent(), SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_SYNCHRONIZE_BOOKMARK);
                    authException.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } while (false);
            onPostExecute(null);
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        /**
         * Unlike the download worker, this does not start an upload afterwards.
         */
        protected void onPostExecute(com.google.api.services.drive.model.File result) {
            if (result != null) {
                printDebug("Result of synchronize bookmarks SUCCESS");
                propertiesMS.setIdSyncBookmarkFile(result.getId());
                listener.loadSyncBookmarksSuccess();
            } else {
                printDebug("Result of synchronize bookmarks FAIL!!!");
                listener.loadSyncBookmarksFail();
            }
            processIsRun = false;
        }

        protected void onPreExecute() {
            processIsRun = true;
        }

    }

    /**
     * Sets no progress flag and reports to no listener.
     */
    class UploaderBookmarks implements Runnable {

        @Override
        public void run() {
            List<IRadioStation> data = radioMS.getAllBookmarks();
            onPostExecute(upBookmarks(data));
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        /**
         * Storing the returned id lets later downloads fetch the file directly instead of
         * searching.
         */
        protected void onPostExecute(com.google.api.services.drive.model.File result) {
            if (result != null) {
                printDebug("Result of upload bookmarks SUCCESS");
                propertiesMS.setIdSyncBookmarkFile(result.getId());
            } else
                printDebug("Result of upload bookmarks FAIL!!!");
        }

    }

}

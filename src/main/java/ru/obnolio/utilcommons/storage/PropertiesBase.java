/*
 * Base for settings classes: it holds the default SharedPreferences with one shared editor, which
 * subclasses write through before they call commit. On construction it also finds a writable
 * external storage directory, preferring a secondary vfat mount listed in /proc/mounts and
 * otherwise using the primary external storage path.
 */
package ru.obnolio.utilcommons.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.obnolio.utilcommons.StringUtils;

public abstract class PropertiesBase {
    
    private static final String PROC_MOUNTS = "/proc/mounts";

    private String externalPath;

    protected SharedPreferences preferences;
    protected SharedPreferences.Editor editor;

    protected PropertiesBase(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // Runs here so getExternalPath has a value as soon as the object exists.
        writeStoragePath();
    }

    public String getExternalPath(){
        return externalPath;
    }
    
    public void writeStoragePath(){
        File mounts = new File(PROC_MOUNTS);

        String path = null;
        if (mounts.exists()) {
            List<String> storages = new ArrayList<String>();
            try{
                BufferedReader reader = new BufferedReader(new FileReader(mounts));
                String line = null;
                while((line = reader.readLine()) != null){
                    // Keeps the mount point, the second whitespace-separated field, of each line
                    // that contains vfat.
                    if (line.indexOf("vfat") != -1) {
                        String[] fields = line.split("\\s");
                        storages.add(fields[1]);
                    }
                }
                reader.close();
            } catch (FileNotFoundException ex){
                Log.e("myLog", "PropertiesMS.writeStoragePath(). file not found");
            } catch (IOException ex){
                Log.e("myLog", "PropertiesMS.writeStoragePath(). io exception");
            }
            String dir = Environment.getExternalStorageDirectory().getPath();
            // A single vfat mount counts only if it differs from the primary storage directory.
            if (storages.size()==1){
                path = storages.get(0);
                if (dir.equals( path )){
                    path = null;
                }
            } else {
                // With several mounts, the last one nested under the primary directory wins, for
                // example /mnt/sdcard/external_sd when the primary is /mnt/sdcard. With none, path
                // stays null.
                for(String sd : storages){
                    if (!dir.equals(sd) && sd.indexOf(dir) != -1){
                        path = sd;
                    }
                }
            }
        }
        if (path != null){
            File storage = new File(path);
            if (!storage.canRead() || !storage.canWrite()){
                path = null;
            }
        }
        // Falls back to the primary directory when no candidate is left or the chosen one cannot
        // be both read and written.
        if (StringUtils.isEmpty(path)){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        externalPath = path;
    }

    protected void commit(){
        editor.commit();
    }

}

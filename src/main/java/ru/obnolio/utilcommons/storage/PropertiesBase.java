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
        writeStoragePath();
    }

    public String getExternalPath(){
        return externalPath;
    }
    
    public void writeStoragePath(){
        File f = new File(PROC_MOUNTS);

        String path = null;
        if (f.exists()) {
            List<String> storages = new ArrayList<String>();
            try{
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line = null;
                while((line = br.readLine()) != null){
                    if (line.indexOf("vfat") != -1) {
                        String[] sd = line.split("\\s");
                        storages.add(sd[1]);
                    }
                }
                br.close();
            } catch (FileNotFoundException ex){
                Log.e("myLog", "PropertiesMS.writeStoragePath(). file not found");
            } catch (IOException ex){
                Log.e("myLog", "PropertiesMS.writeStoragePath(). io exception");
            }
            String dir = Environment.getExternalStorageDirectory().getPath();
            if (storages.size()==1){
                path = storages.get(0);
                if (dir.equals( path )){
                    path = null;
                }
            } else {
                for(String sd : storages){
                    if (!dir.equals(sd) && sd.indexOf(dir) != -1){
                        path = sd;
                    }
                }
            }
        }
        if (path != null){
            File f1 = new File(path);
            if (!f1.canRead() || !f1.canWrite()){
                path = null;
            }
        }
        if (StringUtils.isEmpty(path)){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        externalPath = path;
    }

    protected void commit(){
        editor.commit();
    }

}

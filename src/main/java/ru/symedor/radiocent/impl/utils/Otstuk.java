/*
 * Thread that sends a single HTTP GET with the given version, id, the device SDK level and the
 * default locale as query parameters; the response is not read. The constructor fetches the
 * properties service from FactoryService and rethrows a factory failure as RadioCentException. The
 * caller must call start() for the request to run off its own thread.
 */
package ru.symedor.radiocent.impl.utils;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.net.URI;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.symedor.radiocent.impl.exception.CreateFactoryException;
import ru.symedor.radiocent.impl.exception.RadioCentException;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class Otstuk extends Thread {

    private String id;
    
    private String otstukVersion;

    private IPropertiesManagementService propertiesMS;
    
    private String programmVersion;

    public Otstuk(String id, String otstukVersion, String programVersion) throws RadioCentException {
        this.id = id;
        this.programmVersion = programVersion;
        this.otstukVersion = otstukVersion;
        
        try {
            propertiesMS = FactoryService.getInstance().getPropertiesMS(null);
        } catch (CreateFactoryException e) {
            throw new RadioCentException("Create Otstuk. " + e.getDescription());
        }
    }

    @Override
    public void run() {

        Locale locale = Locale.getDefault();
        String lang = locale.toString();

        // The API level as a string, sent as the os parameter.
        String os = Build.VERSION.SDK;
        try {
            // Each value is percent-encoded separately, so a locale such as ru_RU or an id
            // containing & cannot break the query.
            String query = "ver=" + Uri.encode(otstukVersion) + "&id=" + Uri.encode(id)
                    + "&os=" + Uri.encode(os) + "&lang=" + Uri.encode(lang);
            Log.d("myLog", query);
            URI url = new URI("http://stats.example/update.php" + "?"
                    + query);
            HttpGet get = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            client.execute(get);
            // Aborting after execute releases the connection without consuming the response body.
            get.abort();
        } catch (Exception e) {
            // Network and URI errors are only printed; the thread then ends without retrying.
            e.printStackTrace();
        }
    }

}

/*
 * TimerTask that keeps one ImageView supplied with a banner, reloading it every ten seconds. Each
 * run reads JSON from bannerUrl, takes its "url" and "image" fields, and loads the image
 * synchronously on the timer thread. It then posts to viewHandler to set the bitmap and store the
 * target URL in the view tag. The run ends by scheduling a fresh BannerLoader on the shared timer,
 * because a TimerTask instance cannot be scheduled again once it has run.
 */
package ru.symedor.radiocent.impl.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ru.obnolio.utilcommons.StringUtils;

public class BannerLoader extends TimerTask {

    private static final long RELOAD_DELAY_MILL = 10 * 1000;
    private ImageView bannerView;
    private String bannerUrl;
    private ImageLoader imageLoader;
    private Handler viewHandler;
    /**
     * One daemon timer shared by every loader, so the reload chain does not keep the process
     * alive.
     */
    private static final Timer timer = new Timer(true);

    public BannerLoader(ImageView bannerView, String bannerUrl, Handler viewHandler){
        this.bannerView = bannerView;
        this.bannerUrl = bannerUrl;
        this.viewHandler = viewHandler;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void run() {
        // An empty URL ends the chain: nothing is fetched and no further reload is scheduled.
        if (!StringUtils.isEmpty(bannerUrl)) {
            try {
                URL url = new URL(bannerUrl);
                URLConnection urlConnection = url.openConnection();
                final String data = StringUtils.getStringFromInputStream(urlConnection
                        .getInputStream());
                if (!StringUtils.isEmpty(data)) {
                    JSONObject jData = new JSONObject(data);
                    final String targetUrl = jData.getString("url");
                    String image = jData.getString("image");
                    if (!StringUtils.isEmpty(targetUrl) && !StringUtils.isEmpty(image)) {
                        // The "image" value is treated as a path relative to
                        // URLHolder.BANNER_BASE_URL. This call blocks the timer thread until the
                        // bitmap is loaded.
                        final Bitmap bannerImage = imageLoader.loadImageSync(URLHolder.BANNER_BASE_URL + image);
                        if (bannerImage != null && bannerView != null && viewHandler != null) {
                            // View changes must happen on the handler's thread, not the timer
                            // thread, so the bitmap and tag are posted there together.
                            viewHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    bannerView.setImageBitmap(bannerImage);
                                    bannerView.setTag(targetUrl);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reaching this point after a caught exception (bad JSON, a missing field, a network
            // error) still schedules the next attempt ten seconds later.
            if(bannerView != null) {
                timer.schedule(new BannerLoader(bannerView, bannerUrl, viewHandler),
                        RELOAD_DELAY_MILL);
            }
        }
    }

}

/*
 * Checks the banner on MainActivity through Robolectric. startMainActivity runs the app start and
 * binds the player. The helper then polls candidate ImageViews until one gets a tag, checks the
 * bitmap's size and a tag URL built from the radiocent.banner.url system property, and clicks it
 * to get an ACTION_VIEW intent for that URL. The layout qualifier decides which banner is checked:
 * the 160x600 one in the tablet-landscape block, or the 320x50 ones in the source fragments.
 */
package ru.symedor.radiocent.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {

    /**
     * Stays null if the start fails before binding, hence the check in stopPlayer.
     */
    private ServiceController<PlayerService> player;

    @After
    public void stopPlayer() {
        if (player != null) {
            player.destroy();
        }
    }

    // the app's start: the splash opens MainActivity, whose bindService gets PlayerService's binder
    private MainActivity startMainActivity() throws Exception {
        AppStart.run();
        Application app = RuntimeEnvironment.getApplication();
        player = AppStart.bindPlayer();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    // waits for BannerLoader to put the stand-in's image in one of the views, clicks it and checks the browser intent
    // (the source tabs ask for the same banner at once; the image loader hands it to the first, the others ask again later)
    private static void assertBannerOpensItsTarget(MainActivity activity, List<ImageView> banners, String size) throws Exception {
        ImageView banner = null;
        // The wait is bounded at 30 s; if no view gets a tag by then, banner stays null and the
        // next step fails.
        long end = System.currentTimeMillis() + 30000;
        while (banner == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling runs the image callbacks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            for (ImageView view : banners) {
                // Keeps the first tagged view; later tagged views do not replace it.
                banner = banner == null && view.getTag() != null ? view : banner;
            }
        }
        Bitmap image = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // Width by height, e.g. "320x50" for a 320 px wide, 50 px high bitmap.
        assertEquals(size, image.getWidth() + "x" + image.getHeight());
        assertEquals(System.getProperty("radiocent.banner.url") + "/ad/" + size, banner.getTag());

        banner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(banner.getTag(), intent.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletInLandscapeShowsTheVerticalBanner() throws Exception {
        MainActivity activity = startMainActivity();
        LinearLayout bannerBlock = (LinearLayout) activity.findViewById(R.id.bannerBlock);
        // The banner is the first child of the block.
        assertBannerOpensItsTarget(activity, Arrays.asList((ImageView) bannerBlock.getChildAt(0)), "160x600");
    }

    @Test
    public void sourceListsInPortraitShowTheHorizontalBanner() throws Exception {
        MainActivity activity = startMainActivity();
        List<ImageView> banners = new ArrayList<ImageView>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each source fragment contributes the first child of its banner block.
            if (fragment instanceof AbstractSourceFragment) {
                banners.add((ImageView) ((AbstractSourceFragment) fragment).bannerBlock.getChildAt(0));
            }
        }
        assertFalse(banners.isEmpty());
        assertBannerOpensItsTarget(activity, banners, "320x50");
        // the reloads, ten seconds apart, all go on one timer thread: none starts another
        Set<Thread> timers = timerThreads();
        // Waits past one 10 s reload interval, so a reload that started its own thread would add a
        // new name.
        Thread.sleep(11000);
        assertTrue(timers.containsAll(timerThreads()));
    }

    private static Set<Thread> timerThreads() {
        // Copied into a new set because the map's key set is then filtered.
        Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }
}

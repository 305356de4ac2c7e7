/*
 * Drives a full app start under Robolectric. It takes the skin from a system property and, unless
 * radiocent.banner.url is already given, points banners at a local BannerServer. It then builds
 * the activity named by the package's launch intent, waits for that activity to start another and
 * builds that one too. The main screen's visible texts are printed, and its decor view is drawn
 * into a PNG under target; native graphics mode lets the drawing produce real pixels.
 */
package ru.symedor.radiocent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.stub.BannerServer;
import ru.symedor.radiocent.view.AppStart;

/**
 * Starts the app as the launcher does (mvn -Dtest=AppLauncher -Dskin=1 test): LoaderActivity, then the main screen
 * it opens. Prints that screen's class and texts and writes target/main-screen-skin-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Without -Dskin, skin 0 is used. A non-numeric value throws NumberFormatException.
        int skin = Integer.parseInt(System.getProperty("skin", "0"));
        if (System.getProperty("radiocent.banner.url") == null) {
            // the classic screen's banners come from the ad server's stand-in on this machine
            System.setProperty("radiocent.banner.url", BannerServer.start(0));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The skin and the player binding are set before the loader is built, so the loader sees
        // them from its first lifecycle call.
        FactoryService.getInstance(app).getPropertiesMS().setCurrentSkin(skin);
        AppStart.bindPlayer();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity loader = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // Polls every 100 ms for at most 600 rounds, about 60 seconds. Each round idles the main
        // looper so that work posted by the loader runs, and the loop stops as soon as a started
        // activity is recorded.
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loader).getNextStartedActivity();
        }
        // next stays null if the loader started nothing within the time limit, and then this call
        // cannot resolve a class.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View window = main.getWindow().getDecorView();
        System.out.println("Main screen: " + main.getClass().getName());
        printTexts(window);
        // The bitmap takes the decor view's laid-out size, which is why setup() and the idle call
        // above must come first.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "main-screen-skin-" + skin + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints each shown TextView that has text, indented by
     * two spaces. Hidden or empty TextViews are skipped, but every ViewGroup is still descended
     * into.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

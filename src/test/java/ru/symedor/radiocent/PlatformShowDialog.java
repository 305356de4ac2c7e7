package ru.symedor.radiocent;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog prepares a new dialog before creating it; the platform's creates it first, so that
 * onPrepareDialog finds the dialog's views. Every test takes this one (robolectric.properties).
 */
@Implements(Activity.class)
public class PlatformShowDialog extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}

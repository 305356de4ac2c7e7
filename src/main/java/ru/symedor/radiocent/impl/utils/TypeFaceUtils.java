package ru.symedor.radiocent.impl.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The Class TypeFaceUtils.
 */
public class TypeFaceUtils {

    /**
     * Sets the bold type.
     *
     * @param tv     the tv
     * @param assets the assets
     */
    public static void setBoldType(TextView tv, AssetManager assets) {
        Typeface type = Typeface.createFromAsset(assets, "fonts/HelveticaNeueCyr-Roman.otf");
        tv.setTypeface(type);
    }

    /**
     * Sets the normal type.
     *
     * @param tv     the tv
     * @param assets the assets
     */
    public static void setNormalType(TextView tv, AssetManager assets) {
        Typeface type = Typeface.createFromAsset(assets, "fonts/HelveticaNeueCyr-Thin.otf");
        tv.setTypeface(type);
    }
}

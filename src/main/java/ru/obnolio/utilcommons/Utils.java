package ru.obnolio.utilcommons;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * @return the duration as zero-padded hours and minutes, "hh:mm"
     */
    public static String getDurationHoursAndMinutes(long millis) {
        long m = millis / 60 / 1000;
        long h = m / 60;
        m -= 60 * h;
        return (h < 10 ? "0" + h : "" + h) + ":" + (m < 10 ? "0" + m : "" + m);
    }

    /**
     * @return the versionCode of the installed package
     */
    public static int getProgramVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

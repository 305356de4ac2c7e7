package ru.obnolio.utilcommons;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * @return the duration as zero-padded hours and minutes, "hh:mm"
     */
    public static String getDurationHoursAndMinutes(long millis) {
        long minutes = millis / 60 / 1000;
        long hours = minutes / 60;
        minutes -= 60 * hours;
        return (hours < 10 ? "0" + hours : "" + hours) + ":" + (minutes < 10 ? "0" + minutes : "" + minutes);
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

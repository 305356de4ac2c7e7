/*
 * Static helpers that start PlayerService with a "play" or "stop" command intent.
 */
package ru.symedor.radiocent.impl.player;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;

import ru.symedor.radiocent.domain.IPlayable;

public class PlayerUtils {

    /**
     * A null source or activity sends nothing.
     */
    public static void playSource(IPlayable source, Activity activity) {
        if (source != null && activity != null) {
            Intent intent = new Intent(activity, PlayerService.class);
            intent.putExtra("action", "play");
            intent.putExtra("source_param", source);
            // The send time lets onStartCommand drop stale, redelivered play requests.
            intent.putExtra("date", new Date().getTime());
            activity.startService(intent);
        }
    }

    /**
     * Goes through the same stop branch as the notification's stop action.
     */
    public static void stopPlayer(Activity activity) {
        Intent intent = new Intent(activity, PlayerService.class);
        intent.putExtra("action", "stop");
        activity.startService(intent);
    }
}

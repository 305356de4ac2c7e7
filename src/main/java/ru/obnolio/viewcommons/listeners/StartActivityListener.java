package ru.obnolio.viewcommons.listeners;

import android.content.Intent;

/**
 * Lets code without an activity (services, background threads) ask the current activity to start another one.
 */
public interface StartActivityListener {

    void startAct(Intent intent);

    void startActForResult(Intent intent, int requestCode);
}

package ru.obnolio.viewcommons.listeners;

/**
 * A host that can hold its screen orientation while work runs in the background.
 */
public interface LockOrientationListener {

    void lockOrientation();

    void unlockOrientation();
}

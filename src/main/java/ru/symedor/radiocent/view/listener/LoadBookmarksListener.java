/*
 * Callbacks that report whether a bookmark load succeeded or failed.
 */
package ru.symedor.radiocent.view.listener;

public interface LoadBookmarksListener {
	public void loadSyncBookmarksSuccess();
	public void loadSyncBookmarksFail();
}

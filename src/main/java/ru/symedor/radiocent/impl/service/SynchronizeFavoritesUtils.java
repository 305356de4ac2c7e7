/*
 * Helpers that start SynchronizeService with an "action" extra asking it to download, synchronize
 * or upload bookmarks. The helpers differ only in that value.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;
import android.content.Intent;

/**
 * Static methods for synchronization of bookmarks.
 */
public class SynchronizeFavoritesUtils {
	
	public static final int REQUEST_AUTHORIZATION_UPLOAD_BOOKMARK = 0;
	public static final int REQUEST_AUTHORIZATION_DOWNLOAD_BOOKMARK = 1;
	public static final int REQUEST_AUTHORIZATION_SYNCHRONIZE_BOOKMARK = 2;
	
	public static void downloadBookmarks(Context context) {
		// The service is started with an explicit intent, and the action string is what
		// SynchronizeService reads to choose the operation.
		Intent intent = new Intent(context, SynchronizeService.class);
		intent.putExtra("action", "download_source");
		context.startService(intent);
	}
	
	public static void synchronizeBookmarks(Context context) {
		Intent intent = new Intent(context, SynchronizeService.class);
		intent.putExtra("action", "synchronize_source");
		context.startService(intent);
	}
	
	public static void uploadBookmarks(Context context) {
		Intent intent = new Intent(context, SynchronizeService.class);
		intent.putExtra("action", "upload_source");
		context.startService(intent);
	}
}

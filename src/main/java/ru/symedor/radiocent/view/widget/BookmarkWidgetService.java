/*
 * Gives the widget's bookmark list a new BookmarksRemoteViewsFactory on the application context
 * each time one is requested, ignoring the intent.
 */
package ru.symedor.radiocent.view.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class BookmarkWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new BookmarksRemoteViewsFactory(this.getApplicationContext());	
	}
}

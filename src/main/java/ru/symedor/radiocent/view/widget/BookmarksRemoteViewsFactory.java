/*
 * Supplies the rows of the home-screen widget's bookmark list. Bookmarks are loaded from the radio
 * station service in onCreate and reloaded in onDataSetChanged, which runs when the provider calls
 * notifyAppWidgetViewDataChanged. getCount and getViewAt read that cached list, and onDestroy
 * drops it. Each row shows its index, name, genre and country, and bitrate, and carries a fill-in
 * intent that the provider's click template turns into a broadcast back to the provider.
 */
package ru.symedor.radiocent.view.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

class BookmarksRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private IRadioStationManagementService radioMS;
	private Context mContext;
	private List<IRadioStation> stations;
	
	public BookmarksRemoteViewsFactory(Context context) {
		radioMS = FactoryService.getInstance(context).getRadioStationMS();
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// Relies on onCreate having filled the list; after onDestroy the list is null.
		return stations.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		IRadioStation station = stations.get(position);
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.bookmark_list_item);
		// Rows are numbered from one, so position 0 shows "1.".
		rv.setTextViewText(R.id.row_index, String.valueOf(position + 1)+".");
		rv.setTextViewText(R.id.title, String.valueOf(station.getName()));
		rv.setTextViewText(R.id.genre, station.getGenreName() + " / " + station.getCountryName());
		if(station.getBitrate() != null && !station.getBitrate().equals("-1")){
			// Only the last space-separated token is shown, so "128 160" becomes "160kbps"; a null
			// bitrate or "-1" leaves the field blank.
			String[] bits = station.getBitrate().split(" ");
			rv.setTextViewText(R.id.bitrate, bits[bits.length-1] + "kbps");
		}else{
			rv.setTextViewText(R.id.bitrate, "");
		}
		
		Intent clickIntent = new Intent();
		clickIntent.putExtra("action", "play");
		// The cast throws ClassCastException unless the station is Parcelable; the provider reads
		// this extra back as source_param.
		clickIntent.putExtra("source_param", (Parcelable) station);
		rv.setOnClickFillInIntent(R.id.bookmark_list_item, clickIntent);
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		// The list is cached here so that getCount and getViewAt don't query the service for every
		// row.
		stations = radioMS.getAllBookmarks();
	}

	@Override
	public void onDataSetChanged() {
		stations = radioMS.getAllBookmarks();
	}

	@Override
	public void onDestroy() {
		stations = null;
	}
}

/*
 * Binds the station history into the bookmark row layout, filling a one-based index, the name,
 * genre and country, and the bitrate. Unlike the bookmark list it has no selection, highlight or
 * bitrate button, and it hides the playing marker on every row. Child views are cached in a
 * ViewHolder kept as the row's tag.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;

public class HistoryAdapter extends BaseAdapter {
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();

	private LayoutInflater inflater;

	public HistoryAdapter(Context context,
			List<IRadioStation> stations) {
		// A null list is replaced by an empty one, so the list shows no rows.
		if (stations == null) {
			this.stations = new ArrayList<IRadioStation>();
		} else {
			this.stations = stations;
		}
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public IRadioStation getItem(int index) {
		return stations.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		IRadioStation station = getItem(position);
		ViewHolder holder;
		if (row == null) {
			holder = new ViewHolder();
			row = this.inflater.inflate(R.layout.bookmark_list_item, parent,
					false);
			
			holder.indexTV = (TextView) row.findViewById(R.id.row_index);
			holder.nameTV = (TextView) row.findViewById(R.id.title);
			holder.bitrateTV = (TextView) row.findViewById(R.id.bitrate);
			holder.genreTV = (TextView) row.findViewById(R.id.genre);
			holder.playingIV = (ImageView) row.findViewById(R.id.playing_label);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		
		// Numeric addition happens first, so position 2 displays "3.".
		holder.indexTV.setText(position + 1 + ".");
		// set station name
		holder.nameTV.setText(String.valueOf(station.getName()));
		// set genre
		holder.genreTV.setText(station.getGenreName() + 
				" / " + station.getCountryName());
		
		// set bitrate
		if (station.getBitrate() != null && !station.getBitrate().equals("-1")) {
			// This runs only when the bitrate is neither null nor "-1". Only the last
			// space-separated token is kept, so "64 128" shows as "128kbps".
			String[] bits = station.getBitrate().split(" ");
			holder.bitrateTV.setText(bits[bits.length - 1] + "kbps");
		} else {
			holder.bitrateTV.setText("");
		}
		// Set on every call, so a recycled row never carries a visible marker over.
		holder.playingIV.setVisibility(View.GONE);
		
		return row;
	}

	private void printError(Object obj) {
		Log.e("RadioLog", "BookmarkAdapter. " + obj.toString());
	}

	private class ViewHolder {
		TextView nameTV;
		TextView indexTV;
		TextView bitrateTV;
		TextView genreTV;
		ImageView playingIV;
	}
}

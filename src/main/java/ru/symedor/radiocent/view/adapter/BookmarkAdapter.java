/*
 * Binds bookmarked stations into list rows that show a one-based index, the name, genre and
 * country, a bitrate, a playing marker and a bitrate button. The properties service drives the row
 * state: its current source decides the marker and button, and its bookmark selected position
 * decides which row is highlighted. Rows are recycled through a ViewHolder kept as the view tag,
 * so getView resets text, colours and images on each call. A tap on any row's bitrate button
 * reaches this adapter, which asks the activity to open its bitrate selection dialog.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.view.MainActivity;

public class BookmarkAdapter extends BaseAdapter implements View.OnClickListener {
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();

	private LayoutInflater inflater;
	private int secondaryTextColor;

	private IPropertiesManagementService propertiesMS;
	private MainActivity activity;

	public BookmarkAdapter(MainActivity activity,
			IPropertiesManagementService propertiesMS,
			List<IRadioStation> stations) {
		this.activity = activity;
		this.propertiesMS = propertiesMS;
		// A null list becomes an empty one, so getCount returns 0.
		if (stations == null) {
			this.stations = new ArrayList<IRadioStation>();
		} else {
			this.stations = stations;
		}
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Colour for the index, genre and bitrate text of rows that are not selected.
		secondaryTextColor = activity.getResources().getColor(
				R.color.newTextColor);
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
		// Only a newly inflated row looks up its child views and attaches this adapter to its
		// bitrate button; recycled rows take the holder from their tag.
		if (row == null) {
			holder = new ViewHolder();
			row = this.inflater.inflate(R.layout.bookmark_list_item, parent,
					false);
			
			holder.indexTV = (TextView) row.findViewById(R.id.row_index);
			holder.nameTV = (TextView) row.findViewById(R.id.title);
			holder.bitrateTV = (TextView) row.findViewById(R.id.bitrate);
			holder.genreTV = (TextView) row.findViewById(R.id.genre);
			holder.playingIV = (ImageView) row.findViewById(R.id.playing_label);
			holder.selectBitrateBtn = (Button) row.findViewById(R.id.select_bitrate_btn);
			holder.selectBitrateBtn.setOnClickListener(this);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		
		// Integer addition runs before the string concatenation, so position 0 shows as "1.".
		holder.indexTV.setText(position + 1 + ".");
		// set station name
		holder.nameTV.setText(String.valueOf(station.getName()));
		// set genre
		holder.genreTV.setText(station.getGenreName() + 
				" / " + station.getCountryName());
		
		// set bitrate
		if (station.getBitrate() != null && !station.getBitrate().equals("-1")) {
			// A null or "-1" bitrate leaves the label empty. Otherwise the last space-separated
			// token is kept, so "64 128" becomes "128kbps".
			String[] bits = station.getBitrate().split(" ");
			holder.bitrateTV.setText(bits[bits.length - 1] + "kbps");
		} else {
			holder.bitrateTV.setText("");
		}
		
		// The station equal to the current source gets the marker, and the bitrate button appears
		// only when StationUrlHolder reports more than one bitrate.
		if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource().equals(station)) {
			holder.playingIV.setVisibility(View.VISIBLE);
			if(StationUrlHolder.getCountBitrates() > 1){
				holder.selectBitrateBtn.setVisibility(View.VISIBLE);
			}
		} else {
			// Other rows remove the marker with GONE but hide the button with INVISIBLE, which
			// keeps its space in the layout.
			holder.playingIV.setVisibility(View.GONE);
			holder.selectBitrateBtn.setVisibility(View.INVISIBLE);
		}
		
		// A value of -1 means no bookmark is selected. The selected row gets the highlighted
		// background, white text and the active playing image.
		if ((propertiesMS.getBookmarkSelectedPosition() != -1)
				&& position == propertiesMS.getBookmarkSelectedPosition()) {
			row.setBackgroundResource(R.drawable.label_selected);
			holder.nameTV.setTextColor(Color.WHITE);
			holder.bitrateTV.setTextColor(Color.WHITE);
			holder.genreTV.setTextColor(Color.WHITE);
			holder.indexTV.setTextColor(Color.WHITE);
			holder.playingIV.setImageResource(R.drawable.playing);
		} else {
			row.setBackgroundResource(R.drawable.list_item_selector);
			holder.nameTV.setTextColor(Color.BLACK);
			holder.bitrateTV.setTextColor(secondaryTextColor);
			holder.genreTV.setTextColor(secondaryTextColor);
			holder.indexTV.setTextColor(secondaryTextColor);
			holder.playingIV.setImageResource(R.drawable.playing_deselected);
		}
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
		Button selectBitrateBtn;
	}

	/**
	 * Every row's button shares this listener, so only the dialog id is passed on and the tapped
	 * station is not identified.
	 */
	@Override
	public void onClick(View v) {
		// bitrate selection dialog
		activity.showDialog(MainActivity.SELECT_BITRATE_DIALOG);
	}
}

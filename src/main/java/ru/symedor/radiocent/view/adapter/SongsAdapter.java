/*
 * Lists songs with their row number, name and duration, marking the one playing and highlighting
 * the selected position, both read from the properties service. A null song list becomes an empty
 * one. Rows are reused through a ViewHolder, so getView resets every field and color on each call.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.graphics.Color;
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
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class SongsAdapter extends BaseAdapter {

    private List<ISong> source;
    private LayoutInflater inflater;
    private IPropertiesManagementService propertiesMS; 
    private int secondaryTextColor;
    
    public SongsAdapter(Context context, IPropertiesManagementService propertiesMS, List<ISong> songs) {
	if (songs == null) {
	    source = new ArrayList<ISong>();
	} else {
	    source = songs;
	}
	this.propertiesMS = propertiesMS;
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	secondaryTextColor = context.getResources().getColor(R.color.newTextColor);
    }

    @Override
    public int getCount() {

	return source.size();
    }

    @Override
    public ISong getItem(int index) {
	return source.get(index);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View row = convertView;
	ISong song = getItem(position);
	ViewHolder holder;
	if (row == null) {
	    row = inflater.inflate(R.layout.song_list_item, parent, false);
	    holder = new ViewHolder();
	    holder.indexTV = (TextView) row.findViewById(R.id.row_index);
	    holder.nameTV = (TextView) row.findViewById(R.id.title);
	    holder.playingIV = (ImageView) row.findViewById(R.id.playing_label);
	    holder.durationTV = (TextView) row.findViewById(R.id.duration);
	    row.setTag(holder);
	} else {
	    holder = (ViewHolder) row.getTag();

	}

	holder.indexTV.setText(position + 1 + ".");
	// String.valueOf turns a null name into the text "null" instead of failing.
	holder.nameTV.setText(String.valueOf(song.getName()));
	// The duration is treated as milliseconds and prints as whole minutes and seconds, so 185000
	// shows "03.05" and an hour shows "60.00".
	Long duration = song.getDuration();
	if (duration != null) {
	    holder.durationTV.setText(String.format("%02d.%02d", duration / 60000, duration / 1000 % 60));
	} else {
	    holder.durationTV.setText("");
	}
	
	// The playing marker depends on equality with the current source, not on position.
	if ((propertiesMS.getCurrentSource() != null) && 
		(propertiesMS.getCurrentSource().equals(song))) {
	    holder.playingIV.setVisibility(View.VISIBLE);
	} else {
	    holder.playingIV.setVisibility(View.GONE);
	}
	
	// -1 means nothing is selected, so no row is highlighted.
	if (propertiesMS.getSongSelectedPosition() != -1 && 
		position == propertiesMS.getSongSelectedPosition()) {
	    row.setBackgroundResource(R.drawable.label_selected);
	    holder.nameTV.setTextColor(Color.WHITE);
	    holder.durationTV.setTextColor(Color.WHITE);
	    holder.indexTV.setTextColor(Color.WHITE);
	    holder.playingIV.setImageResource(R.drawable.playing);

	} else {
	    row.setBackgroundResource(R.drawable.list_item_selector);
	    holder.nameTV.setTextColor(Color.BLACK);
	    holder.durationTV.setTextColor(secondaryTextColor);
	    holder.indexTV.setTextColor(secondaryTextColor);
	    holder.playingIV.setImageResource(R.drawable.playing_deselected);
	}

	return row;
    }

    private void printError(Object obj) {
	Log.e("RadioLog", "SongsAdapter. " + obj.toString());
    }

    private class ViewHolder {
	TextView indexTV, nameTV, durationTV;
	ImageView playingIV;
    }
}

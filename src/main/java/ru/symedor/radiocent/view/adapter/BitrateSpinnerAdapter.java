/*
 * Presents a list of integer bitrates as spinner rows, each built from the bitrate item layout
 * with its value drawn in the normal typeface loaded from the app's assets.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;

public class BitrateSpinnerAdapter extends BaseAdapter {
	
	private List<Integer> keys = new ArrayList<Integer>();
	private AssetManager assets;
	private LayoutInflater inflater;

	public BitrateSpinnerAdapter(LayoutInflater inflater, AssetManager assets) {
		this.inflater = inflater;
		this.assets = assets;
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Integer getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the adapter's own list rather than a copy, so callers fill or change the spinner
	 * items here; the spinner sees the change through getCount and getItem.
	 */
	public List<Integer> getKeys() {
		return keys;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		View view = inflater.inflate(R.layout.bitrate_item_layout, parent, false);
		final int bitrate = getItem(position);
		
		TextView bitrateTV = (TextView) view.findViewById(R.id.bitrateValue);
		TypeFaceUtils.setNormalType(bitrateTV, assets);
		// A value of 128 shows as "128 kbps".
		bitrateTV.setText(bitrate + " kbps");
		return view;
	}
}

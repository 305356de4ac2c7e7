/*
 * Backs a single-choice list of bitrates, each shown as "N kbps", and records which row the user
 * touched. getView inflates a new platform single-choice row every time, checks it when its
 * position equals selectedPosition and tags it with that position. onTouch reads the tag back into
 * selectedPosition and returns false, so normal click and check handling still runs.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class SelectBitrateListAdapter  extends BaseAdapter implements View.OnTouchListener {

    private LayoutInflater inflater;
    private List<Integer> bitrates;
    /**
     * Starts at 0, so the first bitrate is checked until setSelectedPosition or a touch changes
     * it.
     */
    private int selectedPosition;

    public SelectBitrateListAdapter(Context context, List<Integer> bitrates) {
	this.bitrates = bitrates;
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
	return bitrates.size();
    }

    @Override
    public Integer getItem(int position) {
	return bitrates.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    public Integer getSelectedPosition() {
	return selectedPosition;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
	View view = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
	CheckedTextView checkedView = (CheckedTextView) view;
	checkedView.setText(String.valueOf(bitrates.get(position)) + " kbps");
	if (position == selectedPosition) {
	    checkedView.setChecked(true);
	} else {
	    checkedView.setChecked(false);
	}
	checkedView.setOnTouchListener(this);
	checkedView.setTag(position);
	return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	// The tag holds the row position set in getView.
	selectedPosition = Integer.parseInt(v.getTag().toString());
	return false;
    }

    /**
     * Copies into the existing list, so the list given to the constructor is changed in place.
     */
    public void setBitrates(List<Integer> bitrates) {
	this.bitrates.clear();
	this.bitrates.addAll(bitrates);
    }

    public void setSelectedPosition(int position) {
	selectedPosition = position;
    }
}

/*
 * Holds the name and count TextViews of one filter row. Both are set once in the constructor and
 * only read afterwards.
 */
package ru.symedor.radiocent.view;

import android.widget.TextView;

public class FilterViewHolder{
    private TextView stationNameTextView;
    private TextView countTextView;

    public FilterViewHolder(TextView stationNameTextView, TextView countTextView) {
        this.stationNameTextView = stationNameTextView;
        this.countTextView = countTextView;
    }

    public TextView getCountTextView() {
        return countTextView;
    }

    public TextView getStationNameTextView() {
        return stationNameTextView;
    }


}

/*
 * Binds a list of HistoryRadio entries to list rows, one inflated row per entry, reused through a
 * ViewHolder kept in the row's tag. Each row shows the station name, a date or time for the entry,
 * a line joining country, genre and bitrate, and a marker. The marker is shown only when the
 * properties service reports a current radio station with the same id. The list passed in is kept
 * by reference rather than copied, and a null list becomes an empty one.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class ModernHistoryAdapter extends BaseAdapter{
    private AssetManager assets;
    private List<HistoryRadio> stations = new ArrayList<HistoryRadio>();
    private LayoutInflater inflater;
    private IPropertiesManagementService propertiesMS;
    /**
     * Used for entries more than a day old; the doubled quote writes a literal apostrophe before
     * the two-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
    /**
     * Used for entries from the last 24 hours, shown as 24-hour clock time.
     */
    private SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm");

    public ModernHistoryAdapter(Context context, IPropertiesManagementService propertiesMS, List<HistoryRadio> stations) {
        assets = context.getAssets();
        this.propertiesMS = propertiesMS;
        if(stations == null) {
            this.stations = new ArrayList<HistoryRadio>();
        } else {
            this.stations = stations;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public HistoryRadio getItem(int index) {

        return stations.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder and fonts, so inflation, view lookup and font
        // setup run only for new rows.
        if(row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.modern_history_list_item, parent, false);
            holder.nameTV = (TextView)row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);
            holder.genreTV = (TextView)row.findViewById(R.id.genre);
            TypeFaceUtils.setNormalType(holder.genreTV, assets);
            holder.playingImg = row.findViewById(R.id.playingLabel);
            holder.dateTV = (TextView)row.findViewById(R.id.date);
            TypeFaceUtils.setNormalType(holder.dateTV, assets);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        HistoryRadio station = getItem(position);
        holder.nameTV.setText(station.getName());
        // entries older than a day show the date, newer ones the time
        if(station.getCreationDate().getTime() < (System.currentTimeMillis() - 24*60*60*1000)) {
            holder.dateTV.setText(dateFormat.format(station.getCreationDate()));
        } else {
            holder.dateTV.setText(hoursFormat.format(station.getCreationDate()));
        }
        // set genre
        String bitrateValue = null;
        String bitrate = station.getBitrate();
        // A value of "-1" means no bitrate. Otherwise only the last space-separated token is kept,
        // so "mp3 128" becomes "128" and the line ends in ", 128 kbps".
        if(bitrate != null && !bitrate.equals("-1")) {
            String[] splitBitrate = bitrate.split(" ");
            bitrateValue = splitBitrate[splitBitrate.length - 1] ;
        }
        try {
            holder.genreTV.setText(new StringBuilder(String.valueOf(station.getCountryName())).append(", ").append(station.getGenreName()).append((bitrateValue == null) ? "" : ", " + bitrateValue + " kbps"));
        }catch (NumberFormatException ex) {

        }catch (NullPointerException ex) {

        }
        // set playing image
        if(propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource() instanceof IRadioStation) {
            IRadioStation radio = (IRadioStation) propertiesMS.getCurrentSource();
            if(radio.getId().equals(station.getId())) {
                holder.playingImg.setVisibility(View.VISIBLE);
            } else {
                // Every branch sets the visibility because a recycled row keeps whatever state the
                // entry it last showed left behind.
                holder.playingImg.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.playingImg.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView genreTV;
        TextView dateTV;
        View playingImg;
        
    }
}

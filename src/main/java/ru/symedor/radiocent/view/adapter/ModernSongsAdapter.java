/*
 * Binds a list of ISong objects to reusable list rows, each showing the song name, its duration
 * and a playing marker. The row holder is created and given fonts once per inflated row, then
 * reused from the row's tag. The marker appears only when the properties service's current source
 * is an ISong whose file equals this song's file. A null list becomes an empty one, and a non-null
 * list is kept by reference.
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
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class ModernSongsAdapter extends BaseAdapter{
    private AssetManager assets;
    private List<ISong> songs = new ArrayList<ISong>();
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
    private SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm");
    private IPropertiesManagementService propertiesMS;

    public ModernSongsAdapter(Context context, IPropertiesManagementService propertiesMS, List<ISong> songs) {
        assets = context.getAssets();
        this.propertiesMS = propertiesMS;
        if(songs == null) {
            this.songs = new ArrayList<ISong>();
        } else {
            this.songs = songs;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        
        return songs.size();
    }

    @Override
    public ISong getItem(int index) {
        
        return songs.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and given fonts; a recycled row brings its holder in the tag.
        if(row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.modern_song_list_item, parent, false);
            holder.nameTV = (TextView)row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);
            holder.playingImg = row.findViewById(R.id.playingLabel);
            holder.durationTV = (TextView)row.findViewById(R.id.duration);
            TypeFaceUtils.setNormalType(holder.durationTV, assets);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        ISong song = getItem(position);
        holder.nameTV.setText(song.getName());
        if(song.getDuration() != null) {
            // Duration is in milliseconds. For 185000, 185000/60000 = 3 minutes and 185000/1000 %
            // 60 = 5 seconds, giving "03.05". Minutes are not wrapped into hours, so 4500000 ms
            // shows "75.00".
            holder.durationTV.setText(String.format("%02d.%02d", song.getDuration() / 60000, song.getDuration() / 1000 % 60));
        } else {
            // Cleared explicitly so a recycled row does not keep the previous song's duration.
            holder.durationTV.setText("");
        }
        if(propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource() instanceof ISong) {
            ISong currentSong = (ISong) propertiesMS.getCurrentSource();
            // Songs match by file through equals, so two list entries for the same file would both
            // show the marker.
            if(currentSong.getFile().equals(song.getFile())) {
                holder.playingImg.setVisibility(View.VISIBLE);
            } else {
                holder.playingImg.setVisibility(View.INVISIBLE);
            }
        } else {
            // Every branch sets the visibility because recycled rows keep the state they were last
            // given.
            holder.playingImg.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView durationTV;
        View playingImg;
    }
}

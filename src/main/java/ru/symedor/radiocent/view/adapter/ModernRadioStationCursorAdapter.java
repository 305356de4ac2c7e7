/*
 * Shows radio stations from a database cursor, reading columns by name. For each row it builds a
 * RadioStation to compare against the bookmarks and the current source. getView moves the cursor
 * to the requested position, creates and tags a ViewHolder only for a new row, then calls
 * bindView, which reads the cursor wherever it points. getItem builds a fuller RadioStation,
 * including the country id, for callers. Column indexes are computed once in the constructor from
 * the first cursor, so a cursor later passed to setCursor must keep the same column layout.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class ModernRadioStationCursorAdapter extends CursorAdapter {

    private AssetManager assets;

    private int nameIdx;
    private int stationIdIdx;
    private int genreIdx;
    private int countryIdx;
    private int bitrateIdx;

    private int countryNameIdx;
    private int genreNameIdx;

    private LayoutInflater inflater;
    private Context context;
    private IPropertiesManagementService propertiesMS;

    public ModernRadioStationCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        // The context, inflater, indexes and properties service are set only when a cursor is
        // given, and every other method relies on them.
        if (c != null) {
            this.context = context;
            this.assets = context.getAssets();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // setIndexes reads through getCursor, so it must run after super has stored the
            // cursor.
            setIndexes();
            propertiesMS = FactoryService.getInstance(context).getPropertiesMS(null);
        }
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) row.getTag();
        String name = cursor.getString(nameIdx);
        String id = cursor.getString(stationIdIdx);
        // The station built for display gets a null country id, while getItem fills one in from
        // the cursor.
        Integer genre = cursor.getInt(genreIdx);
        String bitrate = cursor.getString(bitrateIdx);

        String countryName = null;
        // getColumnIndex returns -1 when a column is absent; the name then stays null here,
        // whereas getItem falls back to an empty string.
        if (countryNameIdx != -1) {
            countryName = cursor.getString(countryNameIdx);
        }

        String genreName = null;
        if (genreNameIdx != -1) {
            genreName = cursor.getString(genreNameIdx);
        }

        IRadioStation station = new RadioStation(id, name, genre, null, bitrate, genreName, countryName);
        holder.nameTV.setText(name);

        // Both the button and its surrounding block carry the station as their tag, so a listener
        // on either can recover which station the row shows.
        holder.addBookmarkBtn.setTag(station);
        holder.addBookmarkBtnBlock.setTag(station);
        // contains relies on equals between this freshly built station and the stored bookmarks,
        // so the filled icon depends on how those objects compare.
        if (propertiesMS.getBookmarks().contains(station)) {
            holder.addBookmarkBtn.setImageResource(R.drawable.ic_modern_favorite_station_active);
        } else {
            holder.addBookmarkBtn.setImageResource(R.drawable.ic_modern_favorite_station);
        }

        // set genre
        String bitrateValue = null;
        // A bitrate of "-1" means none. Otherwise the last space-separated token is used, so "aac
        // 64" ends the line with ", 64 kbps".
        if (bitrate != null && !bitrate.equals("-1")) {
            String[] splitBitrate = bitrate.split(" ");
            bitrateValue = splitBitrate[splitBitrate.length - 1];
        }
        try {
            holder.genreTV.setText(new StringBuilder(String.valueOf(station.getCountryName())).append(", ").append(station.getGenreName()).append((bitrateValue == null) ? "" : ", " + bitrateValue + " kbps"));
        } catch (NumberFormatException ex) {

        } catch (NullPointerException ex) {

        }
        // set playing image
        if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource().equals(station)) {
            holder.playingImg.setVisibility(View.VISIBLE);
        } else {
            holder.playingImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return super.getCursor().getCount();
    }

    @Override
    public IPlayable getItem(int position) {
        RadioStation currentRadioStation = null;
        try {
            // super.getItem moves the shared cursor to this position and returns it. Calling this
            // between moveToPosition and bindView would therefore bind the wrong row.
            Cursor cursor = (Cursor) super.getItem(position);
            String name = cursor.getString(nameIdx);
            String id = cursor.getString(stationIdIdx);
            Integer genre = cursor.getInt(genreIdx);
            Integer country = cursor.getInt(countryIdx);
            String bitrate = cursor.getString(bitrateIdx);
            String genreName = "";
            if (genreNameIdx != -1) {
                genreName = cursor.getString(genreNameIdx);
            }
            String countryName = "";
            if (countryNameIdx != -1) {
                countryName = cursor.getString(countryNameIdx);
            }
            currentRadioStation = new RadioStation(id, name, genre, country, bitrate, genreName, countryName);
        } catch (CursorIndexOutOfBoundsException outExc) {
            currentRadioStation = null;
        }

        return currentRadioStation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // bindView reads the cursor at its current position, so the cursor is positioned first; a
        // recycled row skips the holder setup and is only rebound.
        super.getCursor().moveToPosition(position);
        if (row == null) {
            ViewHolder holder = new ViewHolder();

            // newView only inflates; the holder is filled here because bindView expects to find it
            // in the tag.
            row = newView(context, super.getCursor(), parent);

            holder.nameTV = (TextView) row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);
            holder.addBookmarkBtn = (ImageView) row.findViewById(R.id.addBookmarkBtn);
            holder.genreTV = (TextView) row.findViewById(R.id.genre);
            TypeFaceUtils.setNormalType(holder.genreTV, assets);
            holder.playingImg = row.findViewById(R.id.playingLabel);
            holder.addBookmarkBtnBlock = (LinearLayout) row.findViewById(R.id.addBookmarkBtnBlock);
            row.setTag(holder);
        }

        bindView(row, context, super.getCursor());
        return row;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.modern_radio_list_item, parent, false);
    }

    public void setCursor(Cursor cursor) {
        // changeCursor closes the previous cursor; the column indexes are not recomputed for the
        // new one.
        super.changeCursor(cursor);
    }

    private void setIndexes() {
        // These names must match the query's column names exactly; a name that is not found leaves
        // -1 in its index.
        nameIdx = super.getCursor().getColumnIndex("StationName");
        stationIdIdx = super.getCursor().getColumnIndex("StationID");
        genreIdx = super.getCursor().getColumnIndex("StationGenre");
        countryIdx = super.getCursor().getColumnIndex("StationCountry");
        bitrateIdx = super.getCursor().getColumnIndex("Bitrate");

        countryNameIdx = super.getCursor().getColumnIndex("country_name");
        genreNameIdx = super.getCursor().getColumnIndex("genre_name");
    }

    private class ViewHolder {
        TextView nameTV;
        TextView genreTV;
        ImageView addBookmarkBtn;
        LinearLayout addBookmarkBtnBlock;
        View playingImg;
    }

}

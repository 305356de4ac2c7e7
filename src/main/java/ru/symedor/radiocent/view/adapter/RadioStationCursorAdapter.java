/*
 * Shows radio stations from a database cursor as list rows, with one extra trailing row that
 * reveals a "show more" panel while the cursor holds fewer than 30000 rows. getView moves the
 * shared cursor to the requested position and creates or reuses a row holding a ViewHolder. It
 * then either calls bindView to fill a station row or blanks the row for the trailing position.
 * Column positions are looked up by name once in the constructor and reused by bindView and
 * getItem. Each row's station is rebuilt as a RadioStation and compared with the bookmarks and the
 * current source from the properties service to choose the star icon, the playing marker and the
 * bitrate button.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.view.MainActivity;

public class RadioStationCursorAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * count is what getCount reports, so 25 stations give 26 rows; secondaryTextColor colors
     * index, bitrate and genre text on rows that are not selected.
     */
    private int count, secondaryTextColor;
    /**
     * Filled by setIndexes; getColumnIndex gives -1 for a column the cursor lacks, which bindView
     * checks only for the genre and country name columns.
     */
    private int nameIdx, stationIdIdx, genreIdx, countryIdx,
	    bitrateIdx, genreNameIdx, countryNameIdx;

    private MainActivity activity;
    private LayoutInflater inflater;
    private IPropertiesManagementService propertiesMS;

    public RadioStationCursorAdapter(MainActivity activity, Cursor cursor) {
	super(activity, cursor);
	// With a null cursor every field stays unset and count stays 0, so the list reports no rows.
	if (cursor != null) {
	    this.activity = activity;
	    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    setIndexes();
	    propertiesMS = FactoryService.getInstance(activity).getPropertiesMS(null);
	    // one extra row for the "show more" item unless the list is at its limit
	    if (cursor.getCount() < 30000) {
		count = cursor.getCount() + 1;
	    } else {
		count = cursor.getCount();
	    }
	    secondaryTextColor = activity.getResources().getColor(R.color.newTextColor);
	}
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
	// The holder is attached in getView, so bindView works only on rows created there.
	ViewHolder holder = (RadioStationCursorAdapter.ViewHolder) row.getTag();

	String name = cursor.getString(nameIdx);
	String id = cursor.getString(stationIdIdx);
	Integer genre = cursor.getInt(genreIdx);
	String bitrate = cursor.getString(bitrateIdx);
	String countryName = null;
	if (countryNameIdx != -1) {
	    countryName = cursor.getString(countryNameIdx);
	}
	String genreName = null;
	if (genreNameIdx != -1) {
	    genreName = cursor.getString(genreNameIdx);
	}
	// The station carries no country id; it is tagged on the star and its wrapper for click
	// handling, and the contains check below relies on RadioStation equality.
	IRadioStation station = new RadioStation(id, name, genre, null, bitrate, genreName, countryName);
	holder.indexTV.setText(cursor.getPosition() + 1 + ".");
	holder.nameTV.setText(name);
	holder.addBookmarkBtn.setTag(station);
	holder.addBookmarkBtnWrapper.setTag(station);
	holder.addBookmarkBtnWrapper.setVisibility(View.VISIBLE);
	if (propertiesMS.getBookmarks().contains(station)) {
	    holder.addBookmarkBtn.setImageResource(R.drawable.star_on);
	} else {
	    holder.addBookmarkBtn.setImageResource(R.drawable.star);

	}

	// A "-1" value means no bitrate; otherwise the last space-separated token is shown, so "64
	// 128" becomes "128kbps".
	if ((bitrate != null) && (!bitrate.equals("-1"))) {
	    String[] bits = bitrate.split(" ");
	    holder.bitrateTV.setText(bits[bits.length - 1] + "kbps");
	} else {
	    holder.bitrateTV.setText("");
	}

	if (station instanceof IRadioStation) {
	    try {
		try {
		    // Both filters at -1 show "genre / country"; a country filter alone shows the genre
		    // name; a genre filter shows the country name, since the filtered value is the same on
		    // every row.
		    if (propertiesMS.getCurrentGenre() == -1 &&
			    propertiesMS.getCurrentCountry() == -1) {
			holder.genreTV.setText(station.getGenreName() + " / " + station.getCountryName());
		    } else {
			if (propertiesMS.getCurrentGenre() == -1) {

			    holder.genreTV.setText(station.getGenreName());
			} else {
			    holder.genreTV.setText(station.getCountryName());
			}
		    }
		} catch (NumberFormatException e) {
		}
	    } catch (NullPointerException e) {
	    }
	}

	// Only the row equal to the current source shows the playing marker, and its bitrate button
	// appears only when StationUrlHolder reports more than one bitrate; INVISIBLE keeps the
	// button's space in the layout.
	if ((propertiesMS.getCurrentSource() != null) &&
		(propertiesMS.getCurrentSource().equals(station))) {
	    holder.playingImg.setVisibility(View.VISIBLE);
	    if (StationUrlHolder.getCountBitrates() > 1) {
		holder.selectBitrateBtn.setVisibility(View.VISIBLE);
	    }
	} else {
	    holder.playingImg.setVisibility(View.GONE);
	    holder.selectBitrateBtn.setVisibility(View.INVISIBLE);
	}
    }

    @Override
    public int getCount() {
	// Returns count rather than the cursor's size so that the trailing row is included.
	return count;
    }

    @Override
    public IPlayable getItem(int index) {
	RadioStation station = null;
	try {
	    // super.getItem moves the shared cursor; for the trailing index the move fails, the first
	    // read throws CursorIndexOutOfBoundsException and null is returned.
	    Cursor c = (Cursor) super.getItem(index);
	    String name = c.getString(nameIdx);
	    String id = c.getString(stationIdIdx);
	    Integer genre = c.getInt(genreIdx);
	    Integer country = c.getInt(countryIdx);
	    String bitrate = c.getString(bitrateIdx);

	    // Unlike bindView, this station has a country id but no genre or country names.
	    station = new RadioStation(id, name, genre, country, bitrate, null);
	} catch (CursorIndexOutOfBoundsException e) {}
	return station;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View row = convertView;
	// bindView reads whichever row the cursor is on, so the move must come first; on the trailing
	// position the move fails but the cursor is not read.
	super.getCursor().moveToPosition(position);
	ViewHolder holder;
	if (row == null) {
	    holder = new ViewHolder();
	    // newView is called directly because this getView replaces the CursorAdapter one that
	    // would normally call it.
	    row = newView(activity, super.getCursor(), parent);
	    holder.indexTV = (TextView) row.findViewById(R.id.row_index);
	    holder.nameTV = (TextView) row.findViewById(R.id.title);
	    holder.addBookmarkBtn = (ImageView) row.findViewById(R.id.add_bookmark_btn);
	    holder.bitrateTV = (TextView) row.findViewById(R.id.bitrate);
	    holder.genreTV = (TextView) row.findViewById(R.id.genre);
	    holder.playingImg = (ImageView) row.findViewById(R.id.playing_label);
	    holder.addBookmarkBtnWrapper = (LinearLayout) row.findViewById(R.id.add_bookmark_btn_wrapper);
	    holder.selectBitrateBtn = (Button) row.findViewById(R.id.select_bitrate_btn);
	    // One listener, this adapter, serves every row's bitrate button.
	    holder.selectBitrateBtn.setOnClickListener(this);
	    holder.showMoreLL = (LinearLayout) row.findViewById(R.id.show_more_stations);
	    row.setTag(holder);
	} else {
	    holder = (ViewHolder) row.getTag();

	}

	// Positions below the cursor count are stations; the only other position is the trailing row.
	if (position < super.getCursor().getCount()) {
	    bindView(row, activity, super.getCursor());
	    holder.showMoreLL.setVisibility(View.INVISIBLE);
	    // The position stored in the properties service is drawn with the selected background and
	    // white text.
	    if (propertiesMS.getRadioSelectedPosition() != -1 &&
		    position == propertiesMS.getRadioSelectedPosition()) {
		row.setBackgroundResource(R.drawable.label_selected);
		holder.nameTV.setTextColor(Color.WHITE);
		holder.bitrateTV.setTextColor(Color.WHITE);
		holder.genreTV.setTextColor(Color.WHITE);
		holder.indexTV.setTextColor(Color.WHITE);
		holder.playingImg.setImageResource(R.drawable.playing);

	    } else {
		row.setBackgroundResource(R.drawable.list_item_selector);
		try {
		    holder.nameTV.setTextColor(Color.BLACK);
		    holder.bitrateTV.setTextColor(secondaryTextColor);
		    holder.genreTV.setTextColor(secondaryTextColor);
		    holder.indexTV.setTextColor(secondaryTextColor);
		} catch (NullPointerException e) {
		    e.printStackTrace();
		}

		holder.playingImg.setImageResource(R.drawable.playing_deselected);
	    }
	} else {
	    // trailing "show more" row
	    holder.showMoreLL.setVisibility(View.VISIBLE);
	    // A recycled station row keeps its old text and icons, so each one is cleared for the
	    // trailing row.
	    holder.nameTV.setText("");
	    holder.indexTV.setText("");
	    holder.addBookmarkBtnWrapper.setVisibility(View.INVISIBLE);
	    holder.bitrateTV.setText("");
	    holder.genreTV.setText("");
	    holder.playingImg.setVisibility(View.GONE);
	    holder.selectBitrateBtn.setVisibility(View.INVISIBLE);
	}

	return row;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	return inflater.inflate(R.layout.radio_list_item, parent, false);
    }

    @Override
    public void onClick(View v) {
	// Every bitrate button opens the same dialog, whichever row it is on.
	activity.showDialog(MainActivity.SELECT_BITRATE_DIALOG);
    }

    /**
     * changeCursor closes the old cursor; the column indexes kept from the constructor must still
     * match the new cursor, and count follows the same plus-one rule. count is set before
     * changeCursor notifies the list, so the list reads the new size; a null cursor gives no rows.
     */
    public void setCursor(Cursor cursor) {
	if (cursor == null) {
	    count = 0;
	} else if (cursor.getCount() < 30000) {

	    count = cursor.getCount() + 1;
	} else {
	    count = cursor.getCount();
	}
	super.changeCursor(cursor);

    }

    private void setIndexes() {
	nameIdx = super.getCursor().getColumnIndex("StationName");
	stationIdIdx = super.getCursor().getColumnIndex("StationID");
	genreIdx = super.getCursor().getColumnIndex("StationGenre");
	countryIdx = super.getCursor().getColumnIndex("StationCountry");
	bitrateIdx = super.getCursor().getColumnIndex("Bitrate");
	countryNameIdx = super.getCursor().getColumnIndex("country_name");
	genreNameIdx = super.getCursor().getColumnIndex("genre_name");
    }

    private class ViewHolder {
	LinearLayout addBookmarkBtnWrapper, showMoreLL;
	TextView indexTV, nameTV, bitrateTV, genreTV;
	ImageView addBookmarkBtn, playingImg;
	Button selectBitrateBtn;
    }

}

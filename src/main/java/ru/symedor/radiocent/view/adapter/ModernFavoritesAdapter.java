/*
 * Binds favourite stations into rows that show the name and one secondary line of country, genre
 * and an optional bitrate. Both lines use the normal typeface from the app's assets. The playing
 * marker is shown only for the station equal to the properties service's current source. Typefaces
 * are applied once, when a row is inflated; recycled rows reuse the ViewHolder from their tag and
 * only get new text and a new marker visibility.
 */
package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IPropertiesManagementService;

/**
 * Класс адаптер для списка избранных станций.
 * */
public class ModernFavoritesAdapter extends BaseAdapter {
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();

	private LayoutInflater inflater;

	private AssetManager assets;

	private IPropertiesManagementService propertiesMS;

	public ModernFavoritesAdapter(Context context,
			IPropertiesManagementService propertiesMS,
			List<IRadioStation> stations) {
		assets = context.getAssets();
		this.propertiesMS = propertiesMS;
		// A null list becomes empty, giving zero rows.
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
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		if (row == null) {
			holder = new ViewHolder();
			row = this.inflater.inflate(R.layout.modern_favorite_list_item,
					parent, false);
			
			holder.nameTV = (TextView) row.findViewById(R.id.title);
			TypeFaceUtils.setNormalType(holder.nameTV, assets);
			 holder.genreTV = (TextView) row.findViewById(R.id.genre);
			 TypeFaceUtils.setNormalType(holder.genreTV, assets);
			holder.playingImg = row.findViewById(R.id.playingLabel);
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		// получаем текущую радиостанцию.
		final IRadioStation station = getItem(position);
		// устанавливаем имя радиостанции.
		holder.nameTV.setText(station.getName());
		
		
		// Stays null for a missing or "-1" bitrate, which drops the bitrate part from the
		// secondary line.
		String bitrateValue = null;
		
		if(station.getBitrate()!=null&&!station.getBitrate().equals("-1")){
			String[] bits = station.getBitrate().split(" ");
			// The last space-separated token is used, so "64 128" yields "128".
			bitrateValue = bits[bits.length - 1];
		}
		
		//устанавливаем жанр и информацию о битрейте.
		try{
		// Country France, genre Jazz and bitrate "128" give "France, Jazz, 128 kbps"; without a
		// bitrate the line ends after the genre. A NullPointerException or NumberFormatException
		// here is swallowed, and the row keeps whatever genre text it already had.
		holder.genreTV.setText(station.getCountryName() + ", " +  station.getGenreName() + (bitrateValue == null ? "":", " + bitrateValue + " kbps")); 
		} catch (NumberFormatException e){
			
		} catch (NullPointerException e){
			
		}
		
		
		// Проверяем проигрыется ли в настоящий момент данная радиостанция.
		if (propertiesMS.getCurrentSource() != null
				&& propertiesMS.getCurrentSource().equals(station)) {
			holder.playingImg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the marker but keeps its space in the row layout.
			holder.playingImg.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}

	private class ViewHolder {
		TextView nameTV;
		TextView genreTV;
		View playingImg;
	}
}

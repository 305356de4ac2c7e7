/*
 * Lists country or genre filters, with each filter's station count beside its name, in the normal
 * typeface from the app's assets. A filter with no count yet is handed to a CountLoader. On its
 * own thread, the loader counts stations against the current genre, country and name filter,
 * stores the count on the filter and calls notifyDataSetChanged. getView then runs again and finds
 * the count set. stopCountLoader interrupts that thread and is meant for when the dialog closes.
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
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.FilterViewHolder;

public class ModernFilterListAdapter extends BaseAdapter {

	/**
	 * CountLoader matches the type against FilterListAdapter's constants, which hold the same
	 * values, 0 and 1. Any other type stores a count of 0 for every filter.
	 */
	public static final int COUNTRY_FILTER_LIST = 0;
	public static final int GENRE_FILTER_LIST = 1;

	private List<IFilter> sources;
	private LayoutInflater inflater;
	private CountLoader countLoader;

	private IPropertiesManagementService properties;
	private IRadioStationManagementService radiostationMS;
	private AssetManager assets;

	public ModernFilterListAdapter(Context context, LayoutInflater inflater,
			List<IFilter> sources, int type) {

		if (sources == null) {
			this.sources = new ArrayList<IFilter>();
		} else {
			this.sources = sources;
		}
		this.inflater = inflater;
		assets = context.getAssets();

		IFactoryService factory = FactoryService.getInstance(context);
		properties = factory.getPropertiesMS();
		radiostationMS = factory.getRadioStationMS();

		// The loader keeps this adapter so it can refresh the list once a count arrives.
		countLoader = new CountLoader(context, type, radiostationMS, properties,
				this);
	}

	@Override
	public int getCount() {
		return sources.size();
	}

	@Override
	public IFilter getItem(int position) {
		return sources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FilterViewHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.modern_filter_list_item, parent,
					false);
			TextView stationNameTextView = (TextView) row
					.findViewById(R.id.name);
			TypeFaceUtils.setNormalType(stationNameTextView, assets);
			TextView countTextView = (TextView) row.findViewById(R.id.count);
			TypeFaceUtils.setNormalType(countTextView, assets);
			holder = new FilterViewHolder(stationNameTextView, countTextView);
			row.setTag(holder);
		} else {
			holder = (FilterViewHolder) row.getTag();
		}

		IFilter filter = getItem(position);
		// set station name
		holder.getStationNameTextView().setText(filter.getName());
		// A null count means the count is not loaded yet. The loader tags the text view with this
		// filter, queues the request and clears the text. If a recycled view has since been
		// retagged for another filter, the count is still stored, but no refresh is posted for the
		// old filter.
		if (filter.getCount() != null) {
			// if count number is set -> set this number
			holder.getCountTextView().setText(filter.getCount() + "");
		} else {
			// if count number is not set -> start displaying it
			countLoader.displayCount(filter, holder.getCountTextView());
		}
		return row;
	}

	/**
	 * Takes the list as given, without the constructor's null check and without notifying the list
	 * view.
	 */
	public void setFilterSource(List<IFilter> filter) {
		this.sources = filter;
	}

	/**
	 * Останавливает поток подсчёта станций; вызывается, когда диалог закрывается.
	 */
	public void stopCountLoader() {
		countLoader.stopThread();
	}
}

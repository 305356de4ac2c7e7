package ru.symedor.radiocent.view.adapter;

import android.content.Context;
import android.graphics.Color;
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
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.FilterViewHolder;

public class FilterListAdapter extends BaseAdapter {

	public static final int COUNTRY_FILTER_LIST = 0;
	public static final int GENRE_FILTER_LIST = 1;

	private List<IFilter> sources;
	private int selectedPosition;
	private int selectedfilterId = 0;
	private LayoutInflater inflater;
	private CountLoader countLoader;

	/**
	 * Параметр указывающий на текущий тип списка фильтров (по стране или по
	 * жанру).
	 * */
	private int type;

	/**
	 * Класс взаимодействующий с текущим контекстом.
	 * */
	private Context context;

	/**
	 * Класс взаимодействующий с хранилищем списка радиостанций.
	 * */
	private IRadioStationManagementService radiostationMS;
	/**
	 * Класс управляющий настройками же службой воспроизведения радиостанций.
	 * */
	private IPropertiesManagementService properties;

	/**
	 * Конструктор класса FilterListAdapter.
	 * 
	 * @param context
	 *            Контекст.
	 * @param inflater
	 *            Класс управления шаблоном.
	 * @param sources
	 *            Список фильтров (страна или жанр).
	 * @param selectedFilterId
	 *            Текущий выбраный фильтр.
	 * @param type
	 *            Параметр указывающий на текущий тип списка фильтров (по стране
	 *            или по жанру).
	 */
	public FilterListAdapter(Context context, LayoutInflater inflater,
			List<IFilter> sources, int selectedFilterId, int type) {

		if (sources == null) {
			this.sources = new ArrayList<IFilter>();
		} else {
			this.sources = sources;
		}

		this.selectedfilterId = selectedFilterId;

		this.inflater = inflater;
		this.type = type;
		this.context = context;

		IFactoryService factory = FactoryService.getInstance(context);
		properties = factory.getPropertiesMS();
		radiostationMS = factory.getRadioStationMS();

		countLoader = new CountLoader(context, type, radiostationMS, properties, this);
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

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public int getSelection() {
		return this.selectedfilterId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FilterViewHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.filter_list_item, parent, false);
			TextView stationNameTextView = (TextView) row
					.findViewById(R.id.name);
			TextView countTextView = (TextView) row.findViewById(R.id.count);
			holder = new FilterViewHolder(stationNameTextView, countTextView);
			row.setTag(holder);
		} else {
			holder = (FilterViewHolder) row.getTag();
		}

		IFilter filter = getItem(position);
		// set station name
		holder.getStationNameTextView().setText(filter.getName());
		if (filter.getCount() != null) {
			// if count number is set -> set this number
			holder.getCountTextView().setText(filter.getCount() + "");
		} else {
			// if count number is not set -> start displaying it
			countLoader.displayCount(filter, holder.getCountTextView());
		}
		// Выделение текущего фильтра(по стране или по жанру).
		if (filter.getId().intValue() == this.selectedfilterId) {
			row.setBackgroundResource(R.color.elemSelectColor);
			holder.getStationNameTextView().setTextColor(Color.WHITE);
			selectedPosition = position;
			holder.getCountTextView().setTextColor(Color.WHITE);
		} else {
			row.setBackgroundResource(R.color.trans);
			holder.getStationNameTextView().setTextColor(Color.BLACK);
			holder.getCountTextView().setTextColor(Color.BLUE);
		}
		return row;
	}

	public void setFilterSource(List<IFilter> filter) {
		this.sources = filter;
	}

	public void setSelection(int filterId) {
		this.selectedfilterId = filterId;
	}

	/**
	 * Останавливает поток подсчёта станций; вызывается, когда экран закрывается.
	 */
	public void stopCountLoader() {
		countLoader.stopThread();
	}
}

/*
 * Shows a searchable list of radio stations under a header with a name search field and country
 * and genre filter labels. Each change to the text or to a filter picked in a dialog stores the
 * new value in propertiesMS, starts a new RadioStationCursorLoader with all three current filters,
 * and resets the counts of the other filter lists on a background thread. Each load is numbered by
 * stationLoads, and its callbacks run on the main thread and act only while that load is still the
 * latest, so a late earlier load cannot replace newer results. The finished cursor goes into an
 * adapter that is kept when the view is re-created.
 */
package ru.symedor.radiocent.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.service.RadioStationCursorLoader;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.view.adapter.ModernRadioStationCursorAdapter;
import ru.obnolio.utilcommons.StringUtils;

public class SearchFragment extends AbstractNetSourceFragment implements
		RadioStationCursorLoader.LoadRadioCursorListener, View.OnClickListener {
	/**
	 * Dialog tags: onClick shows the dialogs under these tags, and onResume finds them by the same
	 * tags to reattach listeners.
	 */
	private static final String GET_COUNTRY_DIALOG = "get_country_dialog";

	private static final String GET_GENRE_DIALOG = "get_genre_dialog";

	private TextView countryTV;

	private TextView genreTV;

	private EditText searchET;

	private ListView radioStationsList;

	private View waitingView;

	private ModernRadioStationCursorAdapter radioAdapter;

	/**
	 * The latest started load. It is set to null once its cursor has been applied, so onCreateView
	 * can tell a running load from none.
	 */
	private RadioStationCursorLoader radioLoader;

	/** The number of station loads started, the last of which is radioLoader's */
	private int stationLoads;

	/**
	 * Applies a chosen country, then reloads stations with the name, country and genre filters
	 * together.
	 */
	private AbstractFilterDialogFragment.SelectFilterListener selectCountryListener = new AbstractFilterDialogFragment.SelectFilterListener() {

		@Override
		public void onSelectFilter(IFilter filter) {
			// A negative id means no country restriction, so the label shows the "all countries"
			// text instead of a name.
			if (filter.getId() < 0) {
				countryTV.setText(getString(R.string.country_label_template,
						getString(R.string.all_countries)));
			} else {
				countryTV.setText(getString(R.string.country_label_template,
						filter.getName()));
			}
			// Stored before the loader is built, because the loader's arguments are read back from
			// propertiesMS.
			propertiesMS.setCurrentCountry(filter.getId());

			// The pre-increment gives this listener the new number, so older loads stop matching.
			// For example, with stationLoads at 2, a new load sets it to 3, and the load tagged 2
			// is then ignored when it ends.
			radioLoader = new RadioStationCursorLoader(propertiesMS
					.getCurrentNameFilter(), propertiesMS.getCurrentCountry(),
					propertiesMS.getCurrentGenre(), radioMS,
					loadListener(++stationLoads));
			radioLoader.start();
			// Only the genre counts are reset here; country counts stay as they are.
			new FilterCountEmpter(propertiesMS.getGenries()).start();
		}

	};

	private AbstractFilterDialogFragment.SelectFilterListener selectGenreListener = new AbstractFilterDialogFragment.SelectFilterListener() {

		@Override
		public void onSelectFilter(IFilter filter) {
			if (filter.getId() < 0) {
				genreTV.setText(getString(R.string.genre_label_template,
						getString(R.string.all_genres)));
			} else {
				genreTV.setText(getString(R.string.genre_label_template,
						filter.getName()));
			}
			propertiesMS.setCurrentGenre(filter.getId());

			radioLoader = new RadioStationCursorLoader(propertiesMS
					.getCurrentNameFilter(), propertiesMS.getCurrentCountry(),
					propertiesMS.getCurrentGenre(), radioMS, loadListener(++stationLoads));
			radioLoader.start();
			// The mirror of the country case: only the country counts are reset.
			new FilterCountEmpter(propertiesMS.getCountries()).start();
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every change to the text starts a new load, even one that only adds spaces that trim
			// then removes.
			propertiesMS.setCurrentNameFilter(s.toString().trim());
			radioLoader = new RadioStationCursorLoader(propertiesMS
					.getCurrentNameFilter(), propertiesMS.getCurrentCountry(),
					propertiesMS.getCurrentGenre(), radioMS, loadListener(++stationLoads));
			radioLoader.start();
			// A name change affects both filter lists, so the counts of both are reset.
			new FilterCountEmpter(propertiesMS.getCountries()).start();
			new FilterCountEmpter(propertiesMS.getGenries()).start();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The flag goes into the arguments so that it survives re-creation of the fragment;
	 * onCreateView reads it back.
	 */
	public static SearchFragment getInstance(boolean openSourceFragment) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putBoolean(OPEN_SOURCE_FRAGMENT, openSourceFragment);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void finishLoad(final Cursor result) {
		// A null cursor is ignored, which leaves the waiting view shown. A detached fragment has
		// no activity to post to.
		if (result != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The first cursor creates the adapter; later cursors are swapped into the
					// same adapter.
					if (radioAdapter == null) {
						radioAdapter = new ModernRadioStationCursorAdapter(
								getActivity(), result);
						radioStationsList.setAdapter(radioAdapter);
					} else {
						radioAdapter.setCursor(result);
						radioAdapter.notifyDataSetChanged();
					}
					waitingView.setVisibility(View.GONE);
					radioStationsList.setVisibility(View.VISIBLE);
					// Gives focus back to the search field while a name filter is set, after the
					// list is shown again.
					if (!StringUtils.isEmpty(propertiesMS
							.getCurrentNameFilter())) {
						searchET.requestFocus();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// The listener is set before each dialog is shown, so a selection reaches this fragment.
		switch (v.getId()) {
		case R.id.countryBlock: {
			CountriesFilterDialogFragment countryDialog = CountriesFilterDialogFragment.getInstance();
			countryDialog.setListener(selectCountryListener);
			countryDialog.show(getFragmentManager(), GET_COUNTRY_DIALOG);
			break;
		}
		case R.id.genreBlock: {
			GenresFilterDialogFragment genreDialog = GenresFilterDialogFragment.getInstance();
			genreDialog.setListener(selectGenreListener);
			genreDialog.show(getFragmentManager(), GET_GENRE_DIALOG);
			break;
		}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Defaults to true when the argument is missing.
		needOpenSourceFragment = getArguments().getBoolean(
				OPEN_SOURCE_FRAGMENT, true);
		View view = inflater.inflate(R.layout.modern_search_fragment,
				container, false);
		waitingView = view.findViewById(R.id.waiting);
		radioStationsList = (ListView) view.findViewById(R.id.radioList);

		// The list is passed only for layout params; attachToRoot is false because the layout is
		// added as a header below.
		View filterLayout = inflater.inflate(R.layout.modern_filter_layout,
				radioStationsList, false);
		searchET = (EditText) filterLayout.findViewById(R.id.searchText);
		// The text is set before the watcher is added, so restoring the stored filter does not
		// start a load.
		searchET.setText(propertiesMS.getCurrentNameFilter());
		searchET.addTextChangedListener(searchTextWatcher);

		filterLayout.findViewById(R.id.countryBlock).setOnClickListener(this);
		countryTV = (TextView) filterLayout.findViewById(R.id.countryLabel);
		TypeFaceUtils.setNormalType(countryTV, getActivity().getAssets());

		int countryId = propertiesMS.getCurrentCountry();
		// An id of -1 means all countries, and a stored id with no matching filter also falls back
		// to that label.
		if (countryId != -1) {
			IFilter country = filtersMS.getCountryById(countryId);
			if (country != null) {
				countryTV.setText(getString(R.string.country_label_template,
						country.getName()));
			} else {
				countryTV.setText(getString(R.string.country_label_template,
						getString(R.string.all_countries)));
			}
		} else {
			countryTV.setText(getString(R.string.country_label_template,
					getString(R.string.all_countries)));
		}

		filterLayout.findViewById(R.id.genreBlock).setOnClickListener(this);
		genreTV = (TextView) filterLayout.findViewById(R.id.genreLabel);
		TypeFaceUtils.setNormalType(genreTV, getActivity().getAssets());

		Integer genreId = propertiesMS.getCurrentGenre();
		// Any negative genre id shows "all genres", as does an id that filtersMS cannot resolve.
		if (genreId > -1) {
			IFilter genre = filtersMS.getGenreById(genreId);
			if (genre != null) {
				genreTV.setText(getString(R.string.genre_label_template,
						genre.getName()));
			} else {
				genreTV.setText(getString(R.string.genre_label_template,
						getString(R.string.all_genres)));
			}
		} else {
			genreTV.setText(getString(R.string.genre_label_template,
					getString(R.string.all_genres)));
		}

		// The header is not selectable, and it is added before setAdapter, which older list views
		// require.
		radioStationsList.addHeaderView(filterLayout, null, false);
		radioStationsList.setOnItemClickListener(stationClickListener);
		radioStationsList.setOnItemLongClickListener(stationLongClickListener);

		// An adapter from an earlier view is reused, so returning to the fragment shows the
		// stations without waiting.
		if (radioAdapter != null) {
			radioStationsList.setAdapter(radioAdapter);
			waitingView.setVisibility(View.GONE);
			radioStationsList.setVisibility(View.VISIBLE);
		}

		// A running load gets a listener with the current number and no increment, so it still
		// counts as the latest. A new load starts only when there is neither a running load nor an
		// adapter.
		if (radioLoader != null) {
			radioLoader.setListener(loadListener(stationLoads));
		} else if (radioAdapter == null) {
			radioLoader = new RadioStationCursorLoader(
					propertiesMS.getCurrentNameFilter(),
					propertiesMS.getCurrentCountry(),
					propertiesMS.getCurrentGenre(), radioMS, loadListener(++stationLoads));
			radioLoader.start();
		}
		return view;
	}
	
	/**
	 * A dialog re-created by the fragment manager does not pass through onClick, so it gets its
	 * listener here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Fragment countriesFragment = getFragmentManager().findFragmentByTag(GET_COUNTRY_DIALOG);
		if (countriesFragment != null && countriesFragment instanceof  AbstractFilterDialogFragment) {
			AbstractFilterDialogFragment countriesDialog = (AbstractFilterDialogFragment)countriesFragment;
			countriesDialog.setListener(selectCountryListener);
		}
		Fragment genresFragment = getFragmentManager().findFragmentByTag(GET_GENRE_DIALOG);
		if (genresFragment != null && genresFragment instanceof  AbstractFilterDialogFragment) {
			AbstractFilterDialogFragment genresDialog = (AbstractFilterDialogFragment)genresFragment;
			genresDialog.setListener(selectGenreListener);
		}
	}

	/**
	 * Loader progress is forwarded without the latest-load check that startLoad and finishLoad
	 * use.
	 */
	@Override
	public void processLoad() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					radioStationsList.setVisibility(View.GONE);
					waitingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Redraws the rows from the adapter's current cursor on the UI thread.
	 */
	@Override
	public void refreshList() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					radioAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void startLoad() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					radioStationsList.setVisibility(View.GONE);
					waitingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * A listener for the station load of this number. Loads started one after another may end in any order, so a
	 * load shows nothing once a later one was started.
	 */
	private RadioStationCursorLoader.LoadRadioCursorListener loadListener(final int load) {
		// The latest-load check and the clearing of radioLoader run on the main thread, the same
		// thread where the watcher and dialog listeners increment stationLoads.
		final Handler handler = new Handler(Looper.getMainLooper());
		return new RadioStationCursorLoader.LoadRadioCursorListener() {
			@Override
			public void startLoad() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (load == stationLoads) {
							SearchFragment.this.startLoad();
						}
					}
				});
			}

			@Override
			public void processLoad() {
				SearchFragment.this.processLoad();
			}

			@Override
			public void finishLoad(final Cursor cursor) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (load == stationLoads) {
							// Cleared so that onCreateView does not attach a listener to a
							// finished load.
							radioLoader = null;
							SearchFragment.this.finishLoad(cursor);
						}
					}
				});
			}
		};
	}

	/**
	 * Sets each given filter's count to null on a new thread.
	 */
	private class FilterCountEmpter implements Runnable {
		private List<IFilter> filters;

		public FilterCountEmpter(List<IFilter> filters) {
			this.filters = filters;
		}

		@Override
		public void run() {
			for (IFilter filter : filters) {
				filter.setCount(null);
			}
		}

		public void start() {
			Thread thread = new Thread(this);
			thread.start();
		}
	}

}

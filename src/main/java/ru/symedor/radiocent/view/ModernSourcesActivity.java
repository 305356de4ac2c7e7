/*
 * Shows station lists under four action-bar tabs (search, favorites, history, downloads), swapping
 * one fragment at a time into sourceFrame. A broadcast receiver listens for player events: it
 * stores the playing source, adds radio stations to history, refreshes the visible list and shows
 * toasts for known error codes. Bookmark toggles go through BookmarkHandler, which reports back
 * through bookmarkIsChanged so the search or favorites list redraws. The selected tab index is
 * saved in the instance state and restored in onCreate.
 */
package ru.symedor.radiocent.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.Player;
import ru.symedor.radiocent.impl.service.BookmarkHandler;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.fragment.AbstractModernSourceFragment;
import ru.symedor.radiocent.view.fragment.DownloadFragment;
import ru.symedor.radiocent.view.fragment.FavoriteFragment;
import ru.symedor.radiocent.view.fragment.HistoryFragment;
import ru.symedor.radiocent.view.fragment.SearchFragment;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Активность, отображающая список станций радио
 * 
 */
public class ModernSourcesActivity extends ActionBarActivity implements
		View.OnClickListener, BookmarkHandler.BookmarkChangeListener {

	/**
	 * Bundle key under which onSaveInstanceState stores currentTab.
	 */
	private static final String PARAM_CURRENT_TAB_INDEX = "current_tab_index";

	private ToggleButton searchButton;
	private ToggleButton favoriteButton;
	private ToggleButton historyButton;
	private ToggleButton downloadButton;

	/**
	 * Tab ids passed to showFragment, kept in currentTab and saved across recreation.
	 */
	private static final int SEARCH_FRAGMENT = 1;
	private static final int FAVORITE_FRAGMENT = 2;
	private static final int HISTORY_FRAGMENT = 3;
	private static final int DOWNLOAD_FRAGMENT = 4;

	/**
	 * Starts on the search tab; onCreate may replace it from saved state before the first
	 * showFragment call.
	 */
	private int currentTab = SEARCH_FRAGMENT;

	private IPropertiesManagementService propertiesMS;

	private IRadioStationManagementService radioMS;

	/**
	 * Телефон получил сообщение от плейера
	 */
	private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getStringExtra("action");
				if (StringUtils.isEmpty(action)) {
					return;
				}
				try {
					if (action.equals("play")) {
						IPlayable currentSource = intent
								.getParcelableExtra("source_param");
						// A play event with a source stores it as the current source, adds it to
						// history only when it is an IRadioStation, and refreshes the list so the
						// playing item is shown.
						if (currentSource != null) {
							propertiesMS.setCurrentSource(currentSource);
							if (currentSource instanceof IRadioStation) {
								radioMS.addHistory((IRadioStation) currentSource);
							}
							refreshCurrentFragment();
						}
					} else if (action.equals("stop")) {
						refreshCurrentFragment();
					} else if (action.equals("error")) {
						// A missing error_code yields -1, which falls to default, so no toast is
						// shown.
						int errorCode = intent.getIntExtra("error_code", -1);
						Toast toast = null;
						// Codes 9, 15, 10 and 11 each map to their own message string; any other
						// code shows nothing.
						switch (errorCode) {
						case Player.ERROR_NETWORK:
							toast = Toast.makeText(getBaseContext(),
									getString(R.string.network_error),
									Toast.LENGTH_SHORT);
							break;
						case Player.ERROR_RECORD:
							toast = Toast.makeText(getBaseContext(),
									getString(R.string.error_save_song),
									Toast.LENGTH_SHORT);
							break;
						case Player.ERROR_RECORD_IS_IMPOSIBLE:
							toast = Toast.makeText(getBaseContext(),
									getString(R.string.record_is_imposible),
									Toast.LENGTH_SHORT);
							break;
						case Player.ERROR_NEED_PLAY_RADIO:
							toast = Toast.makeText(getBaseContext(),
									getString(R.string.need_start_radio),
									Toast.LENGTH_SHORT);
							break;
						default:
							toast = null;
						}
						if (toast != null) {
							toast.show();
						}
					}
				} catch (NullPointerException e) {
				}
			}
		}
	};

	@Override
	public void bookmarkIsChanged() {
		Fragment currentFragment = getSupportFragmentManager().getFragments()
				.get(0);
		if (currentFragment != null
				&& (currentFragment instanceof SearchFragment || currentFragment instanceof FavoriteFragment)) {
			final AbstractModernSourceFragment sf = (AbstractModernSourceFragment) currentFragment;
			// The refresh is posted with runOnUiThread so it runs on the UI thread whichever
			// thread calls this listener.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sf.refreshList();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// A ToggleButton flips its checked state before onClick is called. Checked now means an
		// inactive tab was tapped, so its fragment is shown. Unchecked means the active tab was
		// tapped again, so it is re-checked and one tab always stays selected.
		switch (v.getId()) {
		case R.id.searchActionBarBtn:
			if (searchButton.isChecked()) {
				deactivateToggleButtons();
				showFragment(SEARCH_FRAGMENT);
			} else {
				searchButton.setChecked(true);
			}
			break;
		case R.id.favoriteActionBarBtn:
			if (favoriteButton.isChecked()) {
				deactivateToggleButtons();
				showFragment(FAVORITE_FRAGMENT);
			} else {
				favoriteButton.setChecked(true);
			}
			break;
		case R.id.historyActionBarBtn:
			if (historyButton.isChecked()) {
				deactivateToggleButtons();
				showFragment(HISTORY_FRAGMENT);
			} else {
				historyButton.setChecked(true);
			}
			break;
		case R.id.downloadActionBarBtn:
			if (downloadButton.isChecked()) {
				deactivateToggleButtons();
				showFragment(DOWNLOAD_FRAGMENT);
			} else {
				downloadButton.setChecked(true);
			}
			break;
		}
	}
	
	public void onFavoriteClick(View v) {
		// The clicked view's tag holds the station.
		IRadioStation rs = (IRadioStation) v.getTag();
		if (rs != null) {
			ImageView favoriteImage = (ImageView)v.findViewById(R.id.addBookmarkBtn);
			// The icon is flipped at once from the current bookmark state: a station already
			// bookmarked gets the inactive icon because the handler is about to remove it, and the
			// reverse for one not yet bookmarked.
			if (propertiesMS.getBookmarks().contains(rs)) {
				favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station);
			} else {
				favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station_active);
			}
			// The handler applies the change, and this activity is passed in as its change
			// listener.
			new BookmarkHandler(rs, propertiesMS, radioMS,
					getApplicationContext(), this).start();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home (up) arrow enabled in onCreate acts like Back; the call still falls through to
		// super.
		case android.R.id.home:
			this.onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deactivateToggleButtons() {
		searchButton.setChecked(false);
		favoriteButton.setChecked(false);
		historyButton.setChecked(false);
		downloadButton.setChecked(false);
	}

	private void init() {
		IFactoryService fs = FactoryService
				.getInstance(getApplicationContext());
		propertiesMS = fs.getPropertiesMS();
		radioMS = fs.getRadioStationMS();
	}

	/**
	 * Refreshes only the tab's fragment in sourceFrame, and only if it is an
	 * AbstractModernSourceFragment; a null or empty list does nothing.
	 */
	private void refreshCurrentFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.sourceFrame);
			if (currentFragment instanceof AbstractModernSourceFragment) {
				((AbstractModernSourceFragment) currentFragment).refreshList();
			}
		}
	}

	/**
	 * Unchecks all tabs, checks the one matching the id, replaces the content of sourceFrame and
	 * records the id for onSaveInstanceState. An id matching no case, such as the 0 fallback used
	 * when restoring, replaces nothing and leaves every tab unchecked.
	 */
	private void showFragment(int fragment) {
		deactivateToggleButtons();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (fragment) {
		case SEARCH_FRAGMENT:
			searchButton.setChecked(true);
			SearchFragment searchFragment = SearchFragment
					.getInstance(true);
			ft.replace(R.id.sourceFrame, searchFragment);
			break;
		case FAVORITE_FRAGMENT:
			favoriteButton.setChecked(true);
			FavoriteFragment favoriteFragment = FavoriteFragment
					.getInstance(true);
			ft.replace(R.id.sourceFrame, favoriteFragment);
			break;
		case HISTORY_FRAGMENT:
			historyButton.setChecked(true);
			HistoryFragment historyFragment = HistoryFragment
					.getInstance(true);
			ft.replace(R.id.sourceFrame, historyFragment);
			break;
		case DOWNLOAD_FRAGMENT:
			downloadButton.setChecked(true);
			DownloadFragment downloadFragment = DownloadFragment
					.getInstance(true);
			ft.replace(R.id.sourceFrame, downloadFragment);
			break;
		}
		ft.commit();
		this.currentTab = fragment;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate
	 * (android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//действия в боковом меню ActionBar
		ActionBar actionBar = getSupportActionBar();
		// The up arrow is handled in onOptionsItemSelected as Back.
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_bg));

		// кастомное отображение кнопок в actionbar
		View customActionBarView = getLayoutInflater().inflate(
				R.layout.sources_action_bar_custom_view, null);

		// The tab buttons live in the inflated custom action-bar view, not in the content layout,
		// so they are looked up there.
		searchButton = (ToggleButton) customActionBarView
				.findViewById(R.id.searchActionBarBtn);
		searchButton.setOnClickListener(this);
		favoriteButton = (ToggleButton) customActionBarView
				.findViewById(R.id.favoriteActionBarBtn);
		favoriteButton.setOnClickListener(this);
		historyButton = (ToggleButton) customActionBarView
				.findViewById(R.id.historyActionBarBtn);
		historyButton.setOnClickListener(this);
		downloadButton = (ToggleButton) customActionBarView
				.findViewById(R.id.downloadActionBarBtn);
		downloadButton.setOnClickListener(this);

		actionBar.setCustomView(customActionBarView);

		// The services must be ready before showFragment and before the receiver is registered,
		// since both lead to code that uses propertiesMS and radioMS.
		init();
		setContentView(R.layout.modern_sources_layout);
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt(
					PARAM_CURRENT_TAB_INDEX, 0);
		}
		showFragment(currentTab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Player events arrive as broadcasts with this action string.
		IntentFilter playerBroadCastFilter = new IntentFilter(
				"ru.symedor.radiocent.MainActivity");
		registerReceiver(playerBroadcast, playerBroadCastFilter);
	}

	@Override
	protected void onPause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is ignored.
		try {
			unregisterReceiver(playerBroadcast);
		} catch (IllegalArgumentException ex) {

		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the active tab so onCreate can show the same fragment after recreation.
		outState.putInt(PARAM_CURRENT_TAB_INDEX, currentTab);
		super.onSaveInstanceState(outState);
	}

}

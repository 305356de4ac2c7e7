/*
 * Main screen of the radio player. It builds a drawer layout with three tabs (radio, bookmarks and
 * recorded songs), a filter panel for country, genre and name, and play and record controls, and
 * it keeps them in step with a bound PlayerService. Commands reach the player by broadcast or by
 * starting the service with an "action" extra. The player's state comes back through the
 * playerBroadcast receiver and the PlayerBinder it binds to. Filter, alarm, sleep and UI flags
 * live in the shared properties service that init obtains, so init must run before createView or
 * anything else that touches the services.
 */
package ru.symedor.radiocent.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.billing.utils.Purchase;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.Device;
import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.impl.domain.RadioStation;
import ru.symedor.radiocent.impl.domain.Song;
import ru.symedor.radiocent.impl.player.Player;
import ru.symedor.radiocent.impl.player.PlayerMode;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.player.PlayerService.PlayerBinder;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.service.SynchronizeFavoritesUtils;
import ru.symedor.radiocent.impl.service.SynchronizeService;
import ru.symedor.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import ru.symedor.radiocent.impl.utils.BannerHelper;
import ru.symedor.radiocent.impl.utils.BannerLoader;
import ru.symedor.radiocent.impl.utils.LogUtil;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.symedor.radiocent.view.adapter.FilterListAdapter;
import ru.symedor.radiocent.view.adapter.HistoryAdapter;
import ru.symedor.radiocent.view.adapter.NavigationAdapter;
import ru.symedor.radiocent.view.adapter.PagerAdapter;
import ru.symedor.radiocent.view.adapter.SelectBitrateListAdapter;
import ru.symedor.radiocent.view.fragment.EqualizerDialogFragment;
import ru.symedor.radiocent.view.fragment.RemoveAdsFragment;
import ru.symedor.radiocent.view.listener.FilterItemClickListerer;
import ru.symedor.radiocent.view.tab.TabChangeListener;
import ru.symedor.radiocent.view.tab.TabFactory;
import ru.symedor.radiocent.view.tab.TabIdentity;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.viewcommons.listeners.LockOrientationListener;
import ru.obnolio.viewcommons.listeners.StartActivityListener;
import ru.obnolio.viewcommons.utils.DisplayUtils;
import ru.obnolio.viewcommons.views.MyNumberPicker;
import ru.obnolio.viewcommons.views.wheel.WheelView;
import ru.obnolio.viewcommons.views.wheel.adapter.NumericWheelAdapter;

/**
 * One instance serves as the click listener for several views, told apart by the Integer tag each
 * one carries. It is also the checked-change listener for the record and alarm toggles, the
 * pager's page listener, the bitrate dialog's item listener and the player seek bar's listener.
 */
public class MainActivity extends ActionBarActivity implements OnCheckedChangeListener, OnClickListener, OnPageChangeListener,
		DialogInterface.OnClickListener, LockOrientationListener, StartActivityListener, OnSeekBarChangeListener {

	/**
	 * Base address opened by goToSite; ADD_STATION_URL extends it with a path for addOwnStation.
	 */
	private static final String SITE_URL = "http://www.station-portal.example";

	public static final String ADD_STATION_URL = SITE_URL + "/stations/add";

	/**
	 * List identifiers used outside this class; they are a separate numbering from the dialog ids
	 * below.
	 */
	public static final int SONG_LIST_ID = 1;

	public static final int BOOKMARKS_LIST_ID = 2;

	public static final int RADIO_LIST_ID = 3;

	/**
	 * Dialog ids from here on are passed to showDialog and routed by onCreateDialog and
	 * onPrepareDialog; the public ones let other classes open these dialogs on this activity.
	 */
	public static final int CHANGE_SONG_NAME = 3;

	public static final int SELECT_BITRATE_DIALOG = 4;

	private static final String RADIO_LOG_NM = "RadioLog";
	
	private static final String SOURCE_LABEL_PARAM = "source_label";
	
	/**
	 * View id given to the rename EditText so onPrepareDialog can find it again in the reused
	 * dialog and fill in the current song name.
	 */
	private static final int CHANGE_NAME_SONG_EDIT_TEXT = 5;

	/**
	 * Private dialog ids; each must stay distinct from every other id handled in onCreateDialog,
	 * because a shared value would reuse the wrong managed dialog.
	 */
	private static final int HISTORY_DIALOG = 0;

	private static final int INTERNET_IS_NOT_AVAILABLE_DIALOG = 2;

	private static final int SLEEP_DIALOG = 9;
	
	public static final int ALARM_DIALOG = 10;
	
	public static final int CONFIRM_DELETE_ALL_SONGS_DIALOG = 14;

	private static final int CONFIRM_UPDATE_DIALOG = 11;
	
	private static final int CONFIRM_EXIT_DIALOG = 12;
	
	private static final int NEED_UPDATE_STATIONS_DIALOG = 13;

	private LinearLayout filter;

	private ListView genresList;

	private ListView countriesList;

	private TextView allGenresBtn;

	private TextView allCountriesBtn;

	private PagerAdapter pagerAdapter;

	private TabHost tabs;

	private ViewPager pager;

	private IFactoryService factory;

	private IPropertiesManagementService propertiesMS;

	private ISongManagementService songMS;

	private IFiltersManagementService filtersMS;

	private INetworkManagementService networkMS;

	private IRadioStationManagementService radioStationMS;

	private Chronometer timer;

	private ToggleButton playBtn;

	private TextView titleSource;

	private ToggleButton recBtn;

	private SeekBar progressCurrentResource;

	private MyNumberPicker hourPicker;

	private MyNumberPicker minutePicker;

	private MyNumberPicker hourSleepPicker;

	private MyNumberPicker minuteSleepPicker;

	private HistoryAdapter historyAdapter;

	private ProgressDialog progressDialog;

	private EditText searchByNameEditText;

	private ImageView removeSearchTextBtn;

	private FilterListAdapter genresAdapter;

	private FilterListAdapter countriesAdapter;

	/**
	 * One listener instance is shared by the genre and country lists; it forwards each choice as a
	 * Message to filterClickHandler.
	 */
	private FilterItemClickListerer filterItemClickListener;

	private SelectBitrateListAdapter bitratesAdapter;
	
	private ToggleButton alarmOnOffBtn;
	
	/**
	 * Set by changeSongName just before the rename dialog opens; the dialog's OK button and
	 * onPrepareDialog both read it.
	 */
	private ISong songForChangeName;

	/**
	 * Alarm indicator in the action bar, captured in onCreateOptionsMenu; it stays null until the
	 * menu has been built.
	 */
	private MenuItem alarmItem;
	
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mainLayout;

	private ActionBar actionBar;

	private ListView navigationListView;

	/**
	 * Copied from the launch intent in onCreate and consumed by postInit, which starts the alarm
	 * station and then clears the flag.
	 */
	private boolean isAlarm = false;

	/**
	 * Runs the database change and the sync request on a separate BookmarkHandler thread, so the
	 * UI thread never waits on them.
	 */
	@SuppressWarnings("unused")
	public void addRemoveBookmark(IRadioStation rs) {
		new BookmarkHandler(rs).start();
	}

	/**
	 * Layout click handler; the row's station is carried in the view tag, and views without a tag
	 * are ignored.
	 */
	public void bookmarkClick(View view) {
		IRadioStation rs = (IRadioStation) view.getTag();
		if (rs != null) {
			addRemoveBookmark(rs);
		}
	}

	/**
	 * Stores the song before showDialog, because onPrepareDialog reads songForChangeName to fill
	 * the edit field.
	 */
	public void changeSongName(ISong song) {
		songForChangeName = song;
		showDialog(CHANGE_SONG_NAME);
	}

	public Activity getAct() {
		return this;
	}

	public void goToSite(View view) {
		Intent addStationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL));
		startActivity(addStationIntent);
	}

	/**
	 * The sensor variants fix the current orientation class but still allow a 180-degree flip. For
	 * example, a phone held in landscape stays in landscape, on either side.
	 */
	public void lockOrientation() {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		setRequestedOrientation(orientation);
	}

	@Override
	public void onBackPressed() {
		if (filter != null && filter.isShown()) {
			showFilterPanel(false);
		} else if (mainLayout != null && navigationListView != null && mainLayout.isDrawerOpen(navigationListView)) {
			mainLayout.closeDrawer(navigationListView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Integer tag;
		if (buttonView.getTag() != null) {
			tag = (Integer) buttonView.getTag();
		} else {
			tag = buttonView.getId();
		}
		switch (tag) {
		// Record toggle. Turning it on is refused, and the toggle is reset, when recording is
		// locked or the external storage has less free space than the configured minimum.
		case 0:
			if (isChecked) {
				if (propertiesMS.recordIsLocked()) {
					Toast.makeText(this, R.string.record_is_locked, Toast.LENGTH_LONG).show();
					buttonView.setChecked(false);
				} else {
					Long space = Environment.getExternalStorageDirectory().getFreeSpace();
					if (space < propertiesMS.getMinFreeSpace()) {
						Toast.makeText(this, R.string.alert_not_free_space, Toast.LENGTH_LONG).show();
						buttonView.setChecked(false);
					} else {
						// A large repeat count keeps the blinking animation running for the whole
						// recording; setting the count to 0 on stop plays it once more and then
						// ends it.
						recButtonOnAnimation.setRepeatCount(12000);
						recBtn.startAnimation(recButtonOnAnimation);
						// The player mode changes only if a binder is connected; the recording
						// flag in properties is stored either way, so a later connection can
						// restore the state.
						if (playerBinder != null && !playerBinder.getPlayerMode().equals(PlayerMode.PLAY_AND_REC)) {
							playerBinder.setMode(PlayerMode.PLAY_AND_REC);
						}
						propertiesMS.setPlayerRec(true);
					}
				}
			} else {
				recButtonOnAnimation.setRepeatCount(0);
				recBtn.startAnimation(recButtonOnAnimation);
				if (playerBinder != null) {
					playerBinder.setMode(PlayerMode.PLAY);
				}
				propertiesMS.setPlayerRec(false);
			}
			break;
		// Tag 1 toggles the filter panel in line with the checked state.
		case 1:
			if (isChecked) {
				showFilterPanel(true);
			} else {
				showFilterPanel(false);
			}
			break;
		// Only the stored flag changes here; the alarm is scheduled or cancelled when the alarm
		// dialog is dismissed, in onPrepareDialog's dismiss listener.
		case R.id.alarm_on_off:
				propertiesMS.setAlarmOn(isChecked);
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		ListView list = alertDialog.getListView();
		ListAdapter listAdapter = list.getAdapter();
		if (listAdapter instanceof SelectBitrateListAdapter) {
			SelectBitrateListAdapter adapter = (SelectBitrateListAdapter) listAdapter;
			Integer select = adapter.getSelectedPosition();
			// When nothing is selected, the first bitrate entry is used.
			if (select == null) {
				select = 0;
			}
			Map<String, String> url = StationUrlHolder.getNextUrl(select);
			IPlayable source = propertiesMS.getCurrentSource();
			// Only radio stations have alternative bitrates. A song or an empty source returns
			// here without dismissing, and the dialog stays open.
			if (source == null || !(source instanceof IRadioStation)) {
				return;
			}
			IRadioStation station = (IRadioStation) source;
			station.setUrl(url.get("url"));
			playSource(station);
		}
		dialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		int tag = (Integer) view.getTag();
		switch (tag) {
		case 0:
			if (genresList.getVisibility() == View.VISIBLE) {
				genresList.setVisibility(View.INVISIBLE);
			} else {
				genresList.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			if (countriesList.getVisibility() == View.VISIBLE) {
				countriesList.setVisibility(View.INVISIBLE);
			} else {
				countriesList.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			searchByName();
			break;
		case 3:
			actionForClickPlay();
			break;
		case 7:
			// History is loaded on a background thread while the dialog opens at once; DataLoader
			// then refreshes historyAdapter when the rows arrive.
			new DataLoader(LoadType.HISTORIES).start();
			showDialog(HISTORY_DIALOG);
			break;
		case 10:
			showDialog(CONFIRM_EXIT_DIALOG);
			break;
		case 11:
			playRandomStation();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle must see configuration changes to redraw its action-bar indicator.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		printDebug("create");
		isAlarm = getIntent().getBooleanExtra(AlarmActivity.ALARM_PARAM, false);
		init();
		inflater = getLayoutInflater();
		postInit();
		createView();
		setContentView(mainLayout);
		// An update started by an earlier instance is still running. This instance makes its own
		// progress dialog and points the network service at its own handler, so progress and
		// completion messages reach the visible screen.
		if (networkMS.isUpdating()) {
			// a new instance has no dialog yet; the running update reports to this one's handler
			createUpdateProgressDialog();
			networkMS.setUpdateStationHandler(networkMSHandler);
			updateProgressDialog.show();
		}
		// On the first launch, SynchronizeService is asked to start synchronizing.
		if (propertiesMS.isFirstLoad()) {
			Intent synchronizeIntent = new Intent(getApplicationContext(), SynchronizeService.class); 
			synchronizeIntent.putExtra("action", "start_synchronize");
			startService(synchronizeIntent);
		}
		// Empty filter lists are filled on a background thread. DataLoader then copies them into
		// the shared lists on the UI thread.
		if (propertiesMS.getCountries().isEmpty() || propertiesMS.getGenries().isEmpty()) {
			new DataLoader(LoadType.COUNTRY_AND_GENRES).start();
		}
		// Marks the first launch as done, so the synchronize request above is sent only once.
		propertiesMS.setSecondLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		alarmItem = menu.findItem(R.id.alarm_menu_item);
		if (propertiesMS.isAlarmOn()) {
			setAlarm(propertiesMS.getAlarmHour(), propertiesMS.getAlarmMinute(), false);
			alarmItem.setVisible(true);
		}
		MenuItem newDesignItem = menu.findItem(R.id.newDesignItem);
		if (!propertiesMS.haveSkyBlueDesign()) {
			newDesignItem.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// registered once, in postInit
		try {
			unregisterReceiver((BroadcastReceiver) propertiesMS);
		} catch (IllegalArgumentException e) {
		}
		countriesAdapter.stopCountLoader();
		genresAdapter.stopCountLoader();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mainLayout != null && navigationListView != null) {
                    if (mainLayout.isDrawerOpen(navigationListView)) {
                        mainLayout.closeDrawer(navigationListView);
                    } else {
                        mainLayout.openDrawer(navigationListView);
                    }
                }
	    		break;
			case R.id.alarm_menu_item:
				// Turning the alarm off goes through the dialog's toggle when that toggle exists,
				// so its checked state and the stored flag stay the same. setAlarm with nulls then
				// cancels the alarm and hides the menu item.
				if (alarmOnOffBtn == null) {
					propertiesMS.setAlarmOn(false);
				} else {
					alarmOnOffBtn.setChecked(false);
				}
				setAlarm(null, null, true);
				break;
            case R.id.newDesignItem: case R.id.new_design:
            	showSkyBlueDesign();
	    		break;
			case R.id.filters_menu_item:
				if (filter.isShown()) {
					showFilterPanel(false);
				} else {
					showFilterPanel(true);
				}
				break;
	        case R.id.update_radio_list:
	            showDialog(CONFIRM_UPDATE_DIALOG);
	            break;
	        case R.id.add_station:
	            addOwnStation();
	            break;
	        case R.id.settings:
	            showSettings();
	            break;
	        case R.id.about:
                AboutDialogFragment aboutDialog = AboutDialogFragment.getInstance();
                aboutDialog.show(getSupportFragmentManager(), "about_dialog");
	            break;
	        case R.id.exit:
	            close();
	            break;
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int index) {
		tabs.setCurrentTab(index);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			Intent intent = new Intent("ru.symedor.radiocent.PlayerService");
			intent.putExtra("action", "seekbar_change");
			intent.putExtra("load_percen", progress);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		if (savedState != null) {
			String sourceText = savedState.getString(SOURCE_LABEL_PARAM);
			if (sourceText != null && titleSource != null && StringUtils.isEmpty(titleSource.getText().toString())) {
				titleSource.setText(sourceText);
			}
		}
	}

	@Override
	public void onResume() {
		printDebug("resume");
		if (propertiesMS != null) {
			if (propertiesMS.syncAccountIsChange()) {
				SynchronizeFavoritesUtils.synchronizeBookmarks(getApplicationContext());
				propertiesMS.setChangeSyncAccount(false);
			}
			if (propertiesMS.isOrientationLockChange()) {
				if (propertiesMS.isOrientationLock()) {
					lockOrientation();
				} else {
					unlockOrientation();
				}
				propertiesMS.setChangeOrientationLock(false);
			}
			// Reloading bookmarks needs a sync account. Without one, the user is sent to settings,
			// and the flag is cleared either way.
			if (propertiesMS.isNeedReloadBookmarks()) {
				if (StringUtils.isEmpty(propertiesMS.getSyncAccount())) {
					Toast.makeText(getApplicationContext(), R.string.not_sync_account_error, Toast.LENGTH_SHORT).show();
					showSettings();
				} else {
					SynchronizeFavoritesUtils.downloadBookmarks(getApplicationContext());
				}
				propertiesMS.setNeedReloadBookmarks(false);
			}
			// The player service is told to re-read its proxy settings by broadcast.
			if (propertiesMS.proxyIsChanged()) {
				Intent playerBroadcastIntent = new Intent("ru.symedor.radiocent.PlayerService");
				playerBroadcastIntent.putExtra("action", "refresh_proxy");
				sendBroadcast(playerBroadcastIntent);
				propertiesMS.setProxyChanged(false);
			}
		}
		// The broadcast receiver is registered and the service bound on every resume; onPause
		// undoes both.
		connectToPlayerService();
		connectToSynchronizeService();
		if (timer != null) {
			updateUIFromPlayer();
		}
		// An alarm launch into an existing instance arrives here. The extra is removed afterwards,
		// so a later resume does not start the alarm station again.
		if (getIntent().getBooleanExtra(AlarmActivity.ALARM_PARAM, false)) {
			String id = propertiesMS.getAlarmSource();
			if (id != null) {
				IPlayable source = radioStationMS.getRadioStationById(id);
				PlayerUtils.playSource(source, this);
			}
			// After 20 seconds checkAlarm checks whether playback actually started and plays the
			// alarm song if the player is stopped.
			sleepHandler.postDelayed(checkAlarm, 20000L);
			getIntent().removeExtra(AlarmActivity.ALARM_PARAM);
		}
		// The rate prompt appears once seven days have passed since the stored rate date. DAY
		// times 7 is 604,800,000 ms.
		if (!propertiesMS.shownRate() && propertiesMS.getRateDate().getTime() + DAY * 7L < System.currentTimeMillis()) {
	        Intent rateIntent = new Intent(getApplicationContext(), RateDialog.class);
	        startActivity(rateIntent);
		}
		if (!propertiesMS.showedBuyRemoveAds()) {
			showRemoveAds();
		}
		
		mDrawerToggle.syncState();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SOURCE_LABEL_PARAM, titleSource.getText().toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Created on the UI thread and handed to BannerLoader so the loaded image can be posted back
	 * to the UI thread.
	 */
	private Handler bannerViewHandler = new Handler();
	/**
	 * Local Song files may play without a network; any other source is refused with a toast when
	 * the internet is unavailable.
	 */
	public void playSource(IPlayable source) {
		if (!networkMS.internetIsAvailable() && (!(source instanceof Song))) {
			Toast.makeText(getApplicationContext(), R.string.intenet_not_available, Toast.LENGTH_LONG).show();
		} else {
			PlayerUtils.playSource(source, this);
		}
	}

	/**
	 * Refresh redraws the existing rows; reload queries the data again under the current filters.
	 */
	public void refreshRadioList() {
		if (pagerAdapter != null) {
			pagerAdapter.refreshRadioList();
		}
	}

	public void reloadRadioList() {
		if (pagerAdapter != null) {
			pagerAdapter.reloadRadioListData();
		}
	}

	/**
	 * Clears the country, genre and name filters, along with their held copies, and reloads the
	 * radio list, so every station shows again.
	 */
	public void showAllStations(View view) {
		propertiesMS.setCurrentCountry(-1);
		propertiesMS.setHolderCurrentCountryId(-1);
		countriesList.setSelection(0);
		countriesAdapter.setSelection(0);
		countriesList.setVisibility(View.VISIBLE);
		countriesAdapter.notifyDataSetChanged();
		allCountriesBtn.setText(getString(R.string.all_countries));
		propertiesMS.setCurrentGenre(-1);
		propertiesMS.setHolderCurrentGenreId(-1);
		genresList.setSelection(0);
		genresAdapter.setSelection(0);
		genresList.setVisibility(View.VISIBLE);
		genresAdapter.notifyDataSetChanged();
		allGenresBtn.setText(getString(R.string.all_genres));
		propertiesMS.setCurrentNameFilter("");
		searchByNameEditText.setText("");
		pagerAdapter.reloadRadioListData();
	}

	@Override
	public void startAct(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void startActForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Sends "stop" to the service; stopPlayerService sends "stop_service", which close uses when
	 * the app exits.
	 */
	public void stopPlayer() {
		Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
		serviceIntent.putExtra("action", "stop");
		startService(serviceIntent);
	}

	public void stopPlayerService() {
		Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
		serviceIntent.putExtra("action", "stop_service");
		startService(serviceIntent);
	}

	@Override
	public void unlockOrientation() {
		if (!propertiesMS.isOrientationLock()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	public void waitingClick(View view) {

	}

	/**
	 * Adds or removes one bookmark off the UI thread, then posts the toast and list refreshes back
	 * to it.
	 */
	protected class BookmarkHandler extends Thread {
		
		private IRadioStation rs;
		
		BookmarkHandler(IRadioStation rs) {
			this.rs = rs;
		}
		
		@Override
		public void run() {
			final Boolean result = deleteOrMakeBookmark(rs);
			onPostExecute(result);
		}

		/**
		 * addOrRemoveBookmark returns true when the station was added. The in-memory bookmark list
		 * is changed in the same direction, and SynchronizeService gets the station as a
		 * Parcelable together with the matching action.
		 */
		private boolean deleteOrMakeBookmark(IRadioStation rs) {
			boolean added = radioStationMS.addOrRemoveBookmark(rs);
			Intent synchronizeIntent = new Intent(getApplicationContext(), SynchronizeService.class);
			synchronizeIntent.putExtra("source_param", (Parcelable) rs);
			if (added) {
				propertiesMS.getBookmarks().add(rs);
				synchronizeIntent.putExtra("action", "add_bookmark");
			} else {
				propertiesMS.getBookmarks().remove(rs);
				synchronizeIntent.putExtra("action", "remove_bookmark");
			}
			startService(synchronizeIntent);
			return added;
		}
		
		private void onPostExecute(final Boolean result) {
			// Toasts and adapter refreshes must run on the UI thread, so they are posted with
			// runOnUiThread. The home-screen widget is asked to refresh too.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result) {
						Toast.makeText(getBaseContext(), getString(R.string.add_bookmark_done), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.remove_bookmark_done), Toast.LENGTH_SHORT).show();
					}
					pagerAdapter.refreshBookmarkList();
					pagerAdapter.refreshRadioList();
					refreshWidgetData();
				}
			});
		}
	}

	/**
	 * Runs after the toggle has already flipped. Checked with no current source puts it back to
	 * unchecked; checked with a source plays it; unchecked stops playback, clears the recording
	 * flag and empties the title.
	 */
	private void actionForClickPlay() {
		if (playBtn.isChecked() && propertiesMS.getCurrentSource() == null) {
			playBtn.setChecked(false);
		} else if (playBtn.isChecked()) {
			playSource(propertiesMS.getCurrentSource());
		} else {
			stopPlayer();
			propertiesMS.setPlayerRec(false);
			titleSource.setText("");
		}
	}
	
	private void addOwnStation() {
		Intent addStationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADD_STATION_URL));
	    startActivity(addStationIntent);
	}

	/**
	 * Each tab gets a custom indicator view with an icon and label, and an empty TabFactory
	 * content, because the pages themselves live in the ViewPager.
	 */
	private void addTab(TabIdentity id, String label, int imgId, LayoutInflater inflater) {
		TabSpec spec = tabs.newTabSpec(id.toString());
		View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabs.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_indicator_title);
		ImageView img = (ImageView) tabIndicator.findViewById(R.id.tab_indicator_img);
		img.setImageResource(imgId);
		title.setText(label);
		spec.setIndicator(tabIndicator);
		spec.setContent(new TabFactory(getBaseContext()));
		tabs.addTab(spec);
	}

	/**
	 * Set in onCreate before postInit and createView, which use it. onCreateDialog uses it as
	 * well.
	 */
	private LayoutInflater inflater;

	private Animation recButtonOnAnimation;

	/**
	 * Recreated for each update by createUpdateProgressDialog; networkMSHandler dismisses it.
	 */
	private ProgressDialog updateProgressDialog;

	@SuppressLint("HandlerLeak")
	private final Handler filterClickHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			Integer id = data.getInt("id", -1);
			Integer selectedPosition = data.getInt("position", 0);
			String filterType = data.getString("filterType");
			
			// Cached counts are dropped because they depend on the filter combination that is
			// about to change.
			propertiesMS.clearCounts();
			
			if (filterType == null) {
				propertiesMS.setCurrentCountry(-1);
				propertiesMS.setHolderCurrentCountryId(-1);
				countriesList.setSelection(0);
				countriesAdapter.setSelection(0);
				countriesList.setVisibility(View.VISIBLE);
				allCountriesBtn.setText(getString(R.string.all_countries));
				propertiesMS.setCurrentGenre(-1);
				propertiesMS.setHolderCurrentGenreId(-1);
				genresList.setSelection(0);
				genresAdapter.setSelection(0);
				genresList.setVisibility(View.VISIBLE);
				allGenresBtn.setText(getString(R.string.all_genres));
				propertiesMS.setCurrentNameFilter("");
				searchByNameEditText.setText("");
			} else if (filterType.equals("country")) {
				// The chosen list collapses, and both the current and the held country id are set.
				// The held copy lets searchByName restore the choice after a name search is
				// cleared.
				countriesList.setVisibility(View.INVISIBLE);
				countriesList.setSelection(selectedPosition);
				countriesAdapter.setSelection(id);
				propertiesMS.setCurrentCountry(id);
				propertiesMS.setHolderCurrentCountryId(id);
				if (id > -1) {
					allCountriesBtn.setText(filtersMS.getCountryById(propertiesMS.getCurrentCountry()).getName());
				} else {
					allCountriesBtn.setText(getString(R.string.all_countries));
				}
			} else if (filterType.equals("genre")) {
				genresList.setVisibility(View.INVISIBLE);
				genresList.setSelection(selectedPosition);
				genresAdapter.setSelection(id);
				propertiesMS.setCurrentGenre(id);
				propertiesMS.setHolderCurrentGenreId(id);
				if (id > -1) {
					allGenresBtn.setText(filtersMS.getGenreById(propertiesMS.getCurrentGenre()).getName());
				} else {
					allGenresBtn.setText(getString(R.string.all_genres));
				}
			}
			// Whichever filter changed, the radio list is reloaded and both filter adapters redraw
			// their selection marks.
			pagerAdapter.reloadRadioListData();
			genresAdapter.notifyDataSetChanged();
			countriesAdapter.notifyDataSetChanged();
		};
	};

	@SuppressLint("HandlerLeak")
	private final Handler tabChangeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int identity = data.getInt("identity");
			pager.setCurrentItem(identity);
			propertiesMS.setCurrentTab(identity);
		};
	};

	/**
	 * A name search replaces the country and genre filters instead of combining with them.
	 * Example: with country 5 and genre 2 selected, searching "rock" holds 5 and 2 and sets both
	 * current ids to -1; clearing the text later puts 5 and 2 back as current.
	 */
	private void searchByName() {
		String name = searchByNameEditText.getText().toString().trim();
		if (StringUtils.isEmpty(name)) {
			propertiesMS.setCurrentNameFilter(null);
			propertiesMS.setCurrentCountry(propertiesMS.getHolderCurrentCountryId());
			propertiesMS.setCurrentGenre(propertiesMS.getHolderCurrentGenreId());
			if (propertiesMS.getCurrentCountry() > -1) {
				allCountriesBtn.setText(filtersMS.getCountryById(propertiesMS.getCurrentCountry()).getName());
			} else {
				allCountriesBtn.setText(R.string.all_countries);
			}
			if (propertiesMS.getCurrentGenre() > -1) {
				allGenresBtn.setText(filtersMS.getGenreById(propertiesMS.getCurrentGenre()).getName());
			} else {
				allGenresBtn.setText(R.string.all_genres);
			}
		} else {
			propertiesMS.setCurrentNameFilter(name);
			allCountriesBtn.setText(getString(R.string.all_countries));
			allGenresBtn.setText(getString(R.string.all_genres));
			propertiesMS.setHolderCurrentCountryId(propertiesMS.getCurrentCountry());
			propertiesMS.setHolderCurrentGenreId(propertiesMS.getCurrentGenre());
			propertiesMS.setCurrentCountry(-1);
			propertiesMS.setCurrentGenre(-1);
		}
		pagerAdapter.reloadRadioListData();
		propertiesMS.clearCounts();
		genresAdapter.notifyDataSetChanged();
		countriesAdapter.notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	private final Handler propertiesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pagerAdapter.reloadSongListData();
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler sleepHandler = new Handler();

	/**
	 * When the sleep time runs out, the flag is cleared and the app closes, which also stops the
	 * player service.
	 */
	private final Runnable sleep = new Runnable() {
		
		@Override
		public void run() {
			propertiesMS.setSleepOn(false);
			close();
		}
	};
	
	/**
	 * Falls back to the stored alarm song when the alarm station did not start. If the binder is
	 * not connected yet, it reconnects and checks again in 10 seconds. A null or monitor-state
	 * failure while asking the binder also plays the alarm song.
	 */
	private final Runnable checkAlarm = new Runnable() {
		
		@Override
		public void run() {
			// Fills the shared song list if it is empty, before the alarm song is asked for.
			if (propertiesMS.getSongs().isEmpty()) {
				propertiesMS.getSongs().addAll(songMS.getAllSongs());
			}
			try {
				if (playerBinder == null) {
					connectToPlayerService();
					sleepHandler.postDelayed(checkAlarm, 10000L);
				} else if (playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
					playSource(songMS.getAlarmSong());
				}
			} catch (NullPointerException e) {
				playSource(songMS.getAlarmSong());
			} catch (IllegalMonitorStateException e) {
				playSource(songMS.getAlarmSong());
			}
		}
	};

	/**
	 * Removes the pending runnable and clears the flag, so the sleep indicator matches reality.
	 */
	private void cancelSleep() {
		sleepHandler.removeCallbacks(sleep);
		propertiesMS.setSleepOn(false);
	}

	@SuppressLint("HandlerLeak")
	private final Handler networkMSHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int status = data.getInt("status");
			switch (status) {
			case 0:
				
				break;
			case 2:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
					if (!playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
						timer.start();
					}
					unlockOrientation();
				}
				pagerAdapter.reloadRadioListData();
				Toast.makeText(getApplicationContext(), R.string.success_refresh_stations, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					int count = data.getInt("progress_count");
					updateProgressDialog.setProgress(count);
				}
				break;
			default:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Plays the chosen history entry as a new RadioStation built from its id, name, genre, country
	 * and bitrate, with the URL left null. A position beyond the adapter's rows is ignored.
	 */
	private final DialogInterface.OnClickListener historyClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				IRadioStation source = historyAdapter.getItem(which);
				IRadioStation rs = new RadioStation(source.getId(), source.getName(), source.getGenreId(), source.getCountryId(),
						source.getBitrate(), null);
				playSource(rs);
			} catch (IndexOutOfBoundsException e) {
				;;;
			}
		}
	};
	
	/**
	 * Also called directly by the sleep dialog, which passes a null picker. Zero hours and zero
	 * minutes cancels; any other value replaces the earlier timer.
	 */
	private final OnTimeSetListener sleepListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			sleepHandler.removeCallbacks(sleep);
			if (hourOfDay == 0 && minute == 0) {
				cancelSleep();
			} else {
				// Example: 1 hour 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms. The sum
				// is computed in int, and the largest wheel value, 23:59, is 86,340,000, well
				// inside that range.
				long sleepAfter = hourOfDay * 60 * 60 * 1000 + (minute) * 60 * 1000;
				sleepHandler.postDelayed(sleep, sleepAfter);
				propertiesMS.setSleepOn(true);
			}
		}
	};

	/**
	 * Mirrors the player's state in the UI. Every broadcast carries an "action" string, and each
	 * branch updates the timer, toggles, title, progress bar or lists to match it. Broadcasts
	 * without an action are ignored.
	 */
	private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getStringExtra("action");
				if (!StringUtils.isEmpty(action)) {
					try {
						// Playback started. The timer base comes from the service, so elapsed time
						// survives activity restarts; it stays paused during a station update.
						if (action.equals("play")) {
							IPlayable currentSource = intent.getParcelableExtra("source_param");
							progressCurrentResource.incrementProgressBy(100);
							timer.setBase(intent.getLongExtra("time_for_timer_param", SystemClock.elapsedRealtime()));
							if (!networkMS.isUpdating()) {
								timer.start();
							}
							if (!playBtn.isChecked()) {
								playBtn.setChecked(true);
							}
							propertiesMS.setCurrentSource(currentSource);
							if (currentSource != null) {
								titleSource.setText(currentSource.getName());
							} else if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource().getName() != null) {
								titleSource.setText(propertiesMS.getCurrentSource().getName());
							}
							// A radio start is written to history and may prompt a station update.
							// Both are skipped while an update runs, and a history write failure
							// is only logged.
							if (!networkMS.isUpdating() && currentSource instanceof IRadioStation) {
								try {
									radioStationMS.addHistory((IRadioStation) currentSource);
								} catch (SQLiteException e) {
									Log.e(RADIO_LOG_NM, "Save history exception: " + e.getMessage());
								}
								checkUpdateStations();
							}
							pagerAdapter.refreshRadioList();
							pagerAdapter.refreshBookmarkList();
							pagerAdapter.refreshSongsList();
							titleSource.setSelected(true);
						} else if (action.equals("stop")) {
							progressCurrentResource.incrementProgressBy(-100);
							titleSource.setText("");
							timer.stop();
							timer.setBase(SystemClock.elapsedRealtime());
							playBtn.setChecked(false);
							pagerAdapter.refreshRadioList();
							pagerAdapter.refreshBookmarkList();
							pagerAdapter.refreshSongsList();
						} else if (action.equals("load")) {
							Long percent = intent.getLongExtra("load_percen", -1);
							if (!titleSource.getText().equals(getString(R.string.loading))) {
								playBtn.setChecked(true);
								titleSource.setText(R.string.loading);
							}
							if (percent != -1) {
								progressCurrentResource.setProgress(percent.intValue());
							}
						} else if (action.equals("break_timer")) {
							timer.setBase(SystemClock.elapsedRealtime());
						} else if (action.equals("connection")) {
							titleSource.setText(R.string.connecting);
							playBtn.setChecked(true);
						} else if (action.equals("error")) {
							int errorCode = intent.getIntExtra("error_code", -1);
							Toast toast = null;
							switch (errorCode) {
							case Player.ERROR_NETWORK:
								toast = Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
								break;
							case Player.ERROR_RECORD_IS_IMPOSIBLE:
								toast = Toast.makeText(getBaseContext(), getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
								break;
							case Player.ERROR_NEED_PLAY_RADIO:
								toast = Toast.makeText(getBaseContext(), getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
								break;
							case Player.ERROR_RECORD:
								toast = Toast.makeText(getBaseContext(), getString(R.string.error_save_song), Toast.LENGTH_SHORT);
								break;
							default:
								return;
							}
							toast.show();
						} else if (action.equals("change_meta")) {
							IPlayable currentSource = intent.getParcelableExtra("source_param");
							if (currentSource != null) {
								String metaInfo = intent.getStringExtra("meta_info");
								progressCurrentResource.incrementProgressBy(100);
								timer.setBase(intent.getLongExtra("time_for_timer_param", SystemClock.elapsedRealtime()));
								if (!networkMS.isUpdating()) {
									timer.start();
								}
								if (!playBtn.isChecked()) {
									playBtn.setChecked(true);
								}
								propertiesMS.setCurrentSource(currentSource);
								if (StringUtils.isEmpty(metaInfo)) {
									titleSource.setText(currentSource.getName());
								} else {
									titleSource.setText(metaInfo);
								}
								pagerAdapter.refreshRadioList();
								pagerAdapter.refreshBookmarkList();
								titleSource.setSelected(true);
							}
						} else if (action.equals("pause_timer")) {
							timer.stop();
						} else if (action.equals("change_progress")) {
							Long percent = intent.getLongExtra("load_percen", -1);
							if (percent != -1) {
								progressCurrentResource.setProgress(percent.intValue());
							}
						} else if (action.equals("rec_song_done")) {
							pagerAdapter.refreshSongsList();
							Toast.makeText(getBaseContext(), getString(R.string.rec_song_done), Toast.LENGTH_SHORT).show();
						} else if (action.equals("rec_start")) {
							timer.setTextColor(Color.RED);
						} else if (action.equals("rex_stop")) {
							recBtn.setChecked(false);
							timer.setTextColor(Color.WHITE);
						} else if (action.equals("refresh_source")) {
							if (!networkMS.isUpdating()) {
								pagerAdapter.refreshRadioList();
								pagerAdapter.reloadBookmarkListData();
								pagerAdapter.refreshSongsList();
							}
						} else if (action.equals("refresh_bookmarks")) {
							pagerAdapter.reloadBookmarkListData();
						} else if (action.equals("change_timer_time")) {
							long time = intent.getLongExtra("time_for_timer_param", -1);
							if (time != -1) {
								timer.setBase(time);
							}
						}
					} catch (NullPointerException e) {
						;;;
					}
				}
			}
		}
	};

	/**
	 * Prompts for an update once the last update is older than UPDATE_PERIOD. Declining stamps the
	 * current date, in onCreateDialog, so the next prompt waits a full period again.
	 */
	private void checkUpdateStations() {
		if (propertiesMS.getLastUpdateStationsDate().getTime() < (new Date()).getTime() - PropertiesManagementService.UPDATE_PERIOD) {
			showDialog(NEED_UPDATE_STATIONS_DIALOG);
		}
	}

	/**
	 * Cancels a pending sleep, asks the service to shut down, then finishes the activity.
	 */
	private void close() {
		cancelSleep();
		stopPlayerService();
		finish();
	}

	/**
	 * The receiver listens on the activity's own action string, on which the player service
	 * broadcasts. Binding uses BIND_AUTO_CREATE, so the service starts if it is not running.
	 */
	private void connectToPlayerService() {
		IntentFilter playerBroadCastFilter = new IntentFilter("ru.symedor.radiocent.MainActivity");
		registerReceiver(playerBroadcast, playerBroadCastFilter);
		Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
		bindService(serviceIntent, playerServiceConnection, BIND_AUTO_CREATE);
		printDebug("connect to player");
	}

	private void connectToSynchronizeService() {
	}

	/**
	 * Each position must match the row order in NavigationAdapter. After any choice the drawer
	 * closes.
	 */
	private final OnItemClickListener navigationClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
			switch (position) {
			case 0:
				final EqualizerDialogFragment equalizerFragment = EqualizerDialogFragment.getInstance();
				equalizerFragment.show(getSupportFragmentManager(), "equalizer_dialog");
				break;
			case 1:
				showDialog(ALARM_DIALOG);
				break;
			case 2:
				showDialog(SLEEP_DIALOG);
				break;
			case 3:
				playRandomStation();
				break;
			case 4:
				if (filter.isShown()) {
					showFilterPanel(false);
				} else {
					showFilterPanel(true);
				}
				break;
			case 5:
				new DataLoader(LoadType.HISTORIES).start();
				showDialog(HISTORY_DIALOG);
				break;
			case 6:
				showDialog(CONFIRM_UPDATE_DIALOG);
				break;
			case 7:
				addOwnStation();
				break;
			case 8:
				showSettings();
				break;
			case 9:
				close();
				break;
			}
			mainLayout.closeDrawer(navigationListView);
		}
	};

	/**
	 * Builds the whole view tree from the main layout. It wires the filter panel, the pager and
	 * tabs, the player controls and the drawer, and restores the saved filter and tab choices from
	 * properties.
	 */
	private void createView() {
		mainLayout = (DrawerLayout) inflater.inflate(R.layout.main, null);
        final Device device = propertiesMS.getDevice();
		// The vertical banner is used only on tablets in landscape, when a banner is needed and
		// ads have not been removed; BannerLoader fetches the image on its own thread.
		if (!device.isPhone() && !device.isPortrait()) {
			if (BannerHelper.needBanner(getApplicationContext()) && !propertiesMS.isRemovedAds()) {
			    String bannerUrl = BannerHelper.getVerticalBannerUrl(device);
		    	LogUtil.logDebug("Tablet banner: " + bannerUrl, this);
			    if (!StringUtils.isEmpty(bannerUrl)) {
			    final LinearLayout bannerBlock = ((LinearLayout)mainLayout.findViewById(R.id.bannerBlock));
			    bannerBlock.setVisibility(View.VISIBLE);
			    final ImageView banner = new ImageView(this);
			    banner.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						BannerHelper.clickBanner(v, v.getContext());
					}
				});
		        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		        bannerParams.gravity = Gravity.CENTER;
		        bannerParams.setMargins(5, 0, 5, 0);
		        bannerBlock.addView(banner, bannerParams);
				new Thread(new BannerLoader(banner, bannerUrl, bannerViewHandler)).start();
			    }
			}
		}
		filter = (LinearLayout) mainLayout.findViewById(R.id.filter);

		// The filter controls are inflated into the filter container and attached at once, so the
		// lookups below find them inside filter.
		inflater.inflate(R.layout.filters, filter, true);

		genresList = (ListView) filter.findViewById(R.id.all_genres_list);
		genresAdapter = new FilterListAdapter(this, inflater, propertiesMS.getGenries(), propertiesMS.getCurrentGenre(), FilterListAdapter.GENRE_FILTER_LIST);
		genresList.setAdapter(genresAdapter);
		filterItemClickListener = new FilterItemClickListerer(filterClickHandler);
		genresList.setOnItemClickListener(filterItemClickListener);

		countriesList = (ListView) filter.findViewById(R.id.all_countries_list);
		countriesAdapter = new FilterListAdapter(this, inflater, propertiesMS.getCountries(), propertiesMS.getCurrentCountry(), FilterListAdapter.COUNTRY_FILTER_LIST);
		countriesList.setAdapter(countriesAdapter);
		countriesList.setOnItemClickListener(filterItemClickListener);

		ImageView searchByNameBtn = (ImageView) filter.findViewById(R.id.search_by_name_btn);
		// Both the icon and its wrapper carry tag 2, so a tap on either runs searchByName through
		// onClick(View).
		searchByNameBtn.setTag(2);
		searchByNameBtn.setOnClickListener(this);

		LinearLayout searchByNameBtnWrapper = (LinearLayout) filter.findViewById(R.id.search_by_name_btn_wrapper);
		searchByNameBtnWrapper.setTag(2);
		searchByNameBtnWrapper.setOnClickListener(this);
		searchByNameEditText = (EditText) filter.findViewById(R.id.search_text);
		searchByNameEditText.setText(propertiesMS.getCurrentNameFilter());

		// Leaving the search field applies the typed text, so the search needs no explicit button
		// press.
		searchByNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					searchByName();
				}
			}
		});

		removeSearchTextBtn = (ImageView) filter.findViewById(R.id.remove_btn);
		removeSearchTextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchByNameEditText.setText("");
				searchByName();
			}
		});
		// The clear icon shows only while the field has text.
		searchByNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!StringUtils.isEmpty(searchByNameEditText.getText().toString())) {
					removeSearchTextBtn.setVisibility(View.VISIBLE);
				} else {
					removeSearchTextBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		LinearLayout mainContent = (LinearLayout) mainLayout.findViewById(R.id.content);
		pager = (ViewPager) mainContent.findViewById(R.id.pager);

		pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		LinearLayout header = (LinearLayout) mainLayout.findViewById(R.id.header);
		// The TabHost is inflated detached and added to the header after setup and tabs exist;
		// setup must come before addTab.
		tabs = (TabHost) inflater.inflate(R.layout.tabs, header, false);
		tabs.setup();
		addTab(TabIdentity.RADIO, getString(R.string.radio), R.drawable.tab_radio_img_selector, inflater);
		addTab(TabIdentity.BOOKMARKS, getString(R.string.bookmarks), R.drawable.tab_bookmark_img_selector, inflater);
		addTab(TabIdentity.DOWLOAD, getString(R.string.mp3), R.drawable.tab_dowloaded_img_selector, inflater);

		tabs.setOnTabChangedListener(new TabChangeListener(tabChangeHandler));
		// Reopens the last tab. The pager follows through tabChangeHandler when the tab actually
		// changes.
		tabs.setCurrentTab(propertiesMS.getCurrentTab());
		header.addView(tabs);

		allGenresBtn = (TextView) filter.findViewById(R.id.all_genres_btn);
		Integer genreId = propertiesMS.getCurrentGenre();
		if (genreId > -1) {
			IFilter genre = filtersMS.getGenreById(genreId);
			if (genre != null) {
				allGenresBtn.setText(genre.getName());
			}
		}
		// The held ids start equal to the current ones, so clearing an empty search in
		// searchByName keeps the saved filters.
		propertiesMS.setHolderCurrentGenreId(genreId);
		allGenresBtn.setTag(0);
		allGenresBtn.setOnClickListener(this);

		allCountriesBtn = (TextView) filter.findViewById(R.id.all_countries_btn);
		allCountriesBtn.setTag(1);
		int countryId = propertiesMS.getCurrentCountry();
		if (countryId != -1) {
			IFilter country = filtersMS.getCountryById(countryId);
			if (country != null) {
				allCountriesBtn.setText(country.getName());
			}
		}
		propertiesMS.setHolderCurrentCountryId(countryId);
		allCountriesBtn.setOnClickListener(this);

		playBtn = (ToggleButton) mainLayout.findViewById(R.id.play_btn);
		playBtn.setTag(3);
		playBtn.setOnClickListener(this);

        LinearLayout playBtnWrapper = (LinearLayout) mainLayout.findViewById(R.id.play_btn_wrapper);
        // The wrapper enlarges the tap area. It flips the toggle itself and then runs the same
        // play logic as a direct click.
        playBtnWrapper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playBtn.setChecked(!playBtn.isChecked());
				actionForClickPlay();
			}
		});
		recBtn = (ToggleButton) mainLayout.findViewById(R.id.rec_btn);
		recBtn.setTag(0);
		recBtn.setOnCheckedChangeListener(this);

        LinearLayout recBtnWrapper = (LinearLayout) mainLayout.findViewById(R.id.rec_btn_wrapper);
        // Flipping the record toggle fires onCheckedChanged with tag 0, so the same checks apply.
        recBtnWrapper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				recBtn.setChecked(!recBtn.isChecked());
			}
		});

		titleSource = (TextView) mainLayout.findViewById(R.id.titleSource);
		titleSource.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectCurrentRadio();
			}
		});

		progressCurrentResource = (SeekBar) mainLayout.findViewById(R.id.progress_current_source);
		progressCurrentResource.setOnSeekBarChangeListener(this);
		timer = (Chronometer) mainLayout.findViewById(R.id.timer);

		// A red timer shows that recording was on when the view was rebuilt.
		if (propertiesMS.isPlayerRec()) {
			timer.setTextColor(Color.RED);
		}

		recButtonOnAnimation = AnimationUtils.loadAnimation(this, R.anim.rec_btn);
		
		actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Links the drawer to the action-bar home icon; onResume and onConfigurationChanged keep
        // its state in step.
        mDrawerToggle = new ActionBarDrawerToggle(this, mainLayout, R.string.drawer_open, R.string.drawer_close);
        mainLayout.setDrawerListener(mDrawerToggle);
        
        navigationListView = (ListView) mainLayout.findViewById(R.id.navigation_list);
        navigationListView.setOnItemClickListener(navigationClickListener);
        final NavigationAdapter navigationAdapter = new NavigationAdapter(getLayoutInflater());
        navigationListView.setAdapter(navigationAdapter);
	}

	/**
	 * Gets the services from the factory singleton and configures the global ImageLoader. It
	 * records the device's orientation and screen size and caps the minimum free space at what
	 * external storage actually has.
	 */
	private void init() {
		factory = FactoryService.getInstance(getApplicationContext());
        propertiesMS = factory.getPropertiesMS(propertiesHandler);
		songMS = factory.getSongMS();
		filtersMS = factory.getFiltersMS();
		radioStationMS = factory.getRadioStationMS();
		networkMS = factory.getNetworkMS();
		// Five image threads with a weak memory cache, taking the newest requests first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY)
				.threadPoolSize(5).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
        writeStoragePath();
		propertiesMS.setStartActivityListener(this);
		final Device device = propertiesMS.getDevice();
		device.setPortrait(getResources().getBoolean(R.bool.isPortrait));
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getApplicationContext());
		device.setHeight(dm.heightPixels);
		device.setWidth(dm.widthPixels);
		LogUtil.logDebug("Device: " + device, this);
	    File external = Environment.getExternalStorageDirectory();
	    // Lowers the stored minimum to the current free space so the record check in
	    // onCheckedChanged compares against a reachable value.
	    if (external.getFreeSpace() < propertiesMS.getMinFreeSpace()) {
	    	propertiesMS.setMinFreeSpace(Integer.parseInt(external.getFreeSpace() + ""));
	    }
	}

	/**
	 * A random station is played through playStation, so the filter panel shows it as well.
	 */
	private void playRandomStation() {
		IRadioStation station = radioStationMS.getRandomStation();
		playStation(station);
	}

	/**
	 * Narrows the radio list to the station by setting its name, country and genre filters, shows
	 * the panel on the first tab, then plays it. A country id that is not found falls back to the
	 * all-countries label.
	 */
	private void playStation(IRadioStation station) {
		propertiesMS.setCurrentNameFilter(station.getName());
		searchByNameEditText.setText(station.getName());
		showFilterPanel(true);
		countriesList.setVisibility(View.INVISIBLE);
		countriesAdapter.setSelection(station.getCountryId());
		propertiesMS.setCurrentCountry(station.getCountryId());
		if (station.getCountryId() > -1) {
			IFilter country = filtersMS.getCountryById(propertiesMS.getCurrentCountry());
			if (country != null) {
				allCountriesBtn.setText(country.getName());
			} else {
				allCountriesBtn.setText(getString(R.string.all_countries));
			}
		} else {
			allCountriesBtn.setText(getString(R.string.all_countries));
		}
		genresList.setVisibility(View.INVISIBLE);
		genresAdapter.setSelection(station.getGenreId());
		propertiesMS.setCurrentGenre(station.getGenreId());
		if (station.getGenreId() > -1) {
			allGenresBtn.setText(filtersMS.getGenreById(propertiesMS.getCurrentGenre()).getName());
		} else {
			allGenresBtn.setText(getString(R.string.all_genres));
		}
		pagerAdapter.reloadRadioListData();
		playSource(station);
		propertiesMS.clearCounts();
		countriesAdapter.notifyDataSetChanged();
		genresAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs after init and before createView. It registers the properties service for storage mount
	 * changes and handles an alarm launch. It applies the orientation lock and asks the player
	 * service to report its state.
	 */
	private void postInit() {
		IntentFilter mountedFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mountedFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mountedFilter.addDataScheme("file");
		// Media mount broadcasts carry a file URI, so the filter needs the "file" scheme to match
		// them.
		registerReceiver((BroadcastReceiver) propertiesMS, mountedFilter);
		// If no alarm station is stored, nothing plays now, and checkAlarm falls back to the alarm
		// song after 20 seconds.
		if (isAlarm) {
			String id = propertiesMS.getAlarmSource();
			if (id != null) {
				IPlayable source = radioStationMS.getRadioStationById(id);
				playSource(source);
				isAlarm = false;
			}
			sleepHandler.postDelayed(checkAlarm, 20000L);
		}
		// The pickers and progressDialog are null when this runs from onCreate, so these blocks do
		// nothing on a fresh start.
		if (hourPicker != null && minutePicker != null) {
			hourPicker.setTime(propertiesMS.getAlarmHour());
			minutePicker.setTime(propertiesMS.getAlarmMinute());
		}
		if (hourSleepPicker != null && minuteSleepPicker != null) {
			hourSleepPicker.setTime(propertiesMS.getSleepHour());
			minuteSleepPicker.setTime(propertiesMS.getSleepMinute());
		}
		if (networkMS != null && networkMS.isUpdating() && progressDialog != null) {
			progressDialog.show();
		}
		if (propertiesMS.isOrientationLock()) {
			lockOrientation();
		}
		updateUIFromPlayer();
	}
	
	private void showRemoveAds() {
        RemoveAdsFragment adsFragment = RemoveAdsFragment.getInstance();
        adsFragment.show(getSupportFragmentManager(), "remove_ads_dialog");
	}

	private void printDebug(Object obj) {
	}

	private void printError(Object obj) {
	}

	/**
	 * The home-screen widget listens on this action and redraws when it gets "update_widget".
	 */
	private void refreshWidgetData() {
		Intent widgetIntent = new Intent("ru.symedor.radiocent.widget");
		widgetIntent.putExtra("action", "update_widget");
		sendBroadcast(widgetIntent);
	}

	/**
	 * Switches to the radio page and scrolls it to the stored position of the current station; -1
	 * means there is no position to scroll to.
	 */
	private void selectCurrentRadio() {
		int position = propertiesMS.getRadioSelectedPosition();
		if (position != -1) {
			pager.setCurrentItem(0);
			pagerAdapter.setRadioListVisiblePosition(position);
		}
	}

	/**
	 * Any earlier alarm is cancelled first, then a daily repeating wake-up alarm is set for the
	 * next occurrence of the given time. Null hour and minute only cancel it and hide the menu
	 * item. The toast is shown only when showToast is set.
	 */
	private void setAlarm(Integer hourOfDay, Integer minute, boolean showToast) {
		Intent intent = new Intent(getBaseContext(), AlarmManagerBroadcastReceiver.class);
		// The same broadcast intent and request code 0 give a matching PendingIntent, so cancel
		// removes the alarm set on a previous call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		long interval = AlarmManager.INTERVAL_DAY;
		alarmManager.cancel(pendingIntent);
		Toast alarmToast;
		if (hourOfDay != null && minute != null) {
			Calendar cal = Calendar.getInstance();
			// A time at or before the current minute moves to tomorrow. Example: at 14:20 an alarm
			// for 07:05 fires the next day; an alarm for 14:20 also moves a day, because minute <=
			// 20.
			if (hourOfDay < cal.get(Calendar.HOUR_OF_DAY) || (hourOfDay == cal.get(Calendar.HOUR_OF_DAY) && minute <= cal.get(Calendar.MINUTE))) {
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
			}
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			// When the alarm is off, the function returns after the cancel above, so no alarm
			// stays pending and no toast appears.
			if (!propertiesMS.isAlarmOn()) {
				return;
			}
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), interval, pendingIntent);
			if (alarmItem != null) {
				alarmItem.setVisible(true);
			}
			StringBuilder time = new StringBuilder();
			// Builds the time left as HH:MM. Example: 16 h 45 m ahead gives 1005 minutes, hours
			// 16, minutes 1005 - 960 = 45, and the text "16:45". Under an hour, the hours part is
			// "00".
			long duration = (cal.getTimeInMillis() - (new Date()).getTime());
			long hours;
			long minutes = duration / 60 / 1000;
			String hoursText;
			if (minutes/60 > 0) {
				hours = minutes / 60;
				if (hours < 10) {
					hoursText = "0" + hours;
				} else {
					hoursText = hours + "";
				}
				minutes -= 60 * hours;
			} else {
				hoursText = "00";
			}
			String minutesText;
			if (minutes < 10) {
				minutesText = "0" + minutes;
			} else {
				minutesText = minutes + "";
			}
			time.append(getString(R.string.alarm_on)).append(" ");
			time.append(hoursText).append(":").append(minutesText);
			alarmToast = Toast.makeText(this, time.toString(), Toast.LENGTH_SHORT);
		} else {
			alarmToast = Toast.makeText(this, R.string.alarm_off, Toast.LENGTH_SHORT);
			alarmItem.setVisible(false);
		}
		if (showToast) {
			alarmToast.show();
		}
	}

	/**
	 * Showing the panel also switches to the radio tab, which the filters apply to. Hiding it
	 * collapses both drop-down lists, so they are closed when the panel opens again.
	 */
	private void showFilterPanel(boolean show) {
		if (show) {
			filter.setVisibility(View.VISIBLE);
			tabs.setCurrentTab(0);
		} else {
			filter.setVisibility(View.INVISIBLE);
			genresList.setVisibility(View.INVISIBLE);
			countriesList.setVisibility(View.INVISIBLE);
		}
	}

	private void showSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
	}

	/**
	 * Moves to the alternative main screen, records skin 1 and the fact that it was seen, then
	 * finishes this activity.
	 */
	private void showSkyBlueDesign() {
        Intent newMainIntent = new Intent(getApplicationContext(), ModernMainActivity.class);
        startActivity(newMainIntent);
        propertiesMS.setCurrentSkin(1);
        if (!propertiesMS.haveSkyBlueDesign()) {
            propertiesMS.setHaveSkyBlueDesign(true);
        }
        finish();
	}

	/**
	 * Not cancelable, so the user cannot leave the update screen; networkMSHandler is the only
	 * place it is dismissed.
	 */
	private void createUpdateProgressDialog() {
		updateProgressDialog = new ProgressDialog(this);
		updateProgressDialog.setMessage(getString(R.string.waitmsg));
		updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateProgressDialog.setCancelable(false);
	}

	/**
	 * Stops the timer and locks orientation while the update runs; networkMSHandler restarts the
	 * timer and unlocks when it gets status 2.
	 */
	private void updateRadioStations() {
		if (timer != null) {
			timer.stop();
		}
		if (!networkMS.internetIsAvailable()) {
			Toast.makeText(this, R.string.intenet_not_available, Toast.LENGTH_LONG).show();
		} else {
			lockOrientation();
			createUpdateProgressDialog();
			networkMS.updateRadioList(networkMSHandler);
			updateProgressDialog.show();
		}
	}

	/**
	 * Asks the player service to re-send its current state; the answers arrive in playerBroadcast.
	 */
	private void updateUIFromPlayer() {
		Intent intent = new Intent("ru.symedor.radiocent.PlayerService");
		intent.putExtra("action", "start_connection");
		sendBroadcast(intent);
	}

	private void writeStoragePath() {
		propertiesMS.writeStoragePath();
	}

	/**
	 * On connect, sets full volume and makes the UI match the service's mode: stopped resets the
	 * controls and lists, and play-and-record restarts the blinking record animation.
	 */
	private final ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			playerBinder = (PlayerBinder) binder;
			playerBinder.setVolume(1.0f);
			propertiesMS.setCurrentVolume(100);
			if (playerBinder.getPlayerMode() != null) {
				if (playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
					progressCurrentResource.incrementProgressBy(-100);
					titleSource.setText("");
					timer.stop();
					timer.setBase(SystemClock.elapsedRealtime());
					playBtn.setChecked(false);
					pagerAdapter.refreshRadioList();
					pagerAdapter.refreshBookmarkList();
					pagerAdapter.refreshSongsList();
				} else if (playerBinder.getPlayerMode().equals(PlayerMode.PLAY_AND_REC) && recBtn != null) {
					recButtonOnAnimation.setRepeatCount(12000);
					recBtn.startAnimation(recButtonOnAnimation);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Null until onServiceConnected runs. Code that reads it must check for null or handle the
	 * failure, as checkAlarm does.
	 */
	private PlayerBinder playerBinder;

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
		case SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_UPLOAD_BOOKMARK:
			onLogin(responseCode, intent);
			break;
		case SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_DOWNLOAD_BOOKMARK:
			onPickAccount(responseCode, intent);
			break;
		case SynchronizeFavoritesUtils.REQUEST_AUTHORIZATION_SYNCHRONIZE_BOOKMARK:
			onChangeAccount(responseCode, intent);
			break;
		default:
			super.onActivityResult(requestCode, responseCode, intent);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Builder builder = new Builder(this);
		switch (id) {
		case HISTORY_DIALOG:
			historyAdapter = new HistoryAdapter(getApplicationContext(), propertiesMS.getHistories());
			builder.setTitle(R.string.history);
			builder.setAdapter(historyAdapter, historyClickListener);
			break;
		case SLEEP_DIALOG:
			// Orientation is locked while the wheels are shown, and each button unlocks it after
			// dismissing.
			lockOrientation();
			builder.setTitle(R.string.sleep_after);
			LinearLayout sleepContent = (LinearLayout) inflater.inflate(R.layout.sleep_dialog_layout, null);
			final WheelView hoursSleepWheel = (WheelView) sleepContent.findViewById(R.id.hour);
			hoursSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
			final WheelView minsSleepWheel = (WheelView) sleepContent.findViewById(R.id.mins);
			minsSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
			minsSleepWheel.setCyclic(true);
			// The minute wheel opens at 10 and wraps around; the hour wheel covers 0 to 23 without
			// wrapping.
			minsSleepWheel.setCurrentItem(10);
			builder.setView(sleepContent);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.sleepListener.onTimeSet(null, hoursSleepWheel.getCurrentItem(), minsSleepWheel.getCurrentItem());
					dialog.dismiss();
					unlockOrientation();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelSleep();
					dialog.dismiss();
					unlockOrientation();
				}
			});
			break;
		case INTERNET_IS_NOT_AVAILABLE_DIALOG:
			builder.setMessage(R.string.connection_error);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			});
			break;
		case ALARM_DIALOG:
			LinearLayout alarmContent = (LinearLayout) inflater.inflate(R.layout.alarm_dialog_layout, null);
			builder.setTitle(R.string.alarm_title);
			builder.setView(alarmContent);
			break;
		case CONFIRM_UPDATE_DIALOG:
			builder.setMessage(R.string.confirm_update_text);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateRadioStations();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case CONFIRM_EXIT_DIALOG:
			builder.setMessage(R.string.confirm_exit_text);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case NEED_UPDATE_STATIONS_DIALOG:
			builder.setMessage(R.string.need_update_stations);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					updateRadioStations();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining the update stamps today as the last update date, which postpones
					// checkUpdateStations' prompt by a full period.
					propertiesMS.setUpdateStationsDate(new Date());
					dialog.dismiss();
				}
			});
			break;
		case CHANGE_SONG_NAME:
			builder.setTitle(R.string.enter_name_song);
			final EditText nameTV = new EditText(this);
			nameTV.setId(CHANGE_NAME_SONG_EDIT_TEXT);
			builder.setView(nameTV);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Blank names are ignored; a non-blank name renames the song stored by
					// changeSongName, and the list reloads.
					String name = nameTV.getText().toString().trim();
					if (!StringUtils.isEmpty(name)) {
						songMS.renameSong(songForChangeName, name);
						pagerAdapter.reloadSongListData();
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nameTV.setText(null);
					dialog.dismiss();
				}
			});
			break;
		case SELECT_BITRATE_DIALOG:
			if (!StationUrlHolder.isEmpty()) {
				builder.setTitle(R.string.select_bitrate);
				List<Integer> keys = StationUrlHolder.getKeys();
				bitratesAdapter = new SelectBitrateListAdapter(this, keys);
				bitratesAdapter.setSelectedPosition(StationUrlHolder.getCurrentBitrateIndex());
				builder.setAdapter(bitratesAdapter, this);
			} else {
				builder = null;
			}
			break;
		case CONFIRM_DELETE_ALL_SONGS_DIALOG:
			builder.setMessage(R.string.confirm_delete_all_songs_text);
			builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					songMS.deleteAll();
					pagerAdapter.refreshSongsList();
					Toast.makeText(getApplicationContext(), R.string.files_deleted, Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		if (builder != null) {
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		printDebug("pause");
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			unregisterReceiver(playerBroadcast);
			printDebug("unregister player receiver");
		} catch (IllegalArgumentException e) {
		}
		unbindService(playerServiceConnection);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == HISTORY_DIALOG) {
			historyAdapter.notifyDataSetChanged();
		} else if (id == SELECT_BITRATE_DIALOG) {
			if (!StationUrlHolder.isEmpty()) {
				bitratesAdapter.setSelectedPosition(StationUrlHolder.getCurrentBitrateIndex());
				bitratesAdapter.notifyDataSetChanged();
			}
		} else if (id == CHANGE_SONG_NAME) {
			EditText nameTV = (EditText) dialog.findViewById(MainActivity.CHANGE_NAME_SONG_EDIT_TEXT);
			if (songForChangeName != null) {
				nameTV.setText(songForChangeName.getName());
				nameTV.setSelection(0, songForChangeName.getName().length());
			}
		} else if (id == ALARM_DIALOG) {
			lockOrientation();
			// The toggle is captured so onCheckedChanged and the alarm menu item can update it;
			// its listener stores the on/off flag right away.
			alarmOnOffBtn = (ToggleButton) dialog.findViewById(R.id.alarm_on_off);
			alarmOnOffBtn.setChecked(propertiesMS.isAlarmOn());
			alarmOnOffBtn.setOnCheckedChangeListener(this);
			final TextView nameSource = (TextView) dialog.findViewById(R.id.alarm_source_title);
			IRadioStation source = null;
			if (radioStationMS != null) {
				source = radioStationMS.getRadioStationById(propertiesMS.getAlarmSource());
			}
			if (source == null) {
				nameSource.setText(R.string.alarm_no_source);
			} else {
				nameSource.setText("\"" + source.getName() + "\"");
			}
			final WheelView hoursWheel = (WheelView) dialog.findViewById(R.id.hours);
			hoursWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
			hoursWheel.setCurrentItem(propertiesMS.getAlarmHour());
			final WheelView minWheel = (WheelView) dialog.findViewById(R.id.mins);
			minWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
			minWheel.setCyclic(true);
			minWheel.setCurrentItem(propertiesMS.getAlarmMinute());
			
			// On dismiss, the chosen time is stored and the alarm is set or cancelled to match the
			// toggle, with a toast each time.
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					propertiesMS.setAlarmHour(hoursWheel.getCurrentItem());
					propertiesMS.setAlarmMinute(minWheel.getCurrentItem());
					if (propertiesMS.isAlarmOn()) {
						setAlarm(propertiesMS.getAlarmHour(), propertiesMS.getAlarmMinute(), true);
					} else {
						setAlarm(null, null, true);
					}
					unlockOrientation();
				}
			});
		} else if (id == SLEEP_DIALOG) {
			lockOrientation();
		}
	}

	/**
	 * On success the bookmarks are synchronized with the account; any other result is only passed
	 * to printDebug.
	 */
	private void onChangeAccount(int responseCode, Intent data) {
		switch (responseCode) {
		case RESULT_OK:
			SynchronizeFavoritesUtils.synchronizeBookmarks(getApplicationContext());
			break;
		default:
			printDebug("Authentication failed");
			break;
		}
	}

	/**
	 * After a successful login the local bookmarks are uploaded.
	 */
	private void onLogin(int responseCode, Intent data) {
		switch (responseCode) {
		case RESULT_OK:
			SynchronizeFavoritesUtils.uploadBookmarks(getApplicationContext());
			break;
		default:
			printDebug("Authentication failed");
			break;
		}
	}

	private void onPickAccount(int responseCode, Intent data) {
		switch (responseCode) {
		case RESULT_OK:
			break;
		default:
			printDebug("Authentication failed");
			break;
		}
	}

	boolean verifyDeveloperPayload(Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in int before it is
	 * widened to long.
	 */
	private final long DAY = 1000 * 60 * 60 * 24;

	/**
	 * Loads filters or history on its own thread, then posts the results to the UI thread, where
	 * the shared lists in properties are replaced. Types are handled in the order they were
	 * passed.
	 */
	private class DataLoader extends Thread {

		private List<IFilter> countries;

		private List<IFilter> genres;

		private List<HistoryRadio> histories;

		private LoadType[] types;

		public DataLoader(LoadType... types) {
			this.types = types;
		}

		@Override
		public void run() {
			for (LoadType type : types) {
				if (type.equals(LoadType.COUNTRY_AND_GENRES)) {
					loadCountriesAndGenries();
					publishProgress(LoadType.COUNTRY_AND_GENRES);
				}
				if (type.equals(LoadType.HISTORIES)) {
					loadHistories();
					publishProgress(LoadType.HISTORIES);
				}
			}
		}

		private void loadCountriesAndGenries() {
			if (filtersMS != null) {
				countries = filtersMS.getCountries();
				genres = filtersMS.getGenries();
			}
		}

		private void loadHistories() {
			if (radioStationMS != null) {
				histories = radioStationMS.getAllHistory();
			}
		}

		/**
		 * The copy into the shared lists must run on the UI thread, because adapters reading those
		 * lists are notified right after.
		 */
		private void publishProgress(LoadType... types) {
			for (LoadType type : types) {
				if (type.equals(LoadType.COUNTRY_AND_GENRES)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The selected positions are read before notifying and applied after
							// it, so each list keeps its scroll position on the chosen filter
							// while the rows are replaced.
							propertiesMS.getCountries().clear();
							propertiesMS.getCountries().addAll(countries);
							int selectedPosition = countriesAdapter.getSelectedPosition();
							countriesAdapter.notifyDataSetChanged();
							countriesList.setSelection(selectedPosition);
							propertiesMS.getGenries().clear();
							propertiesMS.getGenries().addAll(genres);
							selectedPosition = genresAdapter.getSelectedPosition();
							genresAdapter.notifyDataSetChanged();
							genresList.setSelection(selectedPosition);
						}
					});
				}
				if (type.equals(LoadType.HISTORIES)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The history rows replace the shared history list and the open
							// history dialog's adapter redraws. The dialog was created before this
							// loader finished, in the same click handler that started it.
							propertiesMS.getHistories().clear();
							propertiesMS.getHistories().addAll(histories);
							historyAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
}

/*
 * Drives the home-screen player widget. Player state lives in a multi-process SharedPreferences
 * file: a playing flag, the status text, and the current station id and name. onReceive updates
 * that state from broadcasts carrying an "action" extra, commits it and redraws every widget
 * instance, while onUpdate and onAppWidgetOptionsChanged redraw from the stored state. buildLayout
 * does all the rendering: it links the logo to MainActivity and the play button to PlayerService,
 * sets the title texts, and binds the bookmark list through BookmarkWidgetService with a click
 * template that returns here as a click_widget_station broadcast.
 */
package ru.symedor.radiocent.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.RemoteViews;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.MainActivity;
import ru.obnolio.utilcommons.StringUtils;

public class RadiocentWidgetProvider extends AppWidgetProvider {
	public static String REFRESH_ACTION = "com.example.android.weatherlistwidget.REFRESH";
	
	/**
	 * Preference file shared by onReceive, onDisabled and buildLayout; the four keys below are the
	 * only ones written to it here.
	 */
	private static final String WIDGET_PREF = "radiocent_widget_perferences";
	/**
	 * True while the widget should show the stop button; false or absent shows the play button.
	 */
	private static final String PLAYER_STATUS = "player_status";
	/**
	 * Status line text: the track meta, the source name, or a loading or connecting string.
	 */
	private static final String PLAY_SOURCE_TITLE = "play_source_title";
	private static final String CURRENT_SOURCE_TITLE = "current_source_title";
	/**
	 * Id of the last radio station played, which buildLayout uses to build the play button's
	 * restart intent; it is empty for sources that aren't stations.
	 */
	private static final String CURRENT_RADIO_ID = "current_radio_id";
	
	/**
	 * Start and stop share one request code and the same PlayerService component, so with
	 * FLAG_UPDATE_CURRENT the play button keeps a single PendingIntent whose extras are replaced
	 * on each redraw.
	 */
	private static final int START_STOP_REQ_CODE = 100;
	private static final int CLICK_LIST_ITEM_REQ_CODE = 101;
	
	/**
	 * Fetched lazily from FactoryService the first time onReceive or buildLayout needs it.
	 */
	private IRadioStationManagementService radioMS;
	/**
	 * Set from the widget's minimum height, for example 80 gives false and 120 gives true.
	 */
	private boolean mIsLargeLayout = true;

	private static Handler sWorkerQueue;
    private static HandlerThread sWorkerThread;
    
    
    public static final String CLICK_STATION_ID = "click_item_position";
    
    /**
     * Turns printDebug logging on or off.
     */
    private boolean debug = true;
    
    public RadiocentWidgetProvider() {
        // start the worker thread once: the system makes a new provider for every broadcast
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("WeatherWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }
	
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {

	    // OPTION_APPWIDGET_MIN_HEIGHT is in dp; below 100 counts as the small layout.
	    int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

	    if (minHeight < 100 ) {
			mIsLargeLayout = false;
		} else {
			mIsLargeLayout = true;
		}
		RemoteViews layout = buildLayout(context, appWidgetId, getPreferences(context));
		appWidgetManager.updateAppWidget(appWidgetId, layout);
		// notifyAppWidgetViewDataChanged exists only from API 11; it makes the factory reload
		// bookmarks through onDataSetChanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.bookmarks_list);

		}
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// When the last widget is removed, the playing flag and status text are cleared so a new
		// widget starts stopped; the station id and name are kept.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		
		editor.remove(PLAYER_STATUS);
		editor.remove(PLAY_SOURCE_TITLE);
		
		editor.commit();
	}

	@Override
	public void onEnabled(Context context) {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Broadcasts without an action extra, such as the system's widget broadcasts already
		// handled by super, return here without a redraw.
		String action = intent.getStringExtra("action");
		if(StringUtils.isEmpty(action)){
			return;
		}
		
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// A list click arrives with the template's intent action plus the row's "play" and
		// source_param extras. The station is passed to PlayerService, and the stored id and name
		// are blanked until the player reports back. Because of the else-if, the play branch does
		// not also run for it.
		if(intent.getAction().equals("click_widget_station")){
			if(radioMS == null){
				radioMS = FactoryService.getInstance(context).getRadioStationMS();
			}
			
			IPlayable source = intent.getParcelableExtra("source_param");
			Intent startPlayerIntent = getPlayerServiceIntent(context);
			startPlayerIntent.putExtra("action", "play");
			startPlayerIntent.putExtra("source_param", source);
			
			editor.putString(CURRENT_RADIO_ID, "");
			editor.putString(CURRENT_SOURCE_TITLE, "");
			
			context.startService(startPlayerIntent);
		}else if(action.equals("play")){
			// A station source stores its id and name so that the stopped widget can offer to
			// replay it; any other source clears them.
			IPlayable currentSource = intent.getParcelableExtra("source_param");
			if(currentSource instanceof IRadioStation){
				editor.putString(CURRENT_RADIO_ID, ((IRadioStation)currentSource).getId());
				editor.putString(CURRENT_SOURCE_TITLE, currentSource.getName());
			}else{
				editor.putString(CURRENT_RADIO_ID, "");
				editor.putString(CURRENT_SOURCE_TITLE, "");
			}
			editor.putBoolean(PLAYER_STATUS, true);
			editor.putString(PLAY_SOURCE_TITLE, currentSource.getName());
			
		}
		if(action.equals("stop")){
			editor.putBoolean(PLAYER_STATUS, false);
			editor.putString(PLAY_SOURCE_TITLE, "");
		}
		if(action.equals("change_meta")){
			IPlayable currentSource = intent.getParcelableExtra("source_param");
			// A meta change without a source is dropped before any write or redraw.
			if(currentSource == null){
				return;
			}
			if(currentSource instanceof IRadioStation){
				editor.putString(CURRENT_RADIO_ID, ((IRadioStation)currentSource).getId());
				editor.putString(CURRENT_SOURCE_TITLE, currentSource.getName());
			}else{
				editor.putString(CURRENT_RADIO_ID, "");
				editor.putString(CURRENT_SOURCE_TITLE, "");
			}
			String metaInfo = intent.getStringExtra("meta_info");
			
			editor.putBoolean(PLAYER_STATUS, true);
			// The status text prefers the meta string and falls back to the source name when the
			// meta is empty.
			if(StringUtils.isEmpty(metaInfo)){
				editor.putString(PLAY_SOURCE_TITLE, currentSource.getName());
			}else{
				editor.putString(PLAY_SOURCE_TITLE, metaInfo);
			}
		}
		// Load and connection keep the stop button visible while showing a localized progress
		// string.
		if(action.equals("load")){
			editor.putBoolean(PLAYER_STATUS, true);
			editor.putString(PLAY_SOURCE_TITLE, context.getString(R.string.loading));
		}
		if(action.equals("connection")){
			editor.putBoolean(PLAYER_STATUS, true);
			editor.putString(PLAY_SOURCE_TITLE, context.getString(R.string.connecting));
		}
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);

		// update_widget also asks every widget's list to reload its bookmarks; the redraw below
		// still runs.
		if(action.equals("update_widget")){
			printDebug("Update widget");
			mgr.notifyAppWidgetViewDataChanged(getWidgetIds(context), R.id.bookmarks_list);
		}
		
		// The commit must come before the loop, because buildLayout reads the preferences again
		// and must see these writes.
		editor.commit();
		// Every widget instance is rebuilt, not only the one that sent the broadcast, since all of
		// them show the same player state.
		for (int id : getWidgetIds(context)) {
			RemoteViews rv = buildLayout(context, id, getPreferences(context));
			mgr.updateAppWidget(id, rv);	
		}
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Each requested widget is drawn from the stored state only; no new data is fetched here.
		SharedPreferences pref = getPreferences(context);
		for (int i = 0; i < appWidgetIds.length; ++i){
			RemoteViews layout = buildLayout(context, appWidgetIds[i], pref);		
			appWidgetManager.updateAppWidget(appWidgetIds[i], layout);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	// ================================== Private methods ==================================
	
	private RemoteViews buildLayout(Context context, int appWidgetId, SharedPreferences pref) {
		// Each call builds a complete RemoteViews from scratch, so every text, click handler and
		// adapter is set again on every redraw.
		RemoteViews rv = getRemoteViews(context);
		
		Intent mainActivity = new Intent(context, MainActivity.class);
		// Request code 0 with no flags: the logo intent is the same every time, so a matching
		// PendingIntent is reused as it is.
		PendingIntent mainActivityPI = PendingIntent.getActivity(context, 0, mainActivity, 0);
		rv.setOnClickPendingIntent(R.id.logo, mainActivityPI);

		// While playing, the button shows stop and sends stop_service to PlayerService.
		if(pref.getBoolean(PLAYER_STATUS, false)){
			rv.setImageViewResource(R.id.play_btn, R.drawable.stop);
			Intent stopPlayerIntent = getPlayerServiceIntent(context);
			stopPlayerIntent.putExtra("action", "stop_service");
			PendingIntent stopPlayerPI = PendingIntent.getService(context, START_STOP_REQ_CODE, stopPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.play_btn, stopPlayerPI);
		}else{
			if(radioMS == null){
				radioMS = FactoryService.getInstance(context).getRadioStationMS();
			}
			rv.setImageViewResource(R.id.play_btn, R.drawable.play);
			// When stopped, the play button gets a click handler only if a station id is stored;
			// after a source that isn't a station it stays inert.
			String radioId = pref.getString(CURRENT_RADIO_ID, "");
			if(!StringUtils.isEmpty(radioId)){
				IPlayable station = radioMS.getRadioStationById(radioId);
				Intent startPlayerIntent = getPlayerServiceIntent(context);
				startPlayerIntent.putExtra("action", "play");
				startPlayerIntent.putExtra("source_param", station);
				PendingIntent startPlayerPI = PendingIntent.getService(context, START_STOP_REQ_CODE, startPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.play_btn, startPlayerPI);
			}
			
		}

		rv.setTextViewText(R.id.current_source_meta, pref.getString(PLAY_SOURCE_TITLE, ""));
		rv.setTextViewText(R.id.current_source_title, pref.getString(CURRENT_SOURCE_TITLE, ""));		

		Intent intent = new Intent(context, BookmarkWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI into its data makes the intents differ by appWidgetId, so
		// each widget instance gets its own adapter rather than one shared through
		// Intent.filterEquals.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setRemoteAdapter(appWidgetId, R.id.bookmarks_list, intent);
		
		Intent clickItemIntent = new Intent(context, RadiocentWidgetProvider.class);
		clickItemIntent.setAction("click_widget_station");
		// Template for the list rows; each row's fill-in intent adds the action and source_param
		// extras and sends the click to onReceive.
		PendingIntent clickItemPI = PendingIntent.getBroadcast(context, CLICK_LIST_ITEM_REQ_CODE, clickItemIntent, 0);
		rv.setPendingIntentTemplate(R.id.bookmarks_list, clickItemPI);
		
		return rv;
	}
	
	private Intent getPlayerServiceIntent(Context context) {
		return new Intent(context, PlayerService.class);
	}
	
	private SharedPreferences getPreferences(Context context) {
		// MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
		// changed it.
		return context.getSharedPreferences(WIDGET_PREF, Context.MODE_MULTI_PROCESS);
	}
	
	private RemoteViews getRemoteViews(Context context) {
		return new RemoteViews(context.getPackageName(), R.layout.widget_layout);

	}
	
	private int[] getWidgetIds(Context context) {
		// Ids of all placed instances of this provider; when none are placed the array is empty
		// and the onReceive redraw loop does nothing.
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, RadiocentWidgetProvider.class));
	}
	
	private void printDebug(Object obj) {
		// Logs under the tag RadioLog only while debug is true, printing the word null for a null
		// argument.
		if (debug) {
			if (obj == null) {
				Log.d("RadioLog", "Radiocent widget. " + "null");
			} else {
				Log.d("RadioLog", "Radiocent widget. " + obj.toString());
			}
		}
	}
}

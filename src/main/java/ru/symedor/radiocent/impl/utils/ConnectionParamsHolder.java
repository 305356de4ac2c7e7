/*
 * Shared string constants for intents exchanged between the UI, the player service and the widget
 * service. Commands and events are sent as values in the extra keyed by ACTION_PARAM, as
 * BootReceiver does with STOP_SERVICE_ACTION. The *_PARAM names are extra keys that carry each
 * command's data. The package-qualified *_BROADCAST_ACTION strings are the intent actions used for
 * broadcasts between those components. Sender and receiver match only by equal strings, so a value
 * changed here changes what both sides see only if both refer to the constant.
 */
package ru.symedor.radiocent.impl.utils;

public class ConnectionParamsHolder {
    /**
     * Extra key under which every *_ACTION value in this class is carried.
     */
    public static final String ACTION_PARAM = "action";
    
    // UI -> PlayService
    public static final String START_CONNECTION_ACTION = "start_connection";
    public static final String CHANGE_PROGRESS_ACTION = "change_progress";
    public static final String PLAY_ACTION = "play";
    public static final String STOP_ACTION = "stop";
    public static final String PAUSE_TIMER_ACTION = "pause_timer";
    public static final String BREAK_TIMER_ACTION = "break_timer";
    public static final String CHANGE_TIMER_TIME_ACTION = "change_timer_time";
    public static final String SEEKBAR_CHANGE_ACTION = "seekbar_change";
    public static final String SET_REC_MODE_ACTION = "set_rec_mode";
    /**
     * Sent by BootReceiver after boot to stop PlayerService.
     */
    public static final String STOP_SERVICE_ACTION = "stop_service";
    
    // PlayService -> UI
    public static final String CONNECTION_ACTION = "connection";
    public static final String FAIL_SYNCHRONIZATION_ACTION = "fail_synchronization";
    public static final String LOAD_ACTION = "load";
    public static final String ERROR_ACTION = "error";
    public static final String PLAYER_START_ACTION = "player_start";
    public static final String PLAYER_PAUSE_ACTION = "player_pause";
    public static final String START_SYNCHRONIZE_ACTION = "start_synchronize";
    public static final String CHANGE_META_ACTION = "change_meta";
    
    // Other
    public static final String REC_SONG_DONE_ACTION = "rec_song_done";
    
    /**
     * Extra keys that carry data alongside an action value in the same intent.
     */
    public static final String ERROR_CODE_PARAM = "error_code";
    public static final String META_INFO_PARAM = "meta_info";
    public static final String TIME_FOR_TIMER = "time_for_timer_param";
    public static final String NET_BUFFER_LENGHT_PARAM = "rec_mode";
    public static final String SET_NET_BUFFER_LENGHT_ACTION = "set_net_buffer_lenght";
    
    
    public static final String UPDATE_WIDGET_ACTION = "update_widget";
    public static final String CLICK_WIDGET_STATION_ACTION = "click_widget_station";
    
    // PlayService -> WidgetService
    public static final String SERVICE_BROADCAST_ACTION = "ru.symedor.radiocent.PlayerService";
    // GUI -> WidgetService
    public static final String WIDGET_BROADCAST_ACTION = "ru.symedor.radiocent.widget";
    // PlayService -> GUI
    public static final String MAIN_BROADCAST_ACTION = "ru.symedor.radiocent.MainActivity";
    

    /**
     * Recording start and stop commands, compared by their string values.
     */
    public static final String REC_START_ACTION = "rec_start";
    public static final String REC_STOP_ACTION = "rex_stop";
    
    public static final String REFRESH_PROXY_ACTION = "refresh_proxy";
    public static final String SOURCE_PARAM = "source_param";
    
    
   
    public static final String UPLOAD_SOURCE_ACTION = "upload_source";
    public static final String DOWNLOAD_SOURCE_ACTION = "download_source";
    public static final String REMOVE_BOOKMARK_ACTION = "remove_bookmark";
    public static final String ADD_BOOKMARK_ACTION = "add_bookmark";
    public static final String REFRESH_BOOKMARKS_ACTION = "refresh_bookmarks";
    
    public static final String REC_MODE_PARAM = "rec_mode";
    
    public static final String REFRESH_EQ_ACTION = "refresh_eq";
    
    public static final String PERCENT_PARAM = "load_percen";
    
    public static final String REFRESH_SOURCE_ACTION = "refresh_source";
    
    public static final String SYNCHRONIZE_SOURCE = "synchronize_source";
    
    public static final String DATE_PARAM = "date";
    
    
    
    /**
     * Intent action strings and market: URIs for two external apps. The market: scheme opens the
     * app's store details page.
     */
    public static final String FILETONET_SEND_CONTENT_ACTION = "ru.symedor.filetonet.intent.action.SEND";
    public static final String FILE_TO_NET_PLAY_URL = "market://details?id=ru.symedor.filetonet";
    
    public final static String LOVIVK_SEND_CONTENT_ACTION = "com.lovivk.intent.action.SEND";
    public final static String LOVIVK_PLAY_URL = "market://details?id=com.lovivk";
    
}

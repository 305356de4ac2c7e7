package ru.symedor.radiocent.view.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import ru.symedor.radiocent.impl.utils.BootReceiver;
import ru.symedor.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.Utils;

/*
* TimerDialogFragment is responsible for drawing dialog 
* for setting timer and alarm for this application.
* The timer fires once at the chosen time today;
* the alarm fires every day at the chosen time and plays
* the stored alarm radio station.
* Timers and alarms are scheduled via {@link AlarmManager}.
* Timer or alarm both can be switched on or off in the dialog.
* When timer or alarm is set, the user sees a toast telling
* how long until it will be triggered.
*/
public class TimerDialogFragment extends DialogFragment {

	/*
	 * Tags of the dialog tabs.
	 */
	public static final String TAB_TIMER = "tab_timer";
	public static final String TAB_ALARM = "tab_alarm";
	private static final String TAB_TAG = "tab_tag";

	private PropertiesManagementService propertiesMS;
	private IRadioStationManagementService radioMS;
	
	// pending intent to initialize timer
	private PendingIntent timerPendingIntent;
	
	// pending intent to initialize alarm
	private PendingIntent alarmPendingIntent;
	
	// alarm manager, responsible for timer or alarm scheduling 
	private AlarmManager alarmManager;
	
	// two time picker components, one for timer
	// and one for alarm
	private TimePicker timerTimePicker;
	private TimePicker alarmTimePicker;
	
	// callback for alarm and timer on or off status change
	private SetTimerListener listener;
	
	// tabs for timer and alarm
	private TabHost tabHost;
	
	// broadcast receiver enabled while an alarm is set,
	// so that the alarm is restored after device reboot
	private ComponentName bootReceiver;
	
	// package manager to enable or disable the boot receiver
	private PackageManager packageManager;
	
	// current tab identification
	private String currentTab = null;
	
	/*
	 * Method to get instance of dialog fragment. 
	 */
	public static TimerDialogFragment getInstance(String tab) {
		TimerDialogFragment dialog = new TimerDialogFragment();
		Bundle args = new Bundle();
		args.putString(TAB_TAG, tab);
		dialog.setArguments(args);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IFactoryService factoryService = FactoryService
				.getInstance(getActivity());
		propertiesMS = factoryService.getPropertiesMS();
		radioMS = factoryService.getRadioStationMS();
		
		// obtain alarm manager to conduct all required operations
		alarmManager = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		
		// create timer pending intent
		Intent timerIntent = new Intent(getActivity(),
				TimerManagerBroadcastReceiver.class);
		timerPendingIntent = PendingIntent.getBroadcast(getActivity(),
				0, timerIntent, 0);
		
		// create alarm pending intent
		Intent alarmIntent = new Intent(getActivity(),
				AlarmManagerBroadcastReceiver.class);
		alarmPendingIntent = PendingIntent.getBroadcast(getActivity(),
				0, alarmIntent, 0);
				
		bootReceiver = new ComponentName(getActivity(), BootReceiver.class);
		packageManager = getActivity().getPackageManager();
		
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.timer_layout, container, false);
		
		if (currentTab == null)
			currentTab = getArguments().getString(TAB_TAG,
					TAB_TIMER);
		
		// find tabs for tabhost
		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TIMER);
		tabSpec.setIndicator(getString(R.string.timer_title));
		tabSpec.setContent(R.id.tabTimer);
		tabHost.addTab(tabSpec);
		
		// now start with timer tab.
		timerTimePicker = (TimePicker) view.findViewById(R.id.timerTimePicker);
		timerTimePicker.setIs24HourView(true);
		Calendar currentPeriod = Calendar.getInstance();
		// five minutes from now, the minutes carried into the hour
		Calendar timerPeriod = Calendar.getInstance();
		timerPeriod.add(Calendar.MINUTE, 5);
		timerTimePicker.setCurrentHour(timerPeriod
				.get(Calendar.HOUR_OF_DAY));
		timerTimePicker.setCurrentMinute(timerPeriod.get(Calendar.MINUTE));
		
		// set status text
		TextView timerStatusTV = (TextView) view.findViewById(R.id.timerStatus);
	    AssetManager assetManager = getActivity().getAssets();
		TypeFaceUtils.setNormalType(timerStatusTV, assetManager);
		if (propertiesMS.isTimerOn())
			timerStatusTV.setText(R.string.on_title);
		else
			timerStatusTV.setText(R.string.off_title);
		
		// set timer on
		view.findViewById(R.id.enableTimer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// current timer settings from timer picker
						int currentHour = timerTimePicker.getCurrentHour();
						int currentMinute = timerTimePicker.getCurrentMinute();
						
						/*
						 * The timer fires today only, so a time that
						 * has already passed is rejected.
						 */
						Calendar alarmTime = Calendar.getInstance();
						alarmTime.set(Calendar.HOUR_OF_DAY, currentHour);
						alarmTime.set(Calendar.MINUTE, currentMinute);
						alarmTime.set(Calendar.SECOND, 0);
						if (alarmTime.getTimeInMillis() < System.currentTimeMillis()) {
							Toast.makeText(getActivity(), R.string.error_timer_in_past, Toast.LENGTH_LONG).show();
						}
						else {
							// lets set timer on and remember current settings
							alarmManager.cancel(timerPendingIntent);
							alarmManager.set(AlarmManager.RTC_WAKEUP,
									alarmTime.getTimeInMillis(),
									timerPendingIntent);
							propertiesMS.setTimerStatus(true);
							
							// notice the user when timer will be triggered
							long timeBeforeTimerFired = alarmTime
									.getTimeInMillis() - System.currentTimeMillis();
							StringBuilder builder = new StringBuilder();
							builder.append(getString(R.string.timer_on)).append(
									" ").append(
									Utils.getDurationHoursAndMinutes(timeBeforeTimerFired));
							Toast.makeText(getActivity(), builder.toString(),
									Toast.LENGTH_SHORT).show();
		
							// inform that the timer was set on
							if (listener != null)
								listener.setTimerOn();
							
							TimerDialogFragment.this.dismiss();
						}
					}
				});

		// set timer off
		view.findViewById(R.id.disableTimer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alarmManager.cancel(timerPendingIntent);
						propertiesMS.setTimerStatus(false);
						Toast.makeText(getActivity(), R.string.timer_off,
								Toast.LENGTH_SHORT).show();
						// inform that the timer was set off
						if (listener != null)
							listener.setTimerOff();
						TimerDialogFragment.this.dismiss();
					}
				});
		
		// now alarm tab.
		tabSpec = tabHost.newTabSpec(TAB_ALARM);
		tabSpec.setIndicator(getString(R.string.alarm_title));
		tabSpec.setContent(R.id.tabAlarm);
		tabHost.addTab(tabSpec);
		
		// now do alarm tab related stuff.
		alarmTimePicker = (TimePicker) view.findViewById(R.id.alarmTimePicker);
		alarmTimePicker.setIs24HourView(true);
		
		// set current alarm period if set before
		if (propertiesMS.isAlarmOn()) {
			alarmTimePicker.setCurrentHour(propertiesMS.getAlarmHour());
			alarmTimePicker.setCurrentMinute(propertiesMS.getAlarmMinute());
		}
		// or init alarm by default
		else {
			alarmTimePicker.setCurrentHour(currentPeriod
					.get(Calendar.HOUR_OF_DAY) + 1);
			alarmTimePicker.setCurrentMinute(currentPeriod.get(Calendar.MINUTE));
		}
		
		// set alarm status text by current data as well
		TextView alarmStatusTV = (TextView) view.findViewById(R.id.alarmStatus);
		TypeFaceUtils.setNormalType(alarmStatusTV, assetManager);
		if (propertiesMS.isAlarmOn())
			alarmStatusTV.setText(R.string.on_title);
		else
			alarmStatusTV.setText(R.string.off_title);
		
		// set alarm playable source
		TextView alarmSourceTV = (TextView) view.findViewById(R.id.alarmSource);
		TypeFaceUtils.setBoldType(alarmSourceTV, assetManager);
		String alarmSourceId = propertiesMS.getAlarmSource();
		if (StringUtils.isEmpty(alarmSourceId))
			alarmSourceTV.setText("");
		else {
			IPlayable alarmSourceIPlayable = radioMS
					.getRadioStationById(alarmSourceId);
			if (alarmSourceIPlayable == null)
				alarmSourceTV.setText("");
			else
				alarmSourceTV.setText(alarmSourceIPlayable.getName());
		}
		
		// set alarm on
		view.findViewById(R.id.enableAlarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int currentHour = alarmTimePicker.getCurrentHour();
						int currentMinute = alarmTimePicker.getCurrentMinute();
						
						// initialize time for alarm firing
						Calendar alarmTime = Calendar.getInstance();
						alarmTime.set(Calendar.HOUR_OF_DAY,
								currentHour);
						alarmTime.set(Calendar.MINUTE, currentMinute);
						alarmTime.set(Calendar.SECOND, 0);
						
						// cancel a previously set alarm before scheduling a new one
						alarmManager.cancel(alarmPendingIntent);
						
						// a time already passed today fires tomorrow
						if (alarmTime.getTimeInMillis() < System
								.currentTimeMillis()) {
							alarmTime.set(Calendar.DATE,
									alarmTime.get(Calendar.DATE) + 1);
						}
						
						// init alarm once in every day
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
								alarmTime.getTimeInMillis(),
								AlarmManager.INTERVAL_DAY, alarmPendingIntent);
						
						// set broadcast receiver to be enabled
						packageManager.setComponentEnabledSetting(bootReceiver,
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);
						propertiesMS.setAlarmOn(true);
						propertiesMS.setAlarmHour(currentHour);
						propertiesMS.setAlarmMinute(currentMinute);
						
						// display message about when alarm will fire
						long timeBeforeAlarmFired = alarmTime
								.getTimeInMillis() - System.currentTimeMillis();
						StringBuilder builder = new StringBuilder();
						builder.append(getString(R.string.alarm_on)).append(
								" ").append(
								Utils.getDurationHoursAndMinutes(timeBeforeAlarmFired));
						Toast.makeText(getActivity(), builder.toString(),
								Toast.LENGTH_SHORT).show();
						// inform that the alarm was set on
						if (listener != null)
							listener.setAlarmOn();
						TimerDialogFragment.this.dismiss();
					}
				});

		// set alarm off
		view.findViewById(R.id.disableAlarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alarmManager.cancel(alarmPendingIntent);
						
						packageManager.setComponentEnabledSetting(
								bootReceiver,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
						
						propertiesMS.setAlarmOn(false);
						Toast.makeText(getActivity(), R.string.alarm_off,
								Toast.LENGTH_SHORT).show();
						// inform that the alarm was set off
						if (listener != null)
							listener.setAlarmOff();
						TimerDialogFragment.this.dismiss();
					}
				});

		tabHost.setCurrentTabByTag(currentTab);
		
		return view;
	}
	
	// keep the retained dialog from being dismissed on screen rotations
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setOnDismissListener(null);
		super.onDestroyView();
	}
	
	// on instance state save persist current tab
	@Override
	public void onSaveInstanceState(Bundle outState) {
		currentTab = tabHost.getCurrentTabTag();
		super.onSaveInstanceState(outState);
	}

	// method to inform that someone set alarm or timer on and off
	public void setListener(SetTimerListener listener) {
		this.listener = listener;
	}

	/*
	 * SetTimerListener: interface describing callbacks for timer and
	 * alarm on and off.
	 */
	public interface SetTimerListener {
		
		public void setTimerOn();
		
		public void setTimerOff();
		
		public void setAlarmOn();
		
		public void setAlarmOff();
		
	}
}

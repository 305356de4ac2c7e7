/*
 * Shows a splash screen and, on the first start after the installed program version changes,
 * unpacks the application databases, records the new version, the update date and a default
 * country, then reconnects the station and filter services to the new files. An AppLoader task
 * does this work off the main thread and posts status text to the screen. It then opens
 * MainActivity or ModernMainActivity, depending on the stored skin, and closes itself. The running
 * task is kept across configuration changes, so only one runs per launch.
 */
package ru.symedor.radiocent.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.TypeFaceUtils;
import ru.symedor.radiocent.impl.utils.Unpacker;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.obnolio.utilcommons.Utils;

/**
 * Активность, отображающая заставку радиостанции.
 * Разархивирует базы данных приложения,
 * и запускает главную активность. 
 * 
 */
public class LoaderActivity extends Activity
{
	private final void printDebug(Object o)
	{
	}
	private class AppLoader extends AsyncTask<Void, Void, Void>
	{
		// The splash that shows the labels and is closed at the end: after a configuration change
		// onCreate hands the retained task the new instance.
		private LoaderActivity activity = LoaderActivity.this;

		@Override
		protected Void doInBackground(Void... params)
		{
			int installedVersion = Utils.getProgramVersion(getApplicationContext());
			// Installation runs only when the version reported by Utils differs from the one
			// stored in the properties service; otherwise the task just waits and moves on.
			if (installedVersion != propertiesMS.getCurrentProgramVersion())
			{
				// doInBackground runs off the main thread, so label changes are posted to the UI
				// thread.
				runOnUiThread(new Runnable() 
				{					
					public void run() 
					{
						activity.loadActionTV.setText(R.string.installation_title);						
					}
				});
				printDebug("INSTALL start");
				//распаковываем БД
				Unpacker unpacker = new Unpacker(getBaseContext(),propertiesMS.getCurrentProgramVersion());
				unpacker.unpack();
				propertiesMS.setProgrammVersion(installedVersion);

				propertiesMS.setUpdateStationsDate(new Date());
				//первый запуск программы, проставляем страну по умолчанию,
				//если пользователь ничего не выберет
				if (propertiesMS.getCurrentCountry()== -100)
				{
					propertiesMS.setCurrentCountry( Integer.parseInt(getString(R.string.default_country)) );
				}
				runOnUiThread(new Runnable() 
				{					
					public void run() 
					{
						activity.loadActionTV.setText(R.string.loading_title);						
					}
				});
				IRadioStationManagementService rsMS = factory.getRadioStationMS();
				IFiltersManagementService fMS = factory.getFiltersMS();
				// The database files were just replaced, so both services reconnect to them.
				rsMS.reconnectToBase(getBaseContext());
				fMS.reconnectToBase(getBaseContext());
				printDebug("INSTALL stop");
			}
			try {
				// Holds the splash for one second on every launch, including when nothing was
				// installed.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {		
			super.onPostExecute(result);
			Intent mainIntent = null;
			// Skin 0 selects MainActivity; any other value selects ModernMainActivity.
			if(propertiesMS.getCurrentSkin() == 0)
			{
				mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			}
			else
			{
				mainIntent = new Intent(getApplicationContext(), ModernMainActivity.class);
			}
			activity.startActivity(mainIntent);
			// Finishing removes the splash from the back stack, so Back from the main screen does
			// not return here.
			activity.finish();
		}
	}
	private AppLoader appLoader;
	private IFactoryService factory;
	private PropertiesManagementService propertiesMS;
	private TextView loadActionTV;
	private TextView loadAppTV;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.loader_layout);
		loadActionTV = (TextView)findViewById(R.id.loadingActionLabel);
		TypeFaceUtils.setNormalType(loadActionTV, getAssets());
		loadAppTV = (TextView)findViewById(R.id.loadAppLabel);
		TypeFaceUtils.setNormalType(loadAppTV, getAssets());
		// The factory and properties service must be set before the task executes, because
		// doInBackground reads both fields.
		factory = FactoryService.getInstance(this.getApplicationContext());
		propertiesMS = factory.getPropertiesMS();
		// After a configuration change the previous AppLoader is handed back and no second install
		// starts; on a fresh start this is null and a new task runs.
		appLoader = (AppLoader)getLastNonConfigurationInstance();
		if (appLoader == null)
		{
			appLoader = new AppLoader();
			appLoader.execute();
		}
		else
		{
			appLoader.activity = this;
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return appLoader;
	}
	
	
}

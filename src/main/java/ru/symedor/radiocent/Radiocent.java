/*
 * Sets up app-wide state when the process starts. It gets the shared service factory, hands its
 * network management service to a connectivity receiver registered for connectivity-change
 * broadcasts, and stores in the properties service a Device built from the isPhone boolean
 * resource. The receiver instance is kept in a field so that onTerminate can unregister it.
 */
package ru.symedor.radiocent;

import android.app.Application;
import android.content.IntentFilter;

import ru.symedor.radiocent.impl.domain.Device;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.obnolio.utilcommons.network.ConnectivityReceiver;

/**
 * Общий класс приложения.
 *
 */

public class Radiocent extends Application{

	private IFactoryService factoryService;
	private ConnectivityReceiver connectivityReceiver;
	private PropertiesManagementService propertiesMS;

	public void onCreate(){

		factoryService = FactoryService.getInstance(this.getApplicationContext());
		propertiesMS = factoryService.getPropertiesMS();
		INetworkManagementService networkMS = factoryService.getNetworkMS();

		connectivityReceiver = new ConnectivityReceiver(networkMS);
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		boolean isPhone = getResources().getBoolean(R.bool.isPhone);
		Device device = new Device(isPhone);
		propertiesMS.setDevice(device);

		super.onCreate();
	}

	@Override
	public void onTerminate() {

		// This must be the same instance registered in onCreate, since Android refuses to
		// unregister a receiver it never registered.
		this.unregisterReceiver(connectivityReceiver);

		super.onTerminate();
	}
}

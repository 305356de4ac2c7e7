/*
 * Opens the main screen when a notification is tapped, choosing MainActivity for skin 0 and
 * ModernMainActivity otherwise, then finishes so it never stays on screen.
 */
package ru.symedor.radiocent.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;

public class NotificationClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PropertiesManagementService propertiesMS = FactoryService.getInstance(this.getApplicationContext()).getPropertiesMS();
		//запускаем главную активность
		Intent intent = null;
		if(propertiesMS.getCurrentSkin() == 0)
		{
			intent = new Intent(this.getApplicationContext(), MainActivity.class);
		}
		else
		{
			intent = new Intent(this.getApplicationContext(), ModernMainActivity.class);
		}
		// NEW_TASK together with CLEAR_TOP brings an existing main activity to the front and
		// clears activities above it, rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}

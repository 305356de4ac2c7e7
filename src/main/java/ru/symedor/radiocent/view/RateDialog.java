/*
 * Activity in dialog style that asks the user to rate the app. Rate opens the store page and sets
 * the show-rate flag. Share sends a plain-text message. Later and Back set that flag when the
 * checkbox is ticked, or otherwise store the current time as the rate date.
 */
package ru.symedor.radiocent.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import java.util.Date;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;

public class RateDialog extends Activity {

	private static final String APP_URL = "market://details?id=ru.symedor.radiocent";

	private IPropertiesManagementService propertiesMS;

	private CheckBox dontShowCheck;
	
	@Override
	public void onBackPressed() {
		// Back and Later follow the same rule, so closing either way records the choice the same
		// way.
		if(dontShowCheck.isChecked()) {
			propertiesMS.setShowRate(true);
		} else {
			propertiesMS.setRateDate(new Date());
		}
		super.onBackPressed();
	}
	
	/**
	 * Не сейчас
	 * @param v
	 */
	public void onLater(View v) {
		if(dontShowCheck.isChecked()) {
			propertiesMS.setShowRate(true);
		} else {
			propertiesMS.setRateDate(new Date());
		}
		finish();
	}
	
	/**
	 * Оценить
	 * @param v
	 */
	public void onRate(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
        startActivity(intent);
        propertiesMS.setShowRate(true);
		finish();
	}
	
	/**
	 * Поделиться
	 * @param v
	 */
	public void onShare(View v) {
		Intent socialIntent= new Intent(Intent.ACTION_SEND);
		socialIntent.setType("text/plain");
		socialIntent.putExtra(Intent.EXTRA_TEXT, ""+getString(R.string.share_app_text));
		// Unlike the other buttons, sharing leaves the dialog open.
		startActivity(socialIntent);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Holo dialog theme is applied only above API 10, and before setContentView so the
		// layout is inflated with it.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			setTheme(android.R.style.Theme_Holo_Light_Dialog);
		}
		Context cxt = this.getApplicationContext();
		propertiesMS = FactoryService.getInstance(cxt).getPropertiesMS();
		setContentView(R.layout.rate_layout);
		// Looked up after the layout is set; onBackPressed and onLater read it.
		dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
	}
	
}

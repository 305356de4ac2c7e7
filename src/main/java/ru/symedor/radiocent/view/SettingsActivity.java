/*
 * Shows the app's settings screen and ties each setting to an action. Recording-mode and
 * network-buffer changes are broadcast to the player service, song length goes to the song
 * management service, and the save folder, proxy settings and locks go through the properties
 * management service. onCreate must run first, because it fills propertiesMS and the preference
 * fields that every listener reads. Proxy fields follow a two-level rule: the proxy checkbox gates
 * the address, the port and the auth toggle, and the auth toggle also gates the login and password
 * fields.
 */
package ru.symedor.radiocent.view;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.exception.CreateFactoryException;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.filesystem.filedialog.FileDialog;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener{
	private IFactoryService factory;
	private ISongManagementService songMS;
	private IPropertiesManagementService propertiesMS;
	/**
	 * Request code for the folder picker started from the storage preference; onActivityResult
	 * acts only on this code.
	 */
	protected static final int PICK_DIRECTORY_REQ = 1001;
	private ListPreference recModeList;
	private Preference storagePref;
	private Preference proxyAddressPref;
	private Preference proxyPortPref;
	private CheckBoxPreference proxyAuthEnabledPref;
	private Preference proxyLoginPref;
	private Preference proxyPasswordPref;
	private Preference syncAccountPref;
	
	/**
	 * Keeps the recording mode list disabled while the record lock is checked (newValue true
	 * disables it, false enables it); returning true lets the framework store the checkbox value.
	 */
	private OnPreferenceChangeListener recordLockListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean lock = (Boolean)newValue;
			recModeList.setEnabled(!lock);
			return true;
		}
	};
	private GoogleAccountCredential credential;

	private static final int ACCOUNT_PICKER_REQ = 1000;


	/**
	 * The home item is the up arrow enabled in onCreate and closes the screen; every item, home
	 * included, is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}	
	/**
	 * Shared handler that branches on the preference key; returning false rejects the edit so the
	 * stored value stays as it was, and any key not matched here is accepted unchanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("rec_mode")) {
			Intent playerIntent = getBroadcastIntent();
			playerIntent.putExtra("action", "set_rec_mode");
			playerIntent.putExtra("rec_mode",newValue.toString());
			sendBroadcast(playerIntent);
		} else if (preference.getKey().equals("length_song")) {
			// The song management service is looked up only on the first length change and then
			// kept in songMS for later edits.
			if (songMS == null) {
				try {
					factory = FactoryService.getInstance();
				} catch (CreateFactoryException e) {
					printDebug("Create SongMS for preferences. " + e.getDescription());
				}
				songMS = factory.getSongMS();
			}
			// Input that is not a whole number, such as "abc", makes parseInt throw; the edit is
			// then rejected and setValidLengthSong is never called.
			int sec = -1;
			try {
				sec = Integer.parseInt(newValue.toString());
				printDebug(sec + "");
			} catch (NumberFormatException e) {
				return false;
			}
			songMS.setValidLengthSong(sec);
		} else if (preference.getKey().equals("net_buffer")) {
			// Text longer than four characters is rejected before parsing, which caps digit-only
			// input at 9999; for example "12000" is refused and "2048" is sent.
			if (newValue.toString().length() > 4) {
                return false;
            }
			int buffer = -1;
			try {
				buffer = Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				return false;
			}
			Intent playerIntent = getBroadcastIntent();
			playerIntent.putExtra("action", "set_net_buffer_lenght");
			playerIntent.putExtra("rec_mode",buffer);
			sendBroadcast(playerIntent);
		} else if (preference.getKey().equals("orientation_lock")) {
            propertiesMS.setChangeOrientationLock(true);
        }
		return true;
	}


	/**
	 * Only a successful folder pick with a non-empty path updates the stored folder and the
	 * storage summary; a cancelled pick or an empty path leaves both as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_DIRECTORY_REQ:
			if (resultCode == Activity.RESULT_OK) {
				String folder = data.getStringExtra("RESULT_FOLDER");
				if (!StringUtils.isEmpty(folder)){
					propertiesMS.setSongSavedDirertory(folder);
					storagePref.setSummary(folder);
				}
			}
			break;
		case ACCOUNT_PICKER_REQ:
			if (resultCode == Activity.RESULT_OK) {
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (!StringUtils.isEmpty(account)){
					propertiesMS.setSyncAccount(account);
					propertiesMS.setChangeSyncAccount(true);
					syncAccountPref.setSummary(account);
				}
			}
			break;
		default:
			break;
		}
	}


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar exists only from API 11, so older devices skip this block, and the
		// SuppressLint on onCreate covers the newer calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
			}
		}
		addPreferencesFromResource(R.layout.settings_layout);

		credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");

		// propertiesMS must be set before the lines below, because they read stored state from it
		// to build the initial summaries and enabled flags.
		factory = FactoryService.getInstance(this);
		propertiesMS = factory.getPropertiesMS(null);
		recModeList = (ListPreference) findPreference("rec_mode");
		recModeList.setOnPreferenceChangeListener(this);
		// The starting enabled state comes from the stored lock; after that, recordLockListener
		// keeps it in step with the checkbox.
		recModeList.setEnabled(!propertiesMS.recordIsLocked());

		CheckBoxPreference recordLockPref = (CheckBoxPreference) findPreference("record_lock");			
		recordLockPref.setOnPreferenceChangeListener(recordLockListener);

		CheckBoxPreference orientationLockPref = (CheckBoxPreference) findPreference("orientation_lock");			
		orientationLockPref.setOnPreferenceChangeListener(this);


		EditTextPreference lengthSongPref = (EditTextPreference) findPreference("length_song");			
		lengthSongPref.setOnPreferenceChangeListener(this);

		EditTextPreference netBufferPref = (EditTextPreference) findPreference("net_buffer");			
		netBufferPref.setOnPreferenceChangeListener(this);

		final SettingsActivity context = this;
		storagePref = findPreference("storage");
		// Shows the saved song directory, or the old save directory when none is set; the picker
		// below uses the same expression as its start path.
		storagePref.setSummary(propertiesMS.getSongSavedDirertory() == null ? propertiesMS.getOldSaveDir() : propertiesMS.getSongSavedDirertory());
		storagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(context.getApplicationContext(), FileDialog.class);
				intent.putExtra("START_PATH", propertiesMS.getSongSavedDirertory() == null ? propertiesMS.getOldSaveDir() : propertiesMS.getSongSavedDirertory());
				intent.putExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", false);
				// 1 selects directories
				intent.putExtra("SELECT_MODE", 1);
				// The chosen folder comes back through onActivityResult under PICK_DIRECTORY_REQ.
				startActivityForResult(intent, PICK_DIRECTORY_REQ);
				return true;
			}
		});				

		syncAccountPref = findPreference("sync_account");
		syncAccountPref.setSummary(propertiesMS.getSyncAccount());
		syncAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picked account comes back through onActivityResult under ACCOUNT_PICKER_REQ.
				startActivityForResult(credential.newChooseAccountIntent(), ACCOUNT_PICKER_REQ);
				return true;
			}
		});
		

		proxyAddressPref = findPreference("proxy_address");
		proxyAddressPref.setSummary(propertiesMS.getProxyAddress());		
		// The address and port listeners copy the new text into the summary, so the screen shows
		// the value without reopening.
		proxyAddressPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});


		proxyPortPref = findPreference("proxy_port");
		proxyPortPref.setSummary(propertiesMS.getProxyPort());		
		proxyPortPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		proxyAuthEnabledPref = (CheckBoxPreference) findPreference("proxy_authorization_enabled");

		proxyLoginPref = findPreference("proxy_login");
		proxyLoginPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		proxyLoginPref.setSummary(propertiesMS.getProxyAuthLogin());

		proxyPasswordPref = findPreference("proxy_password");
		// The password summary is always the mask and never the real text; on a later edit, empty
		// text clears the summary.
		if (!StringUtils.isEmpty(propertiesMS.getProxyAuthPassword())){
			proxyPasswordPref.setSummary("******");
		}

		proxyPasswordPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().length()>0){
					proxyPasswordPref.setSummary("******");
				}else{
					proxyPasswordPref.setSummary(null);
				}
				return true;
			}
		});
		
		// Initial enabled states are set from the stored flags; the proxy checkbox listener below
		// repeats the same rule, so the two must stay identical.
		if (propertiesMS.proxyIsEnabled()) {
			proxyAddressPref.setEnabled(true);
			proxyPortPref.setEnabled(true);
			proxyAuthEnabledPref.setEnabled(true);
			if (propertiesMS.proxyAuthIsEnabled()){
				proxyLoginPref.setEnabled(true);
				proxyPasswordPref.setEnabled(true);
			}else {
				proxyLoginPref.setEnabled(false);
				proxyPasswordPref.setEnabled(false);
			}
		}else{
			proxyAddressPref.setEnabled(false);
			proxyPortPref.setEnabled(false);
			proxyAuthEnabledPref.setEnabled(false);
			proxyLoginPref.setEnabled(false);
			proxyPasswordPref.setEnabled(false);
		}

		CheckBoxPreference proxyEnabledPref = (CheckBoxPreference) findPreference("proxy_enabled");
		proxyEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// When the proxy is enabled, login and password follow the auth flag stored in
				// propertiesMS, not the auth checkbox widget.
				boolean enabled = (Boolean)newValue;
				if (enabled) {
					proxyAddressPref.setEnabled(true);
					proxyPortPref.setEnabled(true);
					proxyAuthEnabledPref.setEnabled(true);
					if (propertiesMS.proxyAuthIsEnabled()){
						proxyLoginPref.setEnabled(true);
						proxyPasswordPref.setEnabled(true);
					}else {
						proxyLoginPref.setEnabled(false);
						proxyPasswordPref.setEnabled(false);
					}
				}else{
					proxyAddressPref.setEnabled(false);
					proxyPortPref.setEnabled(false);
					proxyAuthEnabledPref.setEnabled(false);
					proxyLoginPref.setEnabled(false);
					proxyPasswordPref.setEnabled(false);
				}
				// Both proxy checkboxes mark the proxy configuration as changed in the properties
				// service whenever they are toggled.
				propertiesMS.setProxyChanged(true);
				return true;
			}
		});
		proxyAuthEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = (Boolean)newValue;
				if (enabled){
					proxyLoginPref.setEnabled(true);
					proxyPasswordPref.setEnabled(true);
				}else {
					proxyLoginPref.setEnabled(false);
					proxyPasswordPref.setEnabled(false);
				}
				propertiesMS.setProxyChanged(true);
				return true;
			}
		});

	}

	/**
	 * Implicit broadcast carrying an "action" extra; the player service must listen for this same
	 * action string to receive recording-mode and buffer updates.
	 */
	private Intent getBroadcastIntent() {
		return new Intent("ru.symedor.radiocent.PlayerService");
	}

	private void printDebug(Object obj) {
	}
}

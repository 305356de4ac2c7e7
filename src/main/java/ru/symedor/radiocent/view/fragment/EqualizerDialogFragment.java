/*
 * Dialog that edits equalizer bands and a reverb level stored in the properties service and tells
 * the player to apply them. onCreateView sets each VerticalSeekBar from getEQParam with an offset
 * of 10, builds a list of presets keyed by those bar objects, and feeds it to a spinner. Moving a
 * bar, by hand or through a preset, calls updateFX. updateFX maps the bar's tag to a key, writes
 * the value back minus 10 and sends a broadcast. propertiesService is set in onCreate and must
 * exist before any bar reports a change.
 */
package ru.symedor.radiocent.view.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.obnolio.viewcommons.views.VerticalSeekBar;

public class EqualizerDialogFragment extends DialogFragment {

	public static EqualizerDialogFragment getInstance() {
		return new EqualizerDialogFragment();
	}

	private IPropertiesManagementService propertiesService;

	/**
	 * A named set of target progress values; its keys are the bar objects of one inflated view, so
	 * the presets only apply to the view they were built with.
	 */
	private class Preset {
		String name;
		Map<VerticalSeekBar, Integer> params;

		public Preset(String name, Map<VerticalSeekBar, Integer> params) {
			this.name = name;
			this.params = params;
		}
	}

	/**
	 * Spinner adapter over the fixed preset list; item ids are simply the positions.
	 */
	private class PresetAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Preset> presets;

		public PresetAdapter(LayoutInflater inflater, List<Preset> presets) {
			this.presets = presets;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return presets.size();
		}

		@Override
		public Preset getItem(int position) {
			return presets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call and the recycled row passed in is not reused; only
		 * the preset name is shown.
		 */
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			row = inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
			Preset preset = getItem(position);
			TextView nameTV = (TextView) row.findViewById(android.R.id.text1);
			nameTV.setText(preset.name);
			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched once here; both the initial bar values and every write in updateFX go through
		// it.
		propertiesService = FactoryService.getInstance(getActivity())
				.getPropertiesMS();
	}

	@SuppressLint({ "InlinedApi", "UseSparseArrays" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.equalizer_activity_title);
		View view = inflater.inflate(R.layout.equalizer_layout, parent, false);
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateFX(seekBar);
			}
		};
		VerticalSeekBar eq2 = (VerticalSeekBar) view.findViewById(R.id.eq2);
		// Stored values sit 10 below bar progress: a stored -4 gives progress 6, and updateFX
		// subtracts the 10 again, so both places must keep the same offset.
		eq2.setProgress(propertiesService.getEQParam(100) + 10);
		// The listener is attached after setProgress, so restoring the stored value does not write
		// it back or broadcast.
		eq2.setOnSeekBarChangeListener(seekBarListener);
		VerticalSeekBar eq3 = (VerticalSeekBar) view.findViewById(R.id.eq3);
		eq3.setProgress(propertiesService.getEQParam(310) + 10);
		eq3.setOnSeekBarChangeListener(seekBarListener);
		VerticalSeekBar eq4 = (VerticalSeekBar) view.findViewById(R.id.eq4);
		eq4.setProgress(propertiesService.getEQParam(600) + 10);
		eq4.setOnSeekBarChangeListener(seekBarListener);
		VerticalSeekBar eq5 = (VerticalSeekBar) view.findViewById(R.id.eq5);
		eq5.setProgress(propertiesService.getEQParam(1000) + 10);
		eq5.setOnSeekBarChangeListener(seekBarListener);
		VerticalSeekBar eq6 = (VerticalSeekBar) view.findViewById(R.id.eq6);
		eq6.setProgress(propertiesService.getEQParam(5000) + 10);
		eq6.setOnSeekBarChangeListener(seekBarListener);
		VerticalSeekBar eq8 = (VerticalSeekBar) view.findViewById(R.id.eq8);
		eq8.setProgress(propertiesService.getEQParam(13000) + 10);
		eq8.setOnSeekBarChangeListener(seekBarListener);
		SeekBar reverb = (SeekBar) view.findViewById(R.id.reverb);
		// Reverb has no offset: its progress is stored and read as is, and no preset touches it.
		reverb.setProgress(propertiesService.getEQReverb());
		reverb.setOnSeekBarChangeListener(seekBarListener);
		Spinner presetsSpinner = (Spinner) view
				.findViewById(R.id.spinnerPresets);
		List<Preset> presets = new ArrayList<EqualizerDialogFragment.Preset>();
		Map<VerticalSeekBar, Integer> params = new HashMap<VerticalSeekBar, Integer>();
		// The first entry has an empty name and no values; when the spinner reports its initial
		// selection at position 0, no bar moves and the stored settings stay as loaded.
		presets.add(new Preset("", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 10);
		params.put(eq4, 10);
		params.put(eq5, 10);
		params.put(eq6, 10);
		params.put(eq8, 10);
		// Default puts every bar at 10, which updateFX stores as 0; in the same way Classical's 4
		// on eq8 is stored as -6.
		presets.add(new Preset("Default", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 10);
		params.put(eq4, 10);
		params.put(eq5, 10);
		params.put(eq6, 8);
		params.put(eq8, 4);
		presets.add(new Preset("Classical", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 16);
		params.put(eq4, 15);
		params.put(eq5, 15);
		params.put(eq6, 14);
		params.put(eq8, 10);
		presets.add(new Preset("Club", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 14);
		params.put(eq3, 12);
		params.put(eq4, 10);
		params.put(eq5, 10);
		params.put(eq6, 4);
		params.put(eq8, 3);
		presets.add(new Preset("Dance", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 15);
		params.put(eq4, 14);
		params.put(eq5, 11);
		params.put(eq6, 5);
		params.put(eq8, 0);
		presets.add(new Preset("Bass", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 14);
		params.put(eq3, 10);
		params.put(eq4, 11);
		params.put(eq5, 12);
		params.put(eq6, 11);
		params.put(eq8, 13);
		presets.add(new Preset("Bass And Height", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 1);
		params.put(eq3, 1);
		params.put(eq4, 6);
		params.put(eq5, 11);
		params.put(eq6, 12);
		params.put(eq8, 14);
		presets.add(new Preset("Height", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 13);
		params.put(eq3, 12);
		params.put(eq4, 7);
		params.put(eq5, 8);
		params.put(eq6, 11);
		params.put(eq8, 13);
		presets.add(new Preset("Headphones", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 13);
		params.put(eq3, 14);
		params.put(eq4, 13);
		params.put(eq5, 10);
		params.put(eq6, 5);
		params.put(eq8, 5);
		presets.add(new Preset("Big hall", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 14);
		params.put(eq4, 15);
		params.put(eq5, 13);
		params.put(eq6, 9);
		params.put(eq8, 8);
		presets.add(new Preset("Pop", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 10);
		params.put(eq3, 10);
		params.put(eq4, 5);
		params.put(eq5, 10);
		params.put(eq6, 16);
		params.put(eq8, 10);
		presets.add(new Preset("Reggae", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 13);
		params.put(eq3, 6);
		params.put(eq4, 2);
		params.put(eq5, 7);
		params.put(eq6, 11);
		params.put(eq8, 12);
		presets.add(new Preset("Rock", params));
		params = new HashMap<VerticalSeekBar, Integer>();
		params.put(eq2, 13);
		params.put(eq3, 10);
		params.put(eq4, 6);
		params.put(eq5, 5);
		params.put(eq6, 11);
		params.put(eq8, 14);
		presets.add(new Preset("Tehno", params));
		PresetAdapter adapter = new PresetAdapter(inflater, presets);
		presetsSpinner.setAdapter(adapter);
		presetsSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View row, int position, long id) {
						Preset preset = (Preset) parent
								.getItemAtPosition(position);
						// setProgress reaches seekBarListener, so each bar a preset moves is
						// written through updateFX with its own broadcast; the HashMap gives no
						// fixed order for the bars.
						for (VerticalSeekBar seekBar : preset.params.keySet()) {
							seekBar.setProgress(preset.params.get(seekBar));
							seekBar.onSizeChanged();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		return view;
	}

	/**
	 * Called for every progress change, whether from the user or from a preset.
	 */
	public void updateFX(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// The tag must be a String holding a whole number; a null or non-numeric tag throws here.
		// Tags 1 to 5 and 7 map to the keys 100, 310, 600, 1000, 5000 and 13000, and 10 to reverb;
		// any other number only sends the broadcast.
		int tag = Integer.parseInt((String) seekBar.getTag());
		switch (tag) {
		case 1: {
			// Example: a bar at progress 16 stores 6 under key 100.
			propertiesService.setEQ(100, progress - 10);
			break;
		}
		case 2: {
			propertiesService.setEQ(310, progress - 10);
			break;
		}
		case 3: {
			propertiesService.setEQ(600, progress - 10);
			break;
		}
		case 4: {
			propertiesService.setEQ(1000, progress - 10);
			break;
		}
		case 5: {
			propertiesService.setEQ(5000, progress - 10);
			break;
		}
		case 7: {
			propertiesService.setEQ(13000, progress - 10);
			break;
		}
		case 10: {
			propertiesService.setEQReverb(progress);
			break;
		}
		default:
			break;
		}

		// Sent after every call whatever the tag, with the extra action set to refresh_eq;
		// getActivity() must be non-null at this point.
		Intent playerBroadcastIntent = new Intent(
				"ru.symedor.radiocent.PlayerService");
		playerBroadcastIntent.putExtra("action", "refresh_eq");
		getActivity().sendBroadcast(playerBroadcastIntent);
	}

}

/*
 * Shows radio stations in a drag-sortable list backed by a cursor cached in the inherited
 * propertiesMS, and lets the user play, copy, share or set one as the alarm source. onCreateView
 * builds the quick-action menu, reuses the cached cursor or queries one filtered by name, country
 * and genre, and binds it through RadioStationCursorAdapter. A tap stores the selected position
 * and asks MainActivity to play the station, while a long press opens the menu for that station.
 * reloadListData re-queries on a worker thread behind a waiting overlay and swaps the new cursor
 * in on the UI thread.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.MainActivity;
import ru.symedor.radiocent.view.adapter.RadioStationCursorAdapter;
import ru.obnolio.viewcommons.utils.DisplayUtils;
import ru.obnolio.viewcommons.views.draglistview.DragSortListView;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class RadioFragment extends AbstractSourceFragment {
	/**
	 * Action ids given to each ActionItem in createMenu and matched again in the QuickAction click
	 * callback.
	 */
	private static final int COPY_TO_CLIPBOARD = 1;
	private static final int SHARE = 2;
	private static final int ALARM = 3;
	
	private RadioStationCursorAdapter adapter;
	
	private IRadioStationManagementService radioMS;
	private RelativeLayout waiting;
	/**
	 * Set by onItemLongClick and read by the quick-action callback, so a long press must come
	 * before any menu action.
	 */
	private IRadioStation radioStationForContextMenu;
	private int firstVisiblePosition = -1;
	
	public static RadioFragment getInstanse() {
		return new RadioFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// radioMS is fetched here because onCreateView and DataLoader use it, and onCreate runs
		// before both.
		IFactoryService factory =  FactoryService.getInstance(getActivity());
		radioMS = factory.getRadioStationMS();
	}
	
	// Near the edge, scroll fast enough to reach the end of the list almost at once
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// w above 0.8 makes the speed scale with the row count, so 200 rows give 200 / 0.001 =
			// 200000; below that it grows linearly, so w = 0.5 gives 5.
			if (w > 0.8f) {
				return adapter.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The menu must exist before any long click can call menu.show.
		createMenu();
		
		View view = inflater.inflate(R.layout.radio_fragment_layout, null);
		
		this.waiting = (RelativeLayout) view.findViewById(R.id.waiting);
		// A null argument leaves the stored waiting flag unchanged and only re-applies it, so an
		// overlay shown during a reload survives view recreation.
		activeWaiting(null);
		
		this.listView = (DragSortListView) view.findViewById(R.id.radio_list);
		
		addBannerBlock();
		
		((DragSortListView) this.listView).setDragScrollProfile(dragScrollProfile);
		
		// The cursor lives in propertiesMS, so it survives view recreation and is queried only
		// when none is cached.
		if (propertiesMS.getRadioCursor() == null) {
			propertiesMS.setRadioCursor(radioMS.getFilteredStationsCursor(propertiesMS.getCurrentNameFilter(), 
					propertiesMS.getCurrentCountry(), 
					propertiesMS.getCurrentGenre()));
		}
		
		adapter = new RadioStationCursorAdapter(((MainActivity)getActivity()), propertiesMS.getRadioCursor());
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		// With a banner the stored index is shifted down by one, so position 3 is stored as 2,
		// while position 0 stays 0 instead of becoming -1.
		if (bannerBlock != null) {
			propertiesMS.setRadioSelectedPosition(position > 0 ? position-1 : position);
		} else {
			propertiesMS.setRadioSelectedPosition(position);
		}
		
		// The item is still read with the unshifted position, because parent resolves positions
		// itself.
		IRadioStation rs = (IRadioStation) parent.getItemAtPosition(position);
		
		if (rs != null) {
			printDebug(rs);
			
			if (getActivity() != null) {
				((MainActivity) getActivity()).playSource(rs);
			}
		}
	}
	
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		switch (actionId) {
		case COPY_TO_CLIPBOARD:
			clipboardManager.setText(radioStationForContextMenu.getName());
			break;
		case SHARE:
			Intent socialIntent = new Intent(Intent.ACTION_SEND);
			socialIntent.setType("text/plain");
			socialIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, 
					radioStationForContextMenu.getName()));
			startActivity(socialIntent);
			break;
		case ALARM:
			// The station id is stored before the dialog opens so that the dialog can read it from
			// propertiesMS.
			propertiesMS.setAlarmSource(radioStationForContextMenu.getId());
			getActivity().showDialog(MainActivity.ALARM_DIALOG);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
		this.radioStationForContextMenu = (IRadioStation) parent.getItemAtPosition(position);
					
		if (radioStationForContextMenu != null) {
			menu.show(row);
		}
		// Returning true consumes the long press, so no normal click fires for the same touch.
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// listView is null when state is saved before onCreateView has run.
		if (listView != null) {
			propertiesMS.setFirstVisiblePositionRadioList(listView.getFirstVisiblePosition());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The scroll position is restored from propertiesMS, not from the Bundle.
		listView.setSelection(propertiesMS.getFisrtVisiblePositionRadioList());
		super.onViewStateRestored(savedInstanceState);
	}
	
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();	
		}
	}
	
	private class DataLoader extends Thread {
		private Activity activity;
		public void run() {
			// The worker runs three steps in order: show the overlay and lock orientation, query
			// on this thread, then swap the cursor in on the UI thread.
			onPreExecute();
			
			printDebug("Reload radio list");
			propertiesMS.setRadioCursor(radioMS.getFilteredStationsCursor(propertiesMS.getCurrentNameFilter(), 
					propertiesMS.getCurrentCountry(), 
					propertiesMS.getCurrentGenre()));
			// The old selected index has no meaning in the new cursor, so the selection is reset
			// to -1.
			propertiesMS.setRadioSelectedPosition(-1);

			onPostExecute();
		}
		private void onPostExecute() {
			// The UI update and unlock run only if onPreExecute found an activity and a view has
			// created the adapter.
			if (adapter != null && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setCursor(propertiesMS.getRadioCursor());
						DisplayUtils.unlockOrientation(activity);
						activeWaiting(false);
					}
				});
			}
		}
		private void onPreExecute() {
			activity = getActivity();
			
			if (activity != null) {
				// Locking orientation keeps the activity from being recreated while the query
				// runs; onPostExecute unlocks it.
				DisplayUtils.lockOrientation(activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activeWaiting(true);	
					}
				});
			}

			if (propertiesMS == null) {
				propertiesMS = FactoryService.getInstance(activity).getPropertiesMS();
			}
		}
	}
	
	/**
	 * Returns at once; the list updates when the worker posts its result.
	 */
	public void reloadListData() {
		(new DataLoader()).start();
	}

	public void setRadioListVisiblePosition(int pos) {
		// The new top row is chosen so that pos lands mid-screen: with rows 0..10 visible,
		// countVisible is 10, so pos 20 gives 15, while any pos up to 5 gives 0.
		int countVisible = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
		int setPos = 0;
		if (pos > countVisible / 2) {
			setPos = pos - countVisible / 2;
		}
		listView.setSelection(setPos);
	}
	
	/**
	 * The flag is kept in propertiesMS so it outlives the view; nothing happens while propertiesMS
	 * is null.
	 */
	private void activeWaiting(Boolean active) {
		if (propertiesMS != null) {
			if (active != null) {
				propertiesMS.setWaitingForRadio(active);		
			}

			if (propertiesMS.waitingForRadioIsShow()) {
				this.waiting.setVisibility(View.VISIBLE);
			} else {
				this.waiting.setVisibility(View.INVISIBLE);
			}		
		}
	}
	
	private void createMenu() {
		menu = new QuickAction(getActivity(), 1);
		menu.addActionItem(new ActionItem(RadioFragment.COPY_TO_CLIPBOARD, getString(R.string.copy_to_clipboard), getResources().getDrawable(R.drawable.copy_on)));
		menu.addActionItem(new ActionItem(RadioFragment.SHARE, getString(R.string.share), getResources().getDrawable(R.drawable.share_on)));
		menu.addActionItem(new ActionItem(RadioFragment.ALARM, getString(R.string.alarm_set_source), getResources().getDrawable(R.drawable.alarm)));
		menu.setOnActionItemClickListener(this);
		menu.setAnimStyle(4);
	}

	private void printDebug(Object obj) {
	}
}

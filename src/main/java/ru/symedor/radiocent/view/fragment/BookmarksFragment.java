/*
 * Shows the bookmarked stations held in the properties service's shared list. onCreateView builds
 * the QuickAction menu, the wait indicator, the banner header and the adapter, and starts a
 * DataLoader when the shared list is empty. The loader locks orientation, shows the wait view,
 * reads bookmarks from the radio service and swaps them into the shared list on the UI thread,
 * then refreshes the activity and unlocks. Taps play the station through MainActivity, and long
 * presses open the menu for copy, share, alarm or delete.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.symedor.radiocent.view.MainActivity;
import ru.symedor.radiocent.view.adapter.BookmarkAdapter;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

/**
 * Фрагмент списка избранных радио
 *
 */
public class BookmarksFragment extends AbstractSourceFragment {
	
	/**
	 * Action ids given to the QuickAction items and matched in the menu callback.
	 */
	private static final int COPY_TO_CLIPBOARD = 1;
	private static final int SHARE = 2;
	private static final int ALARM = 3;
    private static final int DELETE = 4;
	/**
	 * Set by each long press and read by the menu callback, so the menu always acts on the last
	 * long-pressed station.
	 */
	private IRadioStation radioStationForContextMenu;	
	
	/** Адаптер списка */
	private BookmarkAdapter adapter;
	/** Сервис управления данными радио */
	private IRadioStationManagementService radioMS;
	/** Индикатор ожидания для списка */
	private RelativeLayout waiting;
	
	public static BookmarksFragment getInstanse() {
		return new BookmarksFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IFactoryService factory = FactoryService.getInstance(getActivity());
		radioMS = factory.getRadioStationMS();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		menu = new QuickAction(getActivity(), 1);
		menu.addActionItem(new ActionItem(COPY_TO_CLIPBOARD, getString(R.string.copy_to_clipboard), getResources().getDrawable(R.drawable.copy_on)));
		menu.addActionItem(new ActionItem(SHARE, getString(R.string.share), getResources().getDrawable(R.drawable.share_on)));
		menu.addActionItem(new ActionItem(ALARM, getString(R.string.alarm_set_source), getResources().getDrawable(R.drawable.alarm)));
        menu.addActionItem(new ActionItem(DELETE, getString(R.string.delete), getResources().getDrawable(R.drawable.delete_on)));
        
		menu.setOnActionItemClickListener(this);
		menu.setAnimStyle(4);
		
		
		View view = inflater.inflate(R.layout.bookmark_fragment_layout, null);
		
		//Инициализируем индикатор ожидания и выставляем его видимость
		waiting = (RelativeLayout) view.findViewById(R.id.waiting);
		// Passing null only reapplies the stored waiting flag, so a view rebuilt while a load is
		// running shows the indicator again.
		activeWaiting(null);
		
		listView = (ListView) view.findViewById(R.id.bookmarks_list);

		// Added before the adapter, so the header is row 0 and the bookmarks start at position 1.
		addBannerBlock();
			
		// The adapter reads the service's list object directly, so DataLoader refills that same
		// list rather than replacing it.
		adapter = new BookmarkAdapter((MainActivity) getActivity(), propertiesMS, propertiesMS.getBookmarks());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// A load starts only when the shared list is empty; a list already filled, for example
		// before a rotation, is reused.
		if (propertiesMS.getBookmarks().isEmpty()) {
			reloadListData();
		}
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position,
			long id) {
		
		// Если установлен баннер, выставляем позицию -1, иначе актуальную
		if (bannerBlock != null) {
			// onCreateView always adds the banner block, so a tap at position 3 is stored as 2.
			// Position 0 is the non-clickable header and would be stored as 0.
			propertiesMS.setBookmarkSelectedPosition(position > 0 ? position - 1 : position);
		} else {
			propertiesMS.setBookmarkSelectedPosition(position);
		}
		
		// getItemAtPosition accounts for the header itself, so it takes the unadjusted position.
		IRadioStation rs = (IRadioStation) parent.getItemAtPosition(position);
		printDebug(rs);
		
		//запускаем выбранную станцию в главном активити
		if (getActivity() != null)
			((MainActivity) getActivity()).playSource(rs);	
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
			socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, radioStationForContextMenu.getName()) );
			startActivity(socialIntent);

			break;
		case ALARM:
			propertiesMS.setAlarmSource(radioStationForContextMenu.getId());
			// The station is stored as the alarm source first, then the activity is asked to show
			// its alarm dialog by id.
			getActivity().showDialog(MainActivity.ALARM_DIALOG);
			break;
        case DELETE:
            if (getActivity() != null)
                ((MainActivity) getActivity()).addRemoveBookmark(radioStationForContextMenu);

            break;

		default:
			break;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		radioStationForContextMenu = (IRadioStation) parent.getItemAtPosition(position);
		// The header row carries no item, so long-pressing it shows no menu, though the press is
		// still consumed.
		if (radioStationForContextMenu != null)
			menu.show(view);
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (listView != null) {
			// The first visible row is kept in the properties service rather than the bundle, and
			// onViewStateRestored reads it back.
			propertiesMS.setFirstVisiblePositionBookmarksList(listView.getFirstVisiblePosition());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Runs after onCreateView has set listView and its adapter.
		listView.setSelection(propertiesMS.getFisrtVisiblePositionBookmarksList());
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * The change is posted to the UI thread, so this may be called from any thread. It does
	 * nothing before a view is built or once the fragment is detached.
	 */
	public void refresh() {
		if (adapter != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Each call starts a fresh thread; none is tracked or cancelled.
	 */
	public void reloadListData() {
		if (radioMS != null) {
			new DataLoader().start();
		}
	}
	
	/**
	 * A null argument leaves the stored flag alone, while true or false also stores it. The flag
	 * lives in the properties service, so it outlives this view.
	 */
	private void activeWaiting(Boolean show) {
		if (show != null) {
			propertiesMS.setWaitingForBookmarks(show); 
		}	
		
		if (propertiesMS.waitingForBookmarksIsShow()) {
			waiting.setVisibility(RelativeLayout.VISIBLE);
		} else {
			waiting.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	
	private void printDebug(Object obj) {
	}
	
	
	
	// внутренний класс
	private class DataLoader extends Thread {

		/**
		 * Captured in onPreExecute on the loader thread. If it is null because the fragment was
		 * detached, results are stored without touching the UI.
		 */
		private Activity activity;

		@Override
		public void run() {
			if (radioMS != null) {
				// Both helpers run on this loader thread; only their UI work is posted to the
				// activity's UI thread.
				onPreExecute();
				
				printDebug("Reload bookmarkList list");
				List<IRadioStation> bookmarks = radioMS.getAllBookmarks();

				onPostExecute(bookmarks);
			}
		}
		private void onPostExecute(final List<IRadioStation> result) {
			if (activity != null)
				activity.runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		            	// the shown list's adapter reads this list, so it changes on the UI thread
		            	propertiesMS.getBookmarks().clear();
		            	propertiesMS.getBookmarks().addAll(result);
		            	if (adapter != null)
		            		adapter.notifyDataSetChanged();
		            	
		            	((MainActivity) activity).refreshRadioList();
		            	((MainActivity) activity).unlockOrientation();
		            	// Clearing the stored flag as well means a later view will not show the
		            	// indicator.
		            	activeWaiting(false);
		            }
		        });
			else {
				// Without an activity, nothing was locked or shown, so only the data is stored,
				// here on the loader thread.
				propertiesMS.getBookmarks().clear();
				propertiesMS.getBookmarks().addAll(result);
			}
		}

		protected void onPreExecute() {
			this.activity = getActivity();
			if (activity != null) {
				((MainActivity) activity).lockOrientation();
	            activity.runOnUiThread(new Runnable() {
	
	                @Override
	                public void run() {
	                	activeWaiting(true);
	                }
	            });
			}
		}
	}
}

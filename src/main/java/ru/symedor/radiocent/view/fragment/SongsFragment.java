/*
 * Lists recorded songs; a tap plays a song and a long press opens a popup menu of actions on it.
 * The song list is held in propertiesMS and shown by SongsAdapter. onCreateView fills it through
 * DataLoader only when it is empty; DataLoader reads songs from songMS on its own thread and swaps
 * the list contents on the UI thread. The waiting flag and the first visible row are also kept in
 * propertiesMS, so they outlast the view. onCreate obtains songMS, so it must run before any load.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.symedor.radiocent.view.MainActivity;
import ru.symedor.radiocent.view.adapter.SongsAdapter;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class SongsFragment extends AbstractSourceFragment {
	/**
	 * Action ids are given to each ActionItem and matched in the QuickAction onItemClick.
	 */
	private static final int DELETE = 3;

	private static final int RENAME_SONG = 2;

	private static final int SHARE = 1;

	private static final int COPY_TO_CLIPBOARD = 0;

	private static final int DELETE_ALL = 4;

	private static final int SEND_TO_LOVIVK = 5;

	private static final int SEND_TO_FILETONET = 6;

	private RelativeLayout waiting;

	private SongsAdapter adapter;

	private QuickAction menu;

	private ISongManagementService songMS;

	public static SongsFragment getInstanse() {
		return new SongsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IFactoryService factory = FactoryService.getInstance(getActivity());
		songMS = factory.getSongMS();
	}

	/**
	 * Create the content view for this fragment
	 * 
	 * @param inflater
	 *            The layout inflater that can be used to inflate the views of
	 *            fragment
	 * @param container
	 *            The parent view this fragment should be attached to
	 * @param savedInstanceState
	 *            Bundle that contains the saved state of the activity.
	 * @inheritDoc
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The menu is rebuilt for each new view; its items appear in the order they are added.
		menu = new QuickAction(getActivity(), 1);
		menu.addActionItem(new ActionItem(SEND_TO_FILETONET,
				getString(R.string.send_filetonet_title), getResources()
						.getDrawable(R.drawable.filetonet_icon)));
		menu.addActionItem(new ActionItem(SEND_TO_LOVIVK,
				getString(R.string.send_lovivk_title), getResources()
						.getDrawable(R.drawable.lovivk_icon)));
		menu.addActionItem(new ActionItem(COPY_TO_CLIPBOARD,
				getString(R.string.copy_to_clipboard), getResources()
						.getDrawable(R.drawable.copy_on)));
		menu.addActionItem(new ActionItem(SHARE, getString(R.string.share),
				getResources().getDrawable(R.drawable.share_on)));
		menu.addActionItem(new ActionItem(RENAME_SONG, getString(R.string.rename_song), 
				getResources().getDrawable(R.drawable.rename_on)));
		menu.addActionItem(new ActionItem(DELETE, getString(R.string.delete),
				getResources().getDrawable(R.drawable.delete_on)));
		menu.addActionItem(new ActionItem(DELETE_ALL, getString(R.string.delete_all), 
				getResources().getDrawable(R.drawable.delete_all_on)));
		menu.setOnActionItemClickListener(this);
		menu.setAnimStyle(4);

		View view = inflater.inflate(R.layout.song_fragment_layout, null);
		waiting = (RelativeLayout) view.findViewById(R.id.waiting);
		// Passing null shows the stored waiting state, so a load still running from an earlier
		// view keeps its indicator.
		activeWaiting(null);

		listView = (ListView) view.findViewById(R.id.songs_list);
		addBannerBlock();

		adapter = new SongsAdapter(getActivity(), propertiesMS,
				propertiesMS.getSongs());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// A list that is not empty is kept from before. An empty list reloads every time a view is
		// created.
		if (propertiesMS.getSongs().isEmpty()) {
			reloadListData();
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position,
			long id) {
		// With a banner, list positions are one past song positions, except that 0 stays 0. For
		// example, position 3 stores 2.
		if (bannerBlock != null) {
			propertiesMS.setSongsSelectedPosition(position > 0 ? position - 1
					: position);
		} else {
			propertiesMS.setSongsSelectedPosition(position);
		}
		// The raw position is used here, because the list's own item lookup accounts for header
		// rows.
		ISong song = (ISong) parent.getItemAtPosition(position);
		printDebug(song);
		if (getActivity() != null) {
			((MainActivity) getActivity()).playSource(song);
		}
	}

	/**
	 * On select Action in contextMenu
	 * 
	 * @param source
	 *            - source action
	 * @param pos
	 *            - position in action menu
	 * @param actionId
	 *            - id of action
	 * @inheritDoc
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// For every action except DELETE_ALL, the song comes from the tag set by onItemLongClick.
		switch (actionId) {
		case COPY_TO_CLIPBOARD: {
			ISong songForClipboard = (ISong) source.getTag();
			clipboardManager.setText(songForClipboard.getName());
			break;
		}
		case SHARE: {
			ISong songForShare = (ISong) source.getTag();
			Intent socialIntent = new Intent(Intent.ACTION_SEND);
			// The song file is shared as an mp3 stream through the system chooser of ACTION_SEND
			// handlers.
			socialIntent.setType("audio/mp3");
			socialIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(songForShare.getFile()));
			socialIntent.putExtra(Intent.EXTRA_SUBJECT, "Song");
			startActivity(socialIntent);
			break;
		}
		case RENAME_SONG: {
			ISong songForRename = (ISong) source.getTag();
			((MainActivity)getActivity()).changeSongName(songForRename);
			break;
		}
		case DELETE: {
			ISong songForDelete = (ISong) source.getTag();
			songMS.delete(songForDelete);
			// The adapter redraws after the service call, so any change to the shared list must
			// already be done.
			adapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), R.string.file_deleted,
					Toast.LENGTH_SHORT).show();
			break;
		}
		case DELETE_ALL: {
			if (getActivity() != null) {
				// Only a confirmation dialog is shown here; the activity owns the actual deletion.
				getActivity().showDialog(MainActivity.CONFIRM_DELETE_ALL_SONGS_DIALOG);
			}
			break;
		}
		case SEND_TO_LOVIVK: {
			ISong songForSendLoviLK = (ISong) source.getTag();
			Intent loviVKIntent = new Intent("com.lovivk.intent.action.SEND");
			loviVKIntent.setType("audio/mp3");
			loviVKIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(songForSendLoviLK.getFile()));
			// When no installed app handles this action, the store page for the app is opened
			// instead.
			if (loviVKIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(loviVKIntent);
			} else {
				Intent marketLoviVK = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.lovivk"));
				// If no app can open the store link either, the exception is swallowed and nothing
				// happens.
				try {
					startActivity(marketLoviVK);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		}
		case SEND_TO_FILETONET: {
			ISong songForSendFileToNet = (ISong) source.getTag();
			Intent fileToNetIntent = new Intent(
					"ru.symedor.filetonet.intent.action.SEND");
			// This action is sent with a broader audio type than the mp3 type used by the other
			// two.
			fileToNetIntent.setType("audio/*");
			fileToNetIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(songForSendFileToNet.getFile()));
			if (fileToNetIntent.resolveActivity(getActivity()
					.getPackageManager()) != null) {
				startActivity(fileToNetIntent);
			} else {
				Intent marketFileToNet = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=ru.symedor.filetonet"));
				try {
					startActivity(marketFileToNet);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		}
		}
	}

	/**
	 * Call Action Dialog by long click
	 * 
	 * @param parent
	 *            - source to list views
	 * @param view
	 *            - Selected View
	 * @param position
	 *            - position of choosed item at listView
	 * @param id
	 *            - row id of the item
	 * @inheritDoc
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		ISong item = (ISong) parent.getItemAtPosition(position);
		// A null item, such as a header row, shows no menu.
		if (item != null) {
			menu.setTag(item);
			menu.show(view);
		}
		// Returning true consumes the long press, so the tap handler does not also play the song.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is saved only while a view exists; onViewStateRestored restores it.
		if (listView != null) {
			propertiesMS.setFirstVisiblePositionSongsList(listView
					.getFirstVisiblePosition());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Scrolls to the position stored in onSaveInstanceState before the superclass restores the
		// view state.
		listView.setSelection(propertiesMS.getFisrtVisiblePositionSongsList());
		super.onViewStateRestored(savedInstanceState);
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Method, which reloads list data
	 */
	public void reloadListData() {
		new DataLoader().start();
	}

	/**
	 * Method, which control state progressbar
	 * 
	 * @param show
	 *            - if true, than progressBar is visible; null keeps the
	 *            stored state
	 */
	private void activeWaiting(Boolean show) {
		// A non-null value is stored first, so the flag outlasts this view and later views show
		// the same state.
		if (show != null) {
			propertiesMS.setWaitingForSongs(show);
		}
		if (propertiesMS.waitingForSongsIsShow()) {
			waiting.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the indicator but keeps its layout space.
			waiting.setVisibility(View.INVISIBLE);
		}
	}

	private void printDebug(Object obj) {
	}

	/**
	 * Loads songs in a background thread
	 * 
	 */
	private class DataLoader extends Thread {
		/**
		 * Captured once in onPreExecute and reused after loading, even if the fragment has been
		 * detached by then.
		 */
		private Activity activity;

		@Override
		public void run() {
			onPreExecute();
			printDebug("Reload songList list");
			// Runs on the loader thread, off the UI thread.
			List<ISong> songs = songMS.getAllSongs();
			onPostExecute(songs);
		}

		protected void onPostExecute(final List<ISong> result) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the shown list's adapter reads this list, so it changes on the UI thread
						propertiesMS.getSongs().clear();
						propertiesMS.getSongs().addAll(result);
						// The waiting view is hidden and the orientation unlocked only when an
						// adapter exists.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							activeWaiting(false);
							((MainActivity) activity).unlockOrientation();
						}
					}
				});
			} else {
				// With no activity, the list is filled directly, and the next adapter built over
				// it shows the result.
				propertiesMS.getSongs().clear();
				propertiesMS.getSongs().addAll(result);
			}
		}

		protected void onPreExecute() {
			activity = getActivity();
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

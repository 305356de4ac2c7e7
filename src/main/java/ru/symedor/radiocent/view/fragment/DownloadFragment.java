/*
 * Shows the songs saved on the device in a ListView and lets the user play, share, rename, delete
 * or send them. A DownloadSongLoader reads the songs and calls back processLoad while it works and
 * loadFinish with the result. loadFinish fills the shared list from propertiesMS.getSongs() and
 * builds the adapter over that same list. Every edit first goes through songMS for the stored
 * files, then changes that shared list and calls notifyDataSetChanged. A long click opens a popup
 * menu whose items carry the song in an action view's tag, and the rename and delete-all dialogs
 * report back through setName and deleteAllSongs.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.DownloadSongLoader;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.symedor.radiocent.view.adapter.ModernSongsAdapter;

/**
 * Фрагмент со списком треков, сохраненных на устройстве
 * 
 */
public class DownloadFragment extends AbstractModernSourceFragment
		implements DownloadSongLoader.DownloadSongListener,
		GetNewNameDialogFragment.GetNameDialogListener,
		DeleteAllSongsDialogFragment.DeleteAllSongsListener {

	/**
	 * Argument key under which getInstance stores whether a tap should also open the current-track
	 * dialog; onCreateView reads it back with true as the default.
	 */
	protected static final String OPEN_SOURCE_FRAGMENT = "open_source_fagment";

	/**
	 * Статический метод, создающий новый экземпляр класса и ассоциирующий с ним
	 * фрагмент
	 * 
	 * @param openSourceFragment
	 *            - (надо ли открывать фрагмент с треком по клику по списку)
	 * @return - новый экземпляр данного класса
	 */
	public static DownloadFragment getInstance(boolean openSourceFragment) {
		// The flag goes through the arguments Bundle rather than a field, so it survives the
		// fragment being recreated by the system.
		DownloadFragment fragment = new DownloadFragment();
		Bundle args = new Bundle();
		args.putBoolean(OPEN_SOURCE_FRAGMENT, openSourceFragment);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * ссылка на список треков
	 */
	private ListView songsList;

	/**
	 * Адаптер списка треков
	 */
	private ModernSongsAdapter adapter;

	/**
	 * ссылка на сервис управления загруженными треками
	 */
	private ISongManagementService songMS;

	/**
	 * Ссылка на загрузчик треков
	 */
	private DownloadSongLoader loader;

	/**
	 * Надо ли открыть фрагмент просмотра текущего трека по клику по списку
	 */
	protected boolean needOpenSourceFragment = true;

	/**
	 * Вью, которое видно на время загрузки треков
	 */
	private View waiting;

	/**
	 * Слушатель длительных кликов по списку треков, при срабатывании вызывается
	 * popup меню
	 */
	protected AdapterView.OnItemLongClickListener songLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Below Honeycomb no menu is shown, but true is still returned, so the long click is
			// consumed either way and no ordinary click follows it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				IPlayable source = (IPlayable) parent.getItemAtPosition(position);
				if (source != null) {
					// The menu listener receives only the MenuItem, so the song travels as the tag
					// of this throwaway view attached to each item; songMenuClickListener reads
					// the tag before its switch, so every item it handles needs this view set.
					View actionView = new View(getActivity());
					actionView.setTag(source);
					PopupMenu menu = new PopupMenu(getActivity(), view);
					menu.setOnMenuItemClickListener(songMenuClickListener);
					menu.inflate(R.menu.song_menu);
					menu.getMenu().findItem(R.id.item_copy_name)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_share)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_delete)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_send_to_filetonet)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_send_to_vk)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_rename)
							.setActionView(actionView);
					menu.getMenu().findItem(R.id.item_delete_all)
							.setActionView(actionView);
					menu.show();

				}
			}
			return true;
		}
	};

	/**
	 * Слушатель кликов по меню, появляющемуся при длиннем клике по треку
	 */
	protected PopupMenu.OnMenuItemClickListener songMenuClickListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Share, delete and both send cases cast this tag to ISong to reach the song's file.
			IPlayable source = (IPlayable) item.getActionView().getTag();

			switch (item.getItemId()) {

			case R.id.item_copy_name: {
				// A null clipboardManager selects the older text-only clipboard; otherwise the
				// name is stored as plain-text ClipData.
				if (clipboardManager == null) {
					oldClipboardManager.setText(source.getName());
				} else {
					ClipData clip = ClipData.newPlainText("simple text",
							source.getName());
					clipboardManager.setPrimaryClip(clip);
				}
				Toast
						.makeText(
								getActivity(),
								getString(R.string.copy_to_clipboard_success,
										source.getName()), Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.item_share: {
				Intent socialIntent = new Intent(Intent.ACTION_SEND);
				socialIntent.setType("audio/mp3");
				socialIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(((ISong) source).getFile()));
				socialIntent.putExtra(Intent.EXTRA_SUBJECT, "Song");
				startActivity(socialIntent);
				break;
			}
			case R.id.item_delete: {
				// The file is removed through songMS first, then from the shared list the adapter
				// shows, so the row disappears only after the storage call returns.
				songMS.delete((ISong) source);
				propertiesMS.getSongs().remove(source);
				adapter.notifyDataSetChanged();
				Toast.makeText(getActivity(),
						R.string.file_deleted, Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.item_send_to_filetonet: {
				Intent fileToNetIntent = new Intent(
						"ru.symedor.filetonet.intent.action.SEND");
				fileToNetIntent.setType("audio/*");
				fileToNetIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(((ISong) source).getFile()));
				// If no installed app handles this custom SEND action, the store's details page is
				// opened instead; when no app can open that either, the exception is caught and
				// nothing happens.
				if (fileToNetIntent.resolveActivity(getActivity()
						.getPackageManager()) != null) {
					startActivity(fileToNetIntent);
				} else {
					Intent marketFileToNet = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=ru.symedor.filetonet"));
					try {
						startActivity(marketFileToNet);
					} catch (ActivityNotFoundException ex) {
						// TODO: google play no install
					}
				}
				break;
			}
			case R.id.item_send_to_vk: {
				Intent loviVKIntent = new Intent("com.lovivk.intent.action.SEND");
				loviVKIntent.setType("audio/mp3");
				loviVKIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(((ISong) source).getFile()));
				// Same fallback as above: resolve the action first, otherwise open the store page
				// and ignore ActivityNotFoundException.
				if (loviVKIntent.resolveActivity(getActivity()
						.getPackageManager()) != null) {
					startActivity(loviVKIntent);
				} else {
					Intent marketLoviVK = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.lovivk"));
					try {
						startActivity(marketLoviVK);
					} catch (ActivityNotFoundException ex) {
						// TODO: google play no install
					}
				}
				break;
			}
			case R.id.item_rename: {
				// The dialog gets the current name to prefill and the song itself, and later hands
				// both back through setName.
				GetNewNameDialogFragment getNameDialog = GetNewNameDialogFragment
						.getInstance(source.getName(), source);
				getNameDialog.setListener(DownloadFragment.this);
				getNameDialog.show(getFragmentManager(), "get_name_dialog");
				break;
			}
			case R.id.item_delete_all: {
				DeleteAllSongsDialogFragment deleteSongsFragment = DeleteAllSongsDialogFragment
						.getInstance();
				// Confirming the dialog calls deleteAllSongs on this fragment.
				deleteSongsFragment.setListener(DownloadFragment.this);
				deleteSongsFragment.show(getFragmentManager(),
						"delete_name_dialog");
				break;
			}
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * Слушатель кликов по списку треков
	 */
	protected AdapterView.OnItemClickListener songClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			IPlayable song = (ISong) parent.getItemAtPosition(position);
			if (song != null) {
				// Playback starts unless this song is already the current source and the dialog is
				// to be opened; e.g. tapping the playing song with needOpenSourceFragment true
				// only shows the dialog, while with false it calls playSource again.
				if (propertiesMS.getCurrentSource() == null
						|| !propertiesMS.getCurrentSource().equals(song)
						|| !needOpenSourceFragment) {
					PlayerUtils.playSource(song, getActivity());
				}
				if (needOpenSourceFragment) {
					CurrentDownloadedSourceFragment currentSourceFragment = CurrentDownloadedSourceFragment
							.getInstance();
					currentSourceFragment.show(getFragmentManager(),
							"current_source_fragment");
				}
			}
		}
	};

	@Override
	public void deleteAllSongs() {
		// Same order as single deletion: storage through songMS, then the shared list, then the
		// adapter.
		songMS.deleteAll();
		propertiesMS.getSongs().clear();
		adapter.notifyDataSetChanged();
		Toast.makeText(getActivity(), R.string.files_deleted,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void loadFinish(final List<ISong> songs) {
		// A null result leaves the list, the views and the loader reference as they are.
		if (songs != null) {
			// With no activity the views cannot be touched, so only the shared list is filled;
			// adapter stays null and loader is cleared below, so the next onCreateView starts a
			// fresh load.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// the shown list's adapter reads this list, so it changes on the UI thread
						propertiesMS.getSongs().clear();
						propertiesMS.getSongs().addAll(songs);
						// A new adapter is built over the shared list on each load, so later edits
						// to that list followed by notifyDataSetChanged show up in the rows.
						adapter = new ModernSongsAdapter(songsList.getContext(),
								propertiesMS, propertiesMS.getSongs());
						songsList.setAdapter(adapter);
						waiting.setVisibility(View.INVISIBLE);
						songsList.setVisibility(View.VISIBLE);
					}
				});
			} else {
				propertiesMS.getSongs().clear();
				propertiesMS.getSongs().addAll(songs);
			}
			// Clearing the reference marks that no load is running, which lets reloadData and
			// onCreateView start another.
			loader = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// songMS must be set here, before onCreateView may start a loader with it.
		IFactoryService fs = FactoryService.getInstance(getActivity());
		songMS = fs.getSongMS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		needOpenSourceFragment = getArguments().getBoolean(
				OPEN_SOURCE_FRAGMENT, true);
		View view = inflater
				.inflate(R.layout.modern_download_fragment, container, false);
		songsList = (ListView) view.findViewById(R.id.songsList);
		songsList.setOnItemClickListener(songClickListener);
		songsList.setOnItemLongClickListener(songLongClickListener);
		waiting = view.findViewById(R.id.waiting);
		// An adapter kept from an earlier view of this same instance is reattached, so the list
		// shows without reloading.
		if (adapter != null) {
			songsList.setAdapter(adapter);
		}
		// A loader still running from an earlier view is pointed at this fragment again; a new
		// load starts only when there is neither a loader nor an adapter.
		if (loader != null) {
			loader.setListener(this);
		} else {
			if (adapter == null) {
				loader = new DownloadSongLoader(songMS, this);
				loader.start();
			}
		}
		return view;
	}

	@Override
	public void processLoad() {
		// Called by the loader when loading starts; the views are swapped on the UI thread, and
		// nothing is done once the fragment has no activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					songsList.setVisibility(View.INVISIBLE);
					waiting.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void refreshList() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Relies on adapter having been created by loadFinish; a call before the first
					// load finishes finds it null.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void reloadData() {
		// The null check allows only one loader at a time from this method; a call during a load
		// is ignored.
		if (loader == null) {
			loader = new DownloadSongLoader(songMS, this);
			loader.start();

		}
	}

	@Override
	public void setName(String name, IPlayable source) {
		songMS.renameSong((ISong) source, name);
		// The in-memory entry is found by indexOf, so it matches by equals; a source not in the
		// list gives -1 and get throws.
		propertiesMS.getSongs().get(
				propertiesMS.getSongs().indexOf(source)).setName(name);
		adapter.notifyDataSetChanged();

	}
}

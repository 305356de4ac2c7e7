/*
 * Shows the bookmarked radio stations in a list, keeping them in the shared bookmark list held by
 * propertiesMS. onCreateView does one of three things: it reuses the adapter kept on the fragment,
 * builds an adapter from bookmarks already cached, or starts a BookmarksLoader. That loader's
 * startLoad and finishLoad callbacks switch between the waiting view and the list on the UI
 * thread. A long click opens a popup menu whose items carry the station; its actions set the
 * station as alarm source, copy or share its name, or delete it.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.ClipData;
import android.content.Intent;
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
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.service.BookmarkHandler;
import ru.symedor.radiocent.impl.service.BookmarksLoader;
import ru.symedor.radiocent.view.adapter.ModernFavoritesAdapter;

public class FavoriteFragment extends AbstractNetSourceFragment implements BookmarksLoader.LoadBookmarksListener, BookmarkHandler.BookmarkChangeListener {

	/**
	 * Stores in the arguments whether a station click should open the source fragment;
	 * onCreateView reads the flag back, defaulting to true.
	 */
	public static FavoriteFragment getInstance(boolean openSourceFragment) {
		FavoriteFragment result = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putBoolean(OPEN_SOURCE_FRAGMENT, openSourceFragment);
        result.setArguments(args);
		return result;
	}
	private ListView radioStationsList;
	private View waitingView;
	private ModernFavoritesAdapter adapter;

	/**
	 * Non-null only while a load is pending: finishLoad clears it after a non-null result, so
	 * onCreateView knows whether to reattach to a running load or start a new one.
	 */
	private BookmarksLoader bookmarksLoader;
	@Override
	public void bookmarkIsChanged() {
		// Callbacks can arrive after the fragment is detached, when getActivity() is null; then
		// nothing is redrawn.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	@Override
	public void finishLoad(final List<IRadioStation> result) {
		// A null result leaves the loader field set, so a later onCreateView reattaches to it
		// instead of starting another load.
		if (result != null) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the shown list's adapter reads this list, so it changes on the UI thread
						propertiesMS.getBookmarks().clear();
						propertiesMS.getBookmarks().addAll(result);
						waitingView.setVisibility(View.INVISIBLE);
                        radioStationsList.setVisibility(View.VISIBLE);
                        adapter = new ModernFavoritesAdapter(radioStationsList.getContext(), propertiesMS, propertiesMS.getBookmarks());
                        radioStationsList.setAdapter(adapter);
					}
				});
			} else {
				// Without an activity the bookmarks are only cached; the next onCreateView finds
				// the list non-empty and builds the adapter from it.
				propertiesMS.getBookmarks().clear();
				propertiesMS.getBookmarks().addAll(result);
			}
			bookmarksLoader = null;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        needOpenSourceFragment = getArguments().getBoolean(OPEN_SOURCE_FRAGMENT, true);
		View root = inflater.inflate(R.layout.modern_favorite_fragment, container, false);
        waitingView = root.findViewById(R.id.waiting);
        radioStationsList = (ListView)root.findViewById(R.id.radioList);
        radioStationsList.setOnItemClickListener(stationClickListener);
        radioStationsList.setOnItemLongClickListener(stationLongClickListener);
        // The fragment object can outlive its view, so an adapter from an earlier view is
        // reattached as is and no new load starts.
        if (adapter != null) {
                radioStationsList.setAdapter(adapter);
        } else {
            // With no adapter but cached bookmarks, the list is shown at once; with an empty cache
            // the waiting view stays until finishLoad.
            if (!propertiesMS.getBookmarks().isEmpty()) {
                adapter = new ModernFavoritesAdapter(getActivity(), propertiesMS, propertiesMS.getBookmarks());
                radioStationsList.setAdapter(adapter);
                waitingView.setVisibility(View.INVISIBLE);
                radioStationsList.setVisibility(View.VISIBLE);
            }
        }
        // A running loader is pointed at this instance so its result reaches the current view; a
        // new load starts only when no adapter exists, which includes every time the cached
        // bookmark list is empty.
        if (bookmarksLoader != null) {
            bookmarksLoader.setListener(this);
        } else if (adapter == null) {
            bookmarksLoader = new BookmarksLoader(radioMS, this);
            bookmarksLoader.start();
        }
		return root;
    }
	protected AdapterView.OnItemLongClickListener stationLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            IPlayable source = (IPlayable)parent.getItemAtPosition(position);
            if (source != null) {
                // A throwaway view carries the pressed station as its tag and becomes the action
                // view of all four menu items, so radioMenuClickListener can read the station back
                // from whichever item is chosen.
                View actionView = new View(getActivity());
                actionView.setTag(source);
                PopupMenu radioMenu = new PopupMenu(getActivity(), view);
                radioMenu.setOnMenuItemClickListener(radioMenuClickListener);
                radioMenu.inflate(R.menu.favorite_menu);
                radioMenu.getMenu().findItem(R.id.item_set_alarm).setActionView(actionView);
                radioMenu.getMenu().findItem(R.id.item_copy_name).setActionView(actionView);
                radioMenu.getMenu().findItem(R.id.item_share).setActionView(actionView);
                radioMenu.getMenu().findItem(R.id.item_delete).setActionView(actionView);
                radioMenu.show();
            }
            // Returning true consumes the long click, so the item click listener does not also
            // fire.
            return true;
		}
	};
	protected PopupMenu.OnMenuItemClickListener radioMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
            IPlayable source = (IPlayable) item.getActionView().getTag();
			switch (item.getItemId()) {
			case R.id.item_set_alarm: {
                // Only radio stations can become the alarm source; for other playables this choice
                // does nothing.
                if (source instanceof IRadioStation) {
                    IRadioStation rs = (IRadioStation) source;
                    propertiesMS.setAlarmSource(rs.getId());
                    Toast.makeText(getActivity(), getString(R.string.alarm_set_source_success, rs.getName()), Toast.LENGTH_SHORT).show();
                }
				break;
			}
			case R.id.item_copy_name: {
				ClipData clip = ClipData.newPlainText("simple text", source.getName());
				clipboardManager.setPrimaryClip(clip);
				Toast.makeText(getActivity(), getString(R.string.copy_to_clipboard_success, source.getName()), Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.item_share: {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, source.getName()));
				startActivity(sendIntent);
				break;
			}
            case R.id.item_delete: {
                // The BookmarkHandler runs on its own with this fragment as change listener; the
                // row is removed from the shared list and redrawn at once without waiting for it,
                // and bookmarkIsChanged redraws again when it reports back.
                BookmarkHandler bh = new BookmarkHandler((IRadioStation)source,
                        propertiesMS,
                        radioMS,
                        getActivity(),
                        FavoriteFragment.this);
                bh.start();
                propertiesMS.getBookmarks().remove(source);
                adapter.notifyDataSetChanged();
            }
			}
			return true;
		}
	};

    @Override
    public void refreshList() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
	@Override
	public void startLoad() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					radioStationsList.setVisibility(View.INVISIBLE);
					waitingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}

/*
 * Shows the listening history in a list loaded in the background by a HistoryLoader. The loaded
 * entries are not cached in propertiesMS and live only in the adapter kept on the fragment.
 * onCreateView reattaches that adapter when the view is rebuilt, and startLoad and finishLoad
 * switch between the waiting view and the list on the UI thread.
 */
package ru.symedor.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.impl.service.HistoryLoader;
import ru.symedor.radiocent.view.adapter.ModernHistoryAdapter;

public class HistoryFragment extends AbstractNetSourceFragment implements HistoryLoader.LoadHistoryListener {

	public HistoryFragment() {
	}
	public static HistoryFragment getInstance(boolean openSourceFragment) {
		HistoryFragment result = new HistoryFragment();
        Bundle args = new Bundle();
        args.putBoolean(OPEN_SOURCE_FRAGMENT, openSourceFragment);
		result.setArguments(args);
		return result;
	}
	private ListView radioStationsList;
	private View waitingView;
	private ModernHistoryAdapter adapter;
    private HistoryLoader historyLoader;


	@Override
	public void finishLoad(final List<HistoryRadio> result) {
		// A null result leaves the loader set, so the next onCreateView reattaches to it.
		if (result != null) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        waitingView.setVisibility(View.INVISIBLE);
                        radioStationsList.setVisibility(View.VISIBLE);
                        adapter = new ModernHistoryAdapter(radioStationsList.getContext(), propertiesMS, result);
                        radioStationsList.setAdapter(adapter);
					}
				});
			}
			// Cleared even when no activity was present to show the result; those entries are then
			// dropped and the next onCreateView, finding no adapter, starts a new load.
			historyLoader = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        needOpenSourceFragment = getArguments().getBoolean(OPEN_SOURCE_FRAGMENT, true);
        View root = inflater.inflate(R.layout.modern_history_fragment, container, false);
        waitingView = root.findViewById(R.id.waiting);
        radioStationsList = (ListView)root.findViewById(R.id.radioList);
        radioStationsList.setOnItemClickListener(stationClickListener);
        radioStationsList.setOnItemLongClickListener(stationLongClickListener);
        if (adapter != null) {
            radioStationsList.setAdapter(adapter);
        }
		// Reattach a running load to this instance, or start one when no adapter holds earlier
		// results.
		if (historyLoader != null) {
			historyLoader.setListener(this);
		} else if (adapter == null) {
			historyLoader = new HistoryLoader(radioMS, this);
			historyLoader.start();
		}
        return root;
	}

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

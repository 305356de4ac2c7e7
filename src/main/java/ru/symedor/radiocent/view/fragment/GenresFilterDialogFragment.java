/*
 * Dialog listing genre filters: when the genre list cached in propertiesMS is non-empty it is
 * shown straight away, otherwise a FiltersLoader fetches it and filtersLoadFinish fills the cache
 * and builds the adapter on the UI thread.
 */
package ru.symedor.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.service.FiltersLoader;
import ru.symedor.radiocent.view.adapter.ModernFilterListAdapter;

public class GenresFilterDialogFragment extends AbstractFilterDialogFragment {
    private FiltersLoader genresLoader;
    private ModernFilterListAdapter adapter;

	public GenresFilterDialogFragment() {
	}
	public static GenresFilterDialogFragment getInstance() {
		return new GenresFilterDialogFragment();
	}
	@Override
	public void filtersLoadFinish(List<IFilter> result) {
		// The cache is filled before the activity check, so a load that ends after the dialog
		// closed still spares the next opening a reload.
		propertiesMS.getGenries().clear();
		propertiesMS.getGenries().addAll(result);
		// the dialog may have been closed while its list loaded
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                adapter = new ModernFilterListAdapter(getActivity(),
                        getActivity().getLayoutInflater(),
                        propertiesMS.getGenries(),
                        ModernFilterListAdapter.GENRE_FILTER_LIST);
				filterListView.setAdapter(adapter);
				waitView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void filtersLoadStart() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				waitView.setVisibility(View.VISIBLE);
			}
		});
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.genres_title);
        View result = viewInit(inflater, container);
        if (propertiesMS.getGenries().isEmpty()) {
            // When the loader already exists, as after the dialog's view is rebuilt, it only gets
            // this instance as listener instead of a second load starting.
            if (genresLoader == null) {
                genresLoader = new FiltersLoader(FiltersLoader.GENRE, filterMS, this);
                genresLoader.start();
            } else {
                genresLoader.setListener(this);
            }
        } else {
            // An adapter kept from an earlier view is reused; otherwise one is built over the
            // cached list with the genre list type.
            if (adapter == null) {
                adapter = new ModernFilterListAdapter(getActivity(),
                        inflater,
                        propertiesMS.getGenries(),
                        ModernFilterListAdapter.GENRE_FILTER_LIST);
                filterListView.setAdapter(adapter);
            } else {
                filterListView.setAdapter(adapter);
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // the retained dialog keeps its adapter through a rotation; closed, it stops the count thread
        if (adapter != null)
            adapter.stopCountLoader();
        super.onDestroy();
    }
}

/*
 * Dialog that lists countries as filters. With no countries cached, it starts a FiltersLoader, or
 * on a rebuilt view reattaches itself to the loader it kept. The loader callbacks show the wait
 * view, then fill the properties service's country list and build the adapter on the UI thread.
 * When countries are already cached, the adapter is created or reused directly.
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

public class CountriesFilterDialogFragment extends AbstractFilterDialogFragment {
    private ModernFilterListAdapter adapter;
    private FiltersLoader countryLoader;

    public static CountriesFilterDialogFragment getInstance() {
        return new CountriesFilterDialogFragment();
    }

    @Override
    public void filtersLoadFinish(List<IFilter> filters) {
        // The list is stored before the activity check, so a load that finishes after the dialog
        // closed still fills the cache for the next dialog.
        propertiesMS.getCountries().clear();
        propertiesMS.getCountries().addAll(filters);

        // the dialog may have been closed while its list loaded
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ModernFilterListAdapter(
                        getActivity(),
                        getActivity().getLayoutInflater(),
                        propertiesMS.getCountries(),
                        ModernFilterListAdapter.COUNTRY_FILTER_LIST);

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.countries_title);
        View view = viewInit(inflater, container);

        if (propertiesMS.getCountries().isEmpty()) {
            if (countryLoader == null) {
                countryLoader = new FiltersLoader(FiltersLoader.COUNTRY, filterMS, this);
                countryLoader.start();
            } else {
                // The retained loader outlives the views, so it is pointed at this fragment again
                // and its callbacks reach the list view that viewInit just rebuilt.
                countryLoader.setListener(this);
            }
        } else if (adapter == null) {
            adapter = new ModernFilterListAdapter(
                    getActivity(),
                    inflater,
                    propertiesMS.getCountries(),
                    ModernFilterListAdapter.COUNTRY_FILTER_LIST);

            filterListView.setAdapter(adapter);
        } else {
            // The adapter kept by the retained instance is attached to the new list view.
            filterListView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // the retained dialog keeps its adapter through a rotation; closed, it stops the count thread
        if (adapter != null)
            adapter.stopCountLoader();
        super.onDestroy();
    }
}

/*
 * Base for dialogs that list IFilter items and pass the tapped one to a SelectFilterListener.
 * onCreate takes the properties and filter services from the factory and retains the instance.
 * Subclasses call viewInit from onCreateView to inflate the shared layout, route list taps to
 * onItemClick and keep the wait view. They then fill the list through the
 * FiltersLoader.FilterLoadListener callbacks.
 */
package ru.symedor.radiocent.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.FiltersLoader;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;

public abstract class AbstractFilterDialogFragment extends DialogFragment implements FiltersLoader.FilterLoadListener, AdapterView.OnItemClickListener {
    protected PropertiesManagementService propertiesMS;
    protected IFiltersManagementService filterMS;

    protected ListView filterListView;
    protected View waitView;

    public interface SelectFilterListener {
        void onSelectFilter(IFilter filter);
    }

    private SelectFilterListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        filterMS = fs.getFiltersMS();

        // Retaining the instance keeps the services and any subclass loader or adapter across a
        // configuration change, so the list need not be loaded again.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // DialogFragment listens for its own dialog's dismissal. For a retained instance that
        // listener is cleared before the view goes, so tearing down the view on rotation does not
        // dismiss and remove the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IFilter filter = (IFilter) parent.getItemAtPosition(position);

        // The dialog closes only when a row holds an item and someone is listening; otherwise the
        // tap is ignored and the dialog stays open.
        if (filter != null && listener != null) {
            listener.onSelectFilter(filter);
            dismiss();
        }
    }

    public void setListener(SelectFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Call this from onCreateView, after the dialog exists, because it uses getDialog() to set the
     * fade animation.
     */
    protected View viewInit(LayoutInflater inflater, ViewGroup container) {
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        View view = inflater.inflate(R.layout.modern_filter_dialog_fragment, container, false);

        filterListView = (ListView) view.findViewById(R.id.filterList);
        filterListView.setOnItemClickListener(this);
        waitView = view.findViewById(R.id.waiting);

        return view;
    }
}

/*
 * Base fragment for the newer source lists. On creation it takes the properties service and
 * whichever clipboard service the platform offers, then retains its instance; subclasses supply
 * refreshList.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.service.IFactoryService;

public abstract class AbstractModernSourceFragment extends Fragment {
    protected PropertiesManagementService propertiesMS;
    protected ClipboardManager clipboardManager;
    protected android.text.ClipboardManager oldClipboardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();

        // Only one of the two clipboard fields is ever set. Callers test clipboardManager for null
        // to decide which one to use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        } else {
            oldClipboardManager = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }

        setRetainInstance(true);
    }

    public abstract void refreshList();
}

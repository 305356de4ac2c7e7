/*
 * Shows an About dialog with the app's version name and build code, and hides an unlock sequence.
 * The sequence is long-press the version (count 0→1), tap the logo (1→2), tap the version (2→3),
 * then tap the site. That last tap stores the sky-blue design flag through the properties service.
 * A step out of order leaves count unchanged, so the sequence stalls at that point until the
 * expected view is touched.
 */
package ru.symedor.radiocent.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;

public class AboutDialogFragment extends DialogFragment {
    /**
     * Progress through the unlock sequence. It lives on this fragment instance and starts at 0
     * whenever a new instance is created.
     */
    private int count = 0;
    private PropertiesManagementService propertiesMS;

    public static AboutDialogFragment getInstance() {
        AboutDialogFragment dialog = new AboutDialogFragment();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate, before the view exists, so it is ready when the site tap at the end
        // of the sequence needs it.
        propertiesMS = FactoryService.getInstance(getActivity()).getPropertiesMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_layout, container, false);
        TextView tv = (TextView) v.findViewById(R.id.version);
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String ver = packageInfo.versionName;
            int build = packageInfo.versionCode;
            tv.setText(getString(R.string.version_title, ver, build));
            // Returns false, so the long press is not consumed. Any click that follows it finds
            // count at 1 and does nothing, because the version click acts only at 2.
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (count == 0)
                        count++;

                    return false;
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (count == 2)
                        count++;
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        v.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count == 1)
                    count++;
            }
        });

        v.findViewById(R.id.site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the write happens here. Count stays at 3, so later taps on the site repeat
                // the same write.
                if (count == 3) {
                    propertiesMS.setHaveSkyBlueDesign(true);
                }
            }
        });


        return v;
    }
}

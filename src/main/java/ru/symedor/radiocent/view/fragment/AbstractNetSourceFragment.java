/*
 * Builds on the modern source fragment by adding the filter, radio-station and network services
 * and three list listeners that subclasses attach to their station lists. A tap plays the station
 * and, unless needOpenSourceFragment is cleared, opens the current-source dialog. A long press on
 * Honeycomb or later shows a popup menu whose items carry the pressed source on a bare action
 * view. radioMenuClickListener reads that source back to copy its name, share it or make it the
 * alarm source.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.player.PlayerUtils;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

public abstract class AbstractNetSourceFragment extends AbstractModernSourceFragment {
    protected static final String OPEN_SOURCE_FRAGMENT = "open_source_fragment";

    protected IFiltersManagementService filtersMS;
    protected IRadioStationManagementService radioMS;
    protected INetworkManagementService networkMS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFactoryService fs = FactoryService.getInstance(getActivity());
        filtersMS = fs.getFiltersMS();
        radioMS = fs.getRadioStationMS();
        networkMS = fs.getNetworkMS();
    }

    //===== radio list =====
    protected PopupMenu.OnMenuItemClickListener radioMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The source comes from the tag on the action view that stationLongClickListener put
            // on every item, so this listener works only with menus built there.
            IPlayable source = (IPlayable) item.getActionView().getTag();

            switch (item.getItemId()) {
                case R.id.item_copy_name:
                    // A null content clipboard means onCreate obtained the older text clipboard
                    // instead.
                    if (clipboardManager == null) {
                        oldClipboardManager.setText(source.getName());
                    } else {
                        ClipData clip = ClipData.newPlainText("simple text", source.getName());
                        clipboardManager.setPrimaryClip(clip);
                    }

                    Toast.makeText(
                            getActivity(),
                            getString(R.string.copy_to_clipboard_success, source.getName()),
                            Toast.LENGTH_SHORT
                    ).show();

                    break;
                case R.id.item_share:
                    Intent socialIntent = new Intent(Intent.ACTION_SEND);
                    socialIntent.setType("text/plain");
                    socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, source.getName()) );
                    startActivity(socialIntent);

                    break;
                case R.id.item_set_alarm:
                    // Only an IRadioStation has an id to store as the alarm source; any other
                    // IPlayable is skipped without a toast.
                    if (source instanceof IRadioStation) {
                        IRadioStation rs = (IRadioStation) source;
                        propertiesMS.setAlarmSource(rs.getId());
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.alarm_set_source_success, rs.getName()),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    break;
                default:
                    break;
            }

            // Every item, including unknown ids, is reported as handled.
            return true;
        }
    };

    protected AdapterView.OnItemLongClickListener stationLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Below Honeycomb no menu appears, but the long press is still consumed because the
            // listener returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final IPlayable source = (IPlayable) parent.getItemAtPosition(position);
                if (source != null) {
                    // One plain View tagged with the source becomes the action view of all three
                    // items, which gives the menu click listener a way to find out which row was
                    // pressed.
                    View actionView = new View(getActivity());
                    actionView.setTag(source);

                    PopupMenu menu = new PopupMenu(getActivity(), view);

                    menu.setOnMenuItemClickListener(radioMenuClickListener);
                    menu.inflate(R.menu.radio_menu);

                    menu.getMenu().findItem(R.id.item_set_alarm).setActionView(actionView);
                    menu.getMenu().findItem(R.id.item_copy_name).setActionView(actionView);
                    menu.getMenu().findItem(R.id.item_share).setActionView(actionView);
                    menu.show();
                }
            }

            return true;
        }

    };

    /**
     * Subclasses clear this flag to play the station on every tap without opening the
     * current-source dialog.
     */
    protected boolean needOpenSourceFragment = true;

    protected AdapterView.OnItemClickListener stationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final IPlayable rs = (IRadioStation) parent.getItemAtPosition(position);
            if (rs != null) {

                // запускаем выбранную радиостанцию
                if (!networkMS.internetIsAvailable()) {
                    Toast.makeText(
                            getActivity(),
                            R.string.intenet_not_available,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    // Playback starts only when nothing is current or a different source is
                    // tapped, unless the flag is cleared. For example, with A playing, tapping A
                    // only opens the dialog, while tapping B plays B and then opens it. With the
                    // flag false, every tap plays.
                    if (propertiesMS.getCurrentSource() == null
                            || !propertiesMS.getCurrentSource().equals(rs)
                            || !needOpenSourceFragment) {
                        PlayerUtils.playSource(rs, getActivity());
                    }

                    if (needOpenSourceFragment) {
                        CurrentNetSourceFragment currentSourceFragment = CurrentNetSourceFragment.getInstance();
                        currentSourceFragment.show(getFragmentManager(), "current_source_fragment");
                    }
                }
            }
        }
    };
}

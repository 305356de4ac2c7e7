/*
 * Backs the navigation menu with a fixed list of ten icon-and-label entries built in the
 * constructor. The public position constants are the indexes of those entries, so code handling a
 * tapped position can compare it against them. Changing the order of the adds without changing the
 * constants would make taps trigger the wrong action. getView reuses rows through a ViewHolder and
 * fills them from the MenuItem at the position.
 */
package ru.symedor.radiocent.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.symedor.radiocent.R;

public class NavigationAdapter extends BaseAdapter {
    /**
     * Each value must equal the index at which the matching entry is added in the constructor,
     * running from 0 to 9.
     */
    public static final int EQUALIZER_ITEM_POSITION = 0;
    public static final int ALARM_ITEM_POSITION = 1;
    public static final int TIMER_OFF_ITEM_POSITION = 2;
    public static final int RANDOM_STATION_ITEM_POSITION = 3;
    public static final int SHOW_FILTERS_ITEM_POSITION = 4;
    public static final int SHOW_HISTORY_ITEM_POSITION = 5;
    public static final int UPDATE_STATIONS_ITEM_POSITION = 6;
    public static final int ADD_STATION_ITEM_POSITION = 7;
    public static final int SHOW_SETTINGS_ITEM_POSITION = 8;
    public static final int EXIT_ITEM_POSITION = 9;

    private List<MenuItem> items;
    private LayoutInflater inflater;

    public NavigationAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        items = new ArrayList<>();
        items.add(new MenuItem(R.drawable.ic_equalizer, R.string.equalizer_activity_title));
        items.add(new MenuItem(R.drawable.ic_action_alarms, R.string.alarm));
        items.add(new MenuItem(R.drawable.zzz, R.string.sleep_after));
        items.add(new MenuItem(R.drawable.ic_action_map, R.string.random_station));
        items.add(new MenuItem(R.drawable.ic_action_search, R.string.filters));
        items.add(new MenuItem(R.drawable.ic_action_data_usage, R.string.history));
        items.add(new MenuItem(R.drawable.ic_action_refresh, R.string.refresh_stations));
        items.add(new MenuItem(R.drawable.ic_action_add_to_queue, R.string.add_own_radiostation));
        items.add(new MenuItem(R.drawable.ic_action_settings, R.string.settings));
        items.add(new MenuItem(R.drawable.close, R.string.exit));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the list never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        if (row == null) {
            // Inflated with no parent, so the item layout's root layout parameters are not
            // resolved against the list.
            row = inflater.inflate(R.layout.navigation_menu_item, null);
            holder = new ViewHolder();
            holder.iconIV = (ImageView) row.findViewById(R.id.icon);
            holder.textTV = (TextView) row.findViewById(R.id.item_text);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        MenuItem item = getItem(position);
        // Both values are resource ids, resolved here to a drawable and a string.
        holder.iconIV.setImageResource(item.imageId);
        holder.textTV.setText(item.textId);

        return row;
    }

    /**
     * Pairs a drawable resource id with a string resource id; nothing in this adapter changes them
     * after construction.
     */
    class MenuItem {
        int imageId;
        int textId;

        MenuItem(int imageId, int textId) {
            this.imageId = imageId;
            this.textId = textId;
        }
    }

    class ViewHolder {
        ImageView iconIV;
        TextView textTV;
    }
}

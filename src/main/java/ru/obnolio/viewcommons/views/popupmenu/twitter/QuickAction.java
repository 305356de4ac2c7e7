package ru.obnolio.viewcommons.views.popupmenu.twitter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup menu of icon and title rows shown at a view; a click on a row reports
 * the row's action id to the listener and closes the menu
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout tracks;
    private final int padding;
    private int itemCount;
    private OnActionItemClickListener listener;
    private Object tag;

    /**
     * @param orientation 1 puts the rows under each other, 0 side by side
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        tracks = new LinearLayout(context);
        tracks.setOrientation(orientation);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(tracks);
        window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = itemCount++;
        TextView row = new TextView(context);
        row.setText(action.getTitle());
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, 2 * padding, padding);
        row.setCompoundDrawablePadding(padding);
        Drawable icon = action.getIcon();
        icon.setBounds(0, 0, 3 * padding, 3 * padding);
        row.setCompoundDrawables(icon, null, null, null);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(QuickAction.this, pos, action.getActionId());
                window.dismiss();
            }
        });
        tracks.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Every style fades in as a dialog
     */
    public void setAnimStyle(int animStyle) {
        window.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    /**
     * Shows the menu under the anchor, or above it when there is no room below
     */
    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}

/*
 * Supplies a ViewPager with one solid-colored text page per entry in COLORS. Each page is built on
 * demand, added to the pager's container and returned as its own page key, so isViewFromObject
 * matches it by identity and destroyItem removes that same view.
 */
package ru.symedor.radiocent.view.adapter;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Preview pages of the sky blue design
 */
public class NewDesignPagerAdapter extends PagerAdapter {

    /**
     * Both the page count and each page's background come from this array, so adding a color adds
     * a page and changes the total in every label.
     */
    private static final int[] COLORS = { 0xFF81D4FA, 0xFF29B6F6, 0xFF0288D1 };

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(container.getContext());
        page.setBackgroundColor(COLORS[position]);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(Color.WHITE);
        page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Shows the one-based position over the total: position 0 of three colors reads "Sky blue
        // 1/3".
        page.setText("Sky blue " + (position + 1) + "/" + COLORS.length);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Gives each TabHost tab a placeholder view that always measures itself as zero by zero, so the
 * tab content area takes up no space.
 */
package ru.symedor.radiocent.view.tab;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Empty tab content: the tabs only switch the pages of the ViewPager
 */
public class TabFactory implements TabHost.TabContentFactory {

    private final Context context;

    public TabFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Reporting 0x0 whatever the specs are keeps the placeholder from growing even
                // when the parent offers it room.
                setMeasuredDimension(0, 0);
            }
        };
    }
}

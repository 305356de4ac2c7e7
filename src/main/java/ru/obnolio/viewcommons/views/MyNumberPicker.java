package ru.obnolio.viewcommons.views;

import android.content.Context;
import android.widget.TextView;

/**
 * Shows a number of hours or minutes
 */
public class MyNumberPicker extends TextView {

    public MyNumberPicker(Context context) {
        super(context);
    }

    public void setTime(int time) {
        setText(String.format("%02d", time));
    }
}

package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The thumbnail grid of the photo screens, placed from their layouts.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The check box of the option screens, declared in layouts.
 */
public class MapOptionsCheckBox extends CheckBox {

    /**
     * Creates the check box from a layout.
     */
    public MapOptionsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

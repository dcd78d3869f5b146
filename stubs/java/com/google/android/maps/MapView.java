// Stand-in for com.google.android.maps.MapView of the Google APIs add-on (maps.jar, the map
// renderer), which no registry serves. The project only holds and passes it; it draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * An empty view group in place of the map renderer.
 */
public class MapView extends ViewGroup {

    /**
     * Creates the view.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}

package com.weldaza.fma.views.interfaces;

import android.view.View;

/**
 * An activity whose action bar has an area where the current fragment can put its own view.
 */
public interface FMAActionBarCustomViewInterface {

    /** The view group of the custom area. */
    View getActionBarCustomView();

    /** Puts the view in the custom area, replacing what was there; null empties it. */
    void setActionBarCustomView(View customView);

    /** Inflates the layout into the custom area, replacing what was there; 0 empties it. */
    void setActionBarCustomView(int customViewResource);

    /**
     * Shows the custom area with whatever it currently holds.
     */
    void showActionBarCustomView();

    void hideActionBarCustomView();
}

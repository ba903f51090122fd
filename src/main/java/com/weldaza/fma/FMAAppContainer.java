package com.weldaza.fma;

import android.view.ViewGroup;

import com.weldaza.fma.views.FMAActionBarActivity;

/**
 * Gives the view group an activity's screens are added to: the activity's content view.
 */
public class FMAAppContainer {

    public ViewGroup get(FMAActionBarActivity activity) {
        // android.R.id.content is the frame holding the activity's content; findViewById returns a
        // View, hence the cast.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }
}

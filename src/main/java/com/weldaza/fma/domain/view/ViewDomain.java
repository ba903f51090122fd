package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the view domains, the controllers that screens own. The screen passes on its lifecycle
 * calls; each hook does nothing here and subclasses override the ones they need.
 */
public abstract class ViewDomain {

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Save state here; it comes back in the Bundle passed to onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

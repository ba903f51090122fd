package com.weldaza.fma.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.weldaza.fma.R;

/**
 * Activity base for the screens outside the main navigation (authentication, first location
 * choice). Subclasses inflate their layout into {@link #getContainer()}; that layout holds the
 * fragment_content frame where the fragments are switched and stacked.
 */
public abstract class FMAActivity extends FMAActionBarActivity {

    /** Back-stack name of the first fragment stacked over the root one. */
    private static final String ROOT_ENTRY = "ROOT";

    /**
     * The view group that the subclass layout is inflated into. It exists once onCreate of this
     * class has run.
     */
    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Makes a new instance of the named fragment class the root fragment, dropping every fragment
     * stacked above the current root.
     */
    public void switchFragment(String className) {
        // Popping first keeps the back stack from later bringing older fragments back over the new
        // root.
        popFragmentStackToRoot();
        Fragment fragment = Fragment.instantiate(this, className);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, so it becomes the root; the class name as tag lets it be
        // found by name.
        ft.replace(R.id.fragment_content, fragment, className);
        // commit runs asynchronously; after the state is saved it throws IllegalStateException.
        ft.commit();
    }

    /**
     * Shows the fragment above the current one; back (or popFragmentStack) returns to it.
     */
    public void addFragmentToStack(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The first entry over the root is named ROOT, so popFragmentStackToRoot can pop them all.
        String entryName = fm.getBackStackEntryCount() > 0 ? "fragment" + fm.getBackStackEntryCount() : ROOT_ENTRY;
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.fragment_content, fragment);
        ft.addToBackStack(entryName);
        ft.commit();
    }

    /** Goes back to the fragment under the top one. */
    public void popFragmentStack() {
        // Runs at once, so the fragment below is showing when this returns; on an empty stack
        // nothing happens.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /** Removes every stacked fragment, showing the root fragment again. */
    public void popFragmentStackToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Inclusive pop of ROOT removes it and every entry above it, leaving the root
            // fragment.
            fm.popBackStackImmediate(ROOT_ENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}

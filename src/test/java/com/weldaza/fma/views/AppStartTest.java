package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SmartSpinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start against the stand-in server, as README's start command runs it: the launcher,
 * the tutorial (skipped), the studio picker listing the seed's studios, and after picking one the
 * main screen with the drawer built from that studio's tabs. Prints each screen on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Timeout in milliseconds for each wait. A slow start fails only after this long.
     */
    private static final long WAIT = 20000;

    /**
     * Runs once for the class, so every test here shares one started server and its seed state.
     */
    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Test
    public void launcherReachesStudioPickerAndMainScreenWithTheStudiosTabs() {
        StandIn.App app = new StandIn.App(true);
        app.launch();
        // The tutorial shows only on a first run, so either screen may come first and both are
        // accepted.
        app.waitFor(() -> app.current() instanceof TutorialActivity || app.current() instanceof InitLocationActivity, WAIT);
        if (app.current() instanceof TutorialActivity) {
            System.out.println("-- tap Skip");
            app.current().findViewById(R.id.tutorial_skip).performClick();
        }

        InitLocationActivity picker = app.waitForActivity(InitLocationActivity.class, WAIT);
        SmartSpinner country = (SmartSpinner) picker.findViewById(R.id.country);
        SmartSpinner studio = (SmartSpinner) picker.findViewById(R.id.studio);
        // The seed's two studios are in two countries, each with its studio below it.
        assertEquals("[Canada, United States]", names(country).subList(1, 3).toString());
        // The country list is read from index 1, as in the sublist above, so countries are
        // selected at 1 and 2 and their studios are gathered in that order.
        List<String> studios = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            country.setSelection(i);
            // An always-true condition with no timeout lets pending work run once, so the studio
            // spinner refills for the new country before it is read.
            app.waitFor(() -> true, 0);
            studios.addAll(names(studio));
        }
        assertEquals("[Harbour Studio, Northside Studio]", studios.toString());

        System.out.println("-- pick United States / Oregon / Northside Studio, tap Save");
        // United States was the last country selected in the loop, so index 0 is its one studio.
        studio.setSelection(0);
        app.waitFor(() -> true, 0);
        Button save = (Button) picker.findViewById(R.id.save_location);
        assertTrue(save.isEnabled());
        save.performClick();

        MainNavigationActivity main = app.waitForActivity(MainNavigationActivity.class, WAIT);
        // A condition that never holds makes this a fixed 500 ms pause, which gives the drawer
        // time to fill from the studio's tabs.
        app.waitFor(() -> false, 500);
        List<String> drawer = drawerTitles(main);
        System.out.println("   [drawer] " + String.join(" | ", drawer));
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Yoga & Cycling", "Personal Training", "Weekend Workshops")));

        // Back, and back again while "Press back again to exit" shows: the app is left, not the picker.
        System.out.println("-- back, back");
        main.onBackPressed();
        app.waitFor(() -> true, 0);
        main.onBackPressed();
        // The second back has to come while the exit prompt shows. current() being null means no
        // activity is left.
        assertTrue(app.screen(), app.waitFor(() -> app.current() == null, WAIT));
    }

    private static List<String> names(SmartSpinner spinner) {
        List<String> names = new ArrayList<>();
        for (SelectionItem item : spinner.getSelectionItems()) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> drawerTitles(MainNavigationActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            titles.add(((MenuDrawerItem) adapter.getGroup(g)).getTitle());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(((MenuDrawerItem) adapter.getChild(g, c)).getTitle());
            }
        }
        // Entries without a title are dropped, so they don't show as "null" in the printed drawer
        // or the assertion message.
        titles.removeIf(title -> title == null);
        return titles;
    }
}

package com.weldaza.fma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.galrelor.data.services.MBAuth;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.geofence.EngageGeoFence;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.util.PropertiesUtils;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SmartSpinner;

import standin.StandInServer;

/**
 * Test support: the stand-in server (stubs/server) for the app's servers, and a small driver that
 * runs the app's activities under Robolectric as the device would: the launcher activity of the
 * manifest first, then each activity the app starts, while Volley's answers are delivered on the
 * main looper.
 */
public final class StandIn {

    /** How long a test waits for the app to reach a screen (the stand-in answers in milliseconds). */
    public static final long WAIT = 20000;

    private StandIn() {
    }

    /**
     * Starts the stand-in once per JVM on the port of the app's fma.server setting (which the
     * command line may set, e.g. -Dfma.server=http://localhost:9001/), so the app reaches it, and
     * gives it the seed's data afresh, as the app starts afresh in each test.
     */
    public static StandInServer start() {
        newProcess();
        try {
            return StandInServer.start(URI.create(PropertiesUtils.getStringProperty("fma.server")).getPort()).reset();
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    /**
     * As a new process of the app: its process-wide singletons, which Robolectric carries from one
     * test to the next, are dropped, and the session is read back from the stored preferences.
     */
    public static void newProcess() {
        awaitEarlierApp();
        try {
            Field instance = CredentialsManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            if (Application.getInstance() != null) {
                Field held = Application.class.getDeclaredField("credentialsManager");
                held.setAccessible(true);
                held.set(Application.getInstance(), null);
            }
            // The geofencing client (bound to the application of its test) and the push identity.
            for (Class<?> type : new Class<?>[] {EngageGeoFence.class, GoogleCloudMessaging.class}) {
                Field single = type.getDeclaredField("instance");
                single.setAccessible(true);
                single.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (RuntimeEnvironment.getApplication() != null) {
            MBAuth.init(RuntimeEnvironment.getApplication());
        }
        PlayServices.reset();
    }

    /**
     * Waits, for at most WAIT, until no thread is at work in the app's code, as no thread outlives
     * its process: the geofence registration thread, for one, waits 5 s and then reads the
     * credentials with the context it was started with, which would bring them into this process.
     */
    private static void awaitEarlierApp() {
        long end = System.currentTimeMillis() + WAIT;
        while (appAtWork() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean appAtWork() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.weldaza.") || frame.getClassName().startsWith("com.galrelor.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app as the user sees it: the activities it started, the resumed one last. */
    public static class App {
        private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
        /** Started activities below the resumed one (paused and stopped). */
        private final Set<Activity> stopped = new HashSet<>();
        /** Activities started for a result: the request that started them, with its caller. */
        private final Map<Activity, IntentForResult> forResult = new HashMap<>();
        private final Map<Activity, Activity> callers = new HashMap<>();
        private final boolean print;
        private String lastScreen;
        /** Intents the app sent to other apps (those without a component), in order. */
        public final List<Intent> outside = new ArrayList<>();

        /** @param print whether to print each screen the app comes to */
        public App(boolean print) {
            this.print = print;
        }

        /** Starts the manifest's launcher activity, as the device's launcher does. */
        public Activity launch() {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            if (launcher == null) {
                throw new AssertionError("The manifest names no launcher activity");
            }
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            open(main);
            return current();
        }

        /**
         * From the launcher to the main screen of the named studio, as a first-time user gets
         * there: the tutorial skipped, the studio picked in the studio picker.
         */
        public MainNavigationActivity toMain(String studio) {
            launch();
            waitFor(() -> current() instanceof TutorialActivity || current() instanceof InitLocationActivity, WAIT);
            if (current() instanceof TutorialActivity) {
                current().findViewById(R.id.tutorial_skip).performClick();
            }
            Activity picker = waitForActivity(InitLocationActivity.class, WAIT);
            for (int level : new int[] {R.id.country, R.id.state, R.id.studio}) {
                SmartSpinner spinner = (SmartSpinner) picker.findViewById(level);
                List<SelectionItem> items = spinner.getSelectionItems();
                for (int i = 0; i < items.size(); i++) {
                    if (holds(items.get(i), studio)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                waitFor(() -> true, 0);
            }
            picker.findViewById(R.id.save_location).performClick();
            return waitForActivity(MainNavigationActivity.class, WAIT);
        }

        /**
         * From the main screen, signs in through the app's own screens (openLogin, then the
         * form's fields and login button); returns the main screen once the app is back on it
         * signed in.
         */
        public MainNavigationActivity signIn(String email, String password) {
            Activity auth = openLogin();
            ((TextView) auth.findViewById(R.id.username)).setText(email);
            ((TextView) auth.findViewById(R.id.password)).setText(password);
            auth.findViewById(R.id.login).performClick();
            if (!waitFor(() -> current() instanceof MainNavigationActivity && MBAuth.isLoggedIn(), WAIT)) {
                throw new AssertionError("Not signed in; now at:\n" + screen());
            }
            return (MainNavigationActivity) current();
        }

        /**
         * From the main screen to the login form: the drawer's login row, then the account
         * options' login button when the studio offers them; returns the AuthenticationActivity.
         */
        public Activity openLogin() {
            MainNavigationActivity main = waitForActivity(MainNavigationActivity.class, WAIT);
            ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.menu_drawer);
            ExpandableListAdapter menu = drawer.getExpandableListAdapter();
            for (int g = 0; g < menu.getGroupCount(); g++) {
                if (((MenuDrawerItem) menu.getGroup(g)).getMenuID() == R.string.menu_login) {
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                }
            }
            Activity auth = waitForActivity(AuthenticationActivity.class, WAIT);
            waitFor(() -> auth.findViewById(R.id.username) != null || auth.findViewById(R.id.create_account) != null, WAIT);
            if (auth.findViewById(R.id.username) == null) {
                auth.findViewById(R.id.login).performClick();
                waitFor(() -> auth.findViewById(R.id.username) != null, WAIT);
            }
            return auth;
        }

        /** On the main screen, taps the drawer entry of the title (a group or a child of one). */
        public void drawer(String title) {
            MainNavigationActivity main = waitForActivity(MainNavigationActivity.class, WAIT);
            ExpandableListView list = (ExpandableListView) main.findViewById(R.id.menu_drawer);
            ExpandableListAdapter menu = list.getExpandableListAdapter();
            for (int g = 0; g < menu.getGroupCount(); g++) {
                if (title.equals(((MenuDrawerItem) menu.getGroup(g)).getTitle())) {
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                    waitFor(() -> true, 0);
                    return;
                }
                for (int c = 0; c < menu.getChildrenCount(g); c++) {
                    if (title.equals(((MenuDrawerItem) menu.getChild(g, c)).getTitle())) {
                        list.expandGroup(g);
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                        waitFor(() -> true, 0);
                        return;
                    }
                }
            }
            throw new AssertionError("No drawer entry " + title + ":\n" + screen());
        }

        private static boolean holds(SelectionItem item, String studio) {
            if (item.getTag() != null && studio.equals(item.getName())) {
                return true;
            }
            if (item.getSubItems() != null) {
                for (SelectionItem sub : item.getSubItems()) {
                    if (holds(sub, studio)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The resumed (last started, unfinished) activity, or null. */
        public Activity current() {
            for (int i = started.size() - 1; i >= 0; i--) {
                Activity activity = started.get(i).get();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    return activity;
                }
            }
            return null;
        }

        /**
         * Runs the main looper and opens the activities the app starts until the condition holds
         * or the timeout passes; returns whether it holds.
         */
        public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                step();
                if (condition.getAsBoolean()) {
                    step();
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                // The device's clock runs too: what the app posted with a delay comes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }

        /** The user leaves the app (home) and comes back to it: the resumed screen pauses and resumes. */
        public void background() {
            ActivityController<? extends Activity> top = controllerOf(current());
            top.pause().stop();
            step();
            top.restart().resume();
            step();
        }

        /** The user backs out of the app: the resumed screen finishes and goes before any reply comes in. */
        public void backOut() {
            Activity top = current();
            top.finish();
            controllerOf(top).pause().stop().destroy();
        }

        /** Waits (as waitFor) until the resumed activity is of the class; returns it or fails. */
        public <T extends Activity> T waitForActivity(Class<T> type, long timeoutMillis) {
            if (!waitFor(() -> type.isInstance(current()), timeoutMillis)) {
                throw new AssertionError("Not reached: " + type.getSimpleName() + "; now at:\n" + screen());
            }
            return type.cast(current());
        }

        private void step() {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Activity caller = current();
                IntentForResult request = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
                if (next.getComponent() == null) {
                    // Another app's screen (share sheet, browser, mail): kept, not run here.
                    outside.add(next);
                    continue;
                }
                open(next);
                if (request != null && request.requestCode >= 0) {
                    forResult.put(current(), request);
                    callers.put(current(), caller);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            boolean topFinished = false;
            for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
                Activity activity = controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    IntentForResult request = forResult.remove(activity);
                    Activity caller = callers.remove(activity);
                    if (request != null && !caller.isFinishing()) {
                        // The caller gets the result before it comes back, as on a device.
                        shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    }
                    if (stopped.remove(activity)) {
                        controller.destroy();
                    } else {
                        controller.pause().stop().destroy();
                        topFinished = true;
                    }
                }
            }
            Activity top = current();
            if (topFinished && top != null && stopped.remove(top)) {
                // The screen below comes back.
                controllerOf(top).restart().resume();
            }
            if (print) {
                String screen = screen();
                if (!screen.equals(lastScreen)) {
                    System.out.println(screen);
                    lastScreen = screen;
                }
            }
        }

        private void open(Intent intent) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Activity top = current();
            if (top != null) {
                controllerOf(top).pause().stop();
                stopped.add(top);
                // A screen without history (by its intent or its manifest entry) goes when the user leaves it.
                if ((top.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0 || noHistory(top)) {
                    top.finish();
                }
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // An open instance of the activity and all screens above it go; the new one
                // takes their place.
                boolean clearing = false;
                for (ActivityController<? extends Activity> controller : started) {
                    Activity activity = controller.get();
                    clearing |= type.isInstance(activity) && !activity.isFinishing();
                    if (clearing && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
            for (ActivityController<? extends Activity> controller : started) {
                Activity activity = controller.get();
                if (activity.isFinishing() && stopped.remove(activity)) {
                    controller.destroy();
                }
            }
            started.add(Robolectric.buildActivity(type, intent).setup());
            if (print) {
                lastScreen = screen(started.get(started.size() - 1).get());
                System.out.println(lastScreen);
            }
        }

        private static boolean noHistory(Activity activity) {
            try {
                return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                        & ActivityInfo.FLAG_NO_HISTORY) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        private ActivityController<? extends Activity> controllerOf(Activity activity) {
            for (ActivityController<? extends Activity> controller : started) {
                if (controller.get() == activity) return controller;
            }
            throw new AssertionError("Not started here: " + activity);
        }

        /**
         * The resumed activity's screen: its class and title, the visible texts of its view tree
         * and those of a dialog in front of it.
         */
        public String screen() {
            return screen(current());
        }

        private static String screen(Activity activity) {
            if (activity == null) {
                return "== (no activity)";
            }
            StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                    .append(": ").append(activity.getTitle());
            List<String> texts = new ArrayList<>();
            visibleTexts(activity.getWindow().getDecorView(), texts);
            out.append("\n   ").append(String.join(" | ", texts));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<>();
                visibleTexts(dialog.getWindow().getDecorView(), dialogTexts);
                out.append("\n   [dialog] ").append(String.join(" | ", dialogTexts));
            }
            return out.toString();
        }

        /** The first shown text view of the tree whose text is the given one, or null. */
        public static TextView withText(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView found = withText(group.getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The texts of the tree's shown text views (other than icons), in layout order. */
        public static void visibleTexts(View view, List<String> texts) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                String text = String.valueOf(((TextView) view).getText()).trim();
                // Icon-font glyphs carry no letter or digit.
                if (text.codePoints().anyMatch(Character::isLetterOrDigit)) {
                    texts.add(text.replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    visibleTexts(group.getChildAt(i), texts);
                }
            }
        }
    }
}

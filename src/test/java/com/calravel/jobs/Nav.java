package com.calravel.jobs;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.start.AppDriver;

/** Drives the app from its start to a screen of the side menu, as a user does. */
public final class Nav {

    private Nav() {
    }

    /** Fresh install: splash, registration "Skip", tutorial "SKIP", Live screen. */
    public static AppDriver start(boolean print) {
        AppDriver driver = launch(print);
        if (driver.top() instanceof com.calravel.pra.registration.app.RegistrationActivity) driver.step("tap Skip");
        if (driver.top() instanceof com.calravel.activity.TutorialActivity) driver.step("tap SKIP");
        return driver;
    }

    /** Fresh install, logging in on the registration form as the server's sample user. */
    public static AppDriver startLoggedIn(boolean print) {
        AppDriver driver = launch(print);
        driver.step("type email listener@example.com");
        driver.step("type password secret1");
        driver.step("tap login");
        if (driver.top() instanceof com.calravel.activity.TutorialActivity) driver.step("tap SKIP");
        return driver;
    }

    /** The launcher, kept running until the splash has gone on (station loading may be slow on a busy machine). */
    private static AppDriver launch(boolean print) {
        AppDriver driver = new AppDriver(null, print);
        driver.launch(InitialActivity.class);
        until(driver, 30_000, () -> !(driver.top() instanceof InitialActivity));
        return driver;
    }

    /** The visible texts, one string (for asserts and their messages). */
    public static String texts(AppDriver driver) {
        return driver.top().getClass().getSimpleName() + ": " + String.join(" | ", driver.texts());
    }

    /** Idles the main looper until the activity starts an intent (work may go on in the background). */
    public static android.content.Intent awaitStarted(Activity a) {
        for (int i = 0; i < 200; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            android.content.Intent started = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
            if (started != null) return started;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /** A GET on the stand-in backend, as the sample user; the status code. */
    public static int get(String path, String user, String password) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8089" + path).openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Clicks the row of the list with this id whose views show the text, without settling. */
    public static void clickRow(Activity a, int listId, String text) {
        android.widget.AdapterView<?> list = a.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(row, texts);
            if (texts.contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    private static void collect(android.view.View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(String.valueOf(((android.widget.TextView) v).getText()));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Whether an image view under v shows the bitmap that the image loader loaded for the URI. */
    public static boolean showsImage(android.view.View v, String uri) {
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(uri,
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache())
                .contains(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (showsImage(((android.view.ViewGroup) v).getChildAt(i), uri)) return true;
            }
        }
        return false;
    }

    /** A POST of XML to the stand-in backend as a user; the status code. */
    public static int post(String path, String xml, String user, String password) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8089" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml");
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        c.getOutputStream().write(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Picks an options-menu item the way the window delivers it (fragments' items included). */
    public static void menuItem(AppDriver driver, int id) {
        Activity a = driver.top();
        a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.Shadows.shadowOf(a).getOptionsMenu().findItem(id));
        driver.settle(20_000);
    }

    /** Taps a program of the On Demand screen, in list or grid mode. */
    public static void openProgram(AppDriver driver, String title) {
        Activity a = driver.top();
        if (a.findViewById(R.id.list) != null && a.findViewById(R.id.list).isShown()) {
            clickRow(a, R.id.list, title);
            driver.settle(20_000);
        } else {
            driver.step("tap " + title);
        }
    }

    /** Opens the side menu and picks the entry with this title. */
    public static void menu(AppDriver driver, String title) {
        Activity a = driver.top();
        ((MainActivity) a).showMenu();
        ExpandableListView list = a.findViewById(R.id.listView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                String name = a.getString(((com.calravel.pma.app.navigation.MenuItem) adapter.getChild(g, c)).titleResId);
                if (name.equals(title)) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getItemIdAtPosition(flat));
                    driver.settle(20_000);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no menu entry " + title);
    }

    /** Keeps the app running (main looper, activity starts) until the condition holds or time runs out. */
    public static boolean until(AppDriver driver, long maxMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            driver.settle(1_000);
        }
        return condition.getAsBoolean();
    }
}

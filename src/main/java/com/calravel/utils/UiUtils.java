/*
 * Static Android helpers that set an ImageView's image, show and hide the soft keyboard through
 * InputMethodManager, read display size from WindowManager, and resolve drawables by name or id
 * with a branch on API level. The deprecated dp and px converters use App.ctx() instead of a
 * passed Context.
 */
package com.calravel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.calravel.App;
import com.calravel.commons.android.util.Ui;

public class UiUtils {

    /**
     * Resource type passed to getIdentifier when a drawable is looked up by name.
     */
    public static final String DEF_TYPE_DRAWABLE = "drawable";

    /**
     * The found view is used as an ImageView, so viewId must name an ImageView inside parent.
     */
    public static void setImageDrawable(View parent, int viewId, int drawableId) {
        ImageView view = Ui.findView(parent, viewId);
        view.setImageResource(drawableId);
    }

    /**
     * Hides the input method for the view's window; flags 0 sets neither HIDE_IMPLICIT_ONLY nor
     * HIDE_NOT_ALWAYS.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = v.getWindowToken();
        int flags = 0;
        imm.hideSoftInputFromWindow(token, flags);
    }

    /**
     * Passes the view itself to showSoftInput, with no flags.
     */
    public static void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = v.getWindowToken();
        int flags = 0;
        imm.showSoftInput(v, flags);
    }

    /**
     * Reads DisplayMetrics of the default display and widens the int pixel count to float.
     */
    public static float getDisplayWidthPx(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public static float getDisplayHeightPx(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * @param name drawable resource name  e.g."delete_normal_button"
     */
    public static Drawable getDrawableByName(Context context, String name) {

        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        int id = resources.getIdentifier(name, DEF_TYPE_DRAWABLE, packageName);

        // getIdentifier returns 0 when the app's package has no drawable with that name, and that
        // case gives null instead of an exception.
        return id == 0 ? null : getDrawable(context, id);
    }

    public static Drawable getDrawable(Context context, int resId) {

        // Context.getDrawable exists from API 21; older versions go through Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= 21) {
            return context.getDrawable(resId);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }

    private static float getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize.x;
    }

    @Deprecated
    public static int dp2px(int dp){
        return Ui.dp2px(App.ctx(), dp);
    }

    @Deprecated
    public static int px2dp(float pixel){
        // Divides by display density and truncates, e.g. 100 px at density 1.5 gives 66.
        return (int)(pixel / App.ctx().getResources().getDisplayMetrics().density);
    }
}

/*
 * Builds the app's launch intent, drives that activity through its lifecycle with Robolectric, and
 * walks its content view once, sorting widgets into lists in tree order so the accessors can read
 * them by index. The waitFor loop pumps the main looper until a condition holds, which is how work
 * posted back from background threads becomes visible to the checks. started reads the intent the
 * activity launched.
 */
package com.dordenix.tghm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the launcher activity as Android does and reads what the updater screen shows. */
final class Screen {
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final List<TextView> texts = new ArrayList<>(); // version line, status line 1, status line 2
    final List<Button> buttons = new ArrayList<>(); // THỬ LẠI, VÀO GAME NGAY
    final List<ProgressBar> bars = new ArrayList<>();
    /**
     * First ImageView met in the walk; it stays null when the content view has none or the views
     * were never collected.
     */
    ImageView logo;

    private Screen(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Views are gathered only here, so views added later are not seen; with no decor view, as
        // when the activity finished during setup, every list stays empty and the index accessors
        // throw.
        if (activity.getWindow().peekDecorView() != null)
            collect(activity.findViewById(android.R.id.content));
    }

    static Screen open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A package without a launcher activity gives a null intent here and a
        // NullPointerException on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in that order, so the screen
        // is showing when the constructor collects it.
        return new Screen(Robolectric.buildActivity(type, launch).setup());
    }

    private void collect(View view) {
        // Button is checked before TextView because Button extends TextView; in the other order
        // the buttons would land in texts.
        if (view instanceof Button) buttons.add((Button) view);
        else if (view instanceof TextView) texts.add((TextView) view);
        else if (view instanceof ProgressBar) bars.add((ProgressBar) view);
        else if (view instanceof ImageView && logo == null) logo = (ImageView) view;
        // Each view is classified before its children, so the lists are in depth-first pre-order,
        // which fixes the indexes the accessors use.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Index 0, 1 and 2 follow that tree order; a layout with fewer views makes these throw
     * IndexOutOfBoundsException.
     */
    String version() { return texts.get(0).getText().toString(); }
    String status1() { return texts.get(1).getText().toString(); }
    String status2() { return texts.get(2).getText().toString(); }
    Button retry() { return buttons.get(0); }
    Button play() { return buttons.get(1); }
    boolean retryShown() { return retry().getVisibility() == View.VISIBLE; }

    /** Runs the main looper until the sync settles: Play enabled, Retry shown, or the activity finishing. */
    Screen settle() throws InterruptedException {
        return waitFor(() -> activity.isFinishing() || play().isEnabled() || retryShown());
    }

    Screen waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 60 s of wall time; each pass idles the main looper, checks the condition, then
        // sleeps 20 ms so background threads can post more work.
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return this;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // The message reads both status lines, so it needs at least three collected texts.
        throw new AssertionError("the screen did not settle: " + status1() + " / " + status2());
    }

    /** The activity that the updater started, or null. */
    String started() {
        // The shadow hands out each started intent once, so a second call gives the next one or
        // null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}

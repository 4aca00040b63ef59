/*
 * Builds MainActivity and prints its views. It then opens the first unit and each of the three
 * buttons, building whatever activity each started intent names and printing that screen too. The
 * printing walks the view tree depth first. Groups recurse, and a GridView lists its adapter items
 * instead of its child views. Only shown, non-empty TextViews print.
 */
package com.example.zhou.iwrite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app from its launcher under Robolectric and prints what each screen shows; run by the
 * README's start command against the server stand-in, and kept out of the test run by its name.
 */
public class RunApp extends TestSupport {
    private static void print(String title, Activity a) {
        System.out.println("== " + title + ": " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A GridView is also a ViewGroup, so it is excluded here to reach the adapter branch
        // below.
        if (v instanceof ViewGroup && !(v instanceof GridView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        else if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        else if (v instanceof GridView)
            for (int i = 0; i < ((GridView) v).getAdapter().getCount(); i++)
                System.out.println("  [unit] " + ((GridView) v).getAdapter().getItem(i));
    }

    private static void open(String title, Intent it) throws Exception {
        // The class comes from the intent's component, so any screen the main activity starts can
        // be built without naming it.
        Activity a = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
        // The list screen fills its title only after loading, so the print waits for the 作文
        // ending, as WriteListTest does.
        if (a instanceof WriteListNewActivity)
            waitUntil(() -> text(a, R.id.tv_title_info).endsWith("作文"));
        print(title, a);
    }

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("first screen", main);
        ((GridView) main.findViewById(R.id.gv_units)).performItemClick(null, 0, 0);
        open("unit 1", next(main));
        for (int id : new int[]{R.id.btn_today, R.id.btn_myinfo, R.id.btn_changeuser}) {
            main.findViewById(id).performClick();
            // Each button's own label serves as the printed title.
            open(text(main, id), shadowOf(main).getNextStartedActivity());
        }
    }
}

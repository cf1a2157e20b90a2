/*
 * Starts PrintJobServer on port 0 so the system picks a free port, and writes its URL into
 * DevicePreferences before MainActivity exists, so the screen finds it from its first lifecycle
 * call. It then drives the activity to the resumed state and drains the main looper. Finally it
 * walks the view tree depth first, printing it, and closes the server.
 */
package com.lorlanor.posprinterdriver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlanor.posprinterdriver.server.PrintJobServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: starts the web server stand-in on a free loopback port, points the app's
 * server_url setting at it, launches MainActivity on Robolectric's Android and prints what the
 * screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        PrintJobServer server = new PrintJobServer().start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE)
                .edit().putString("server_url", server.url()).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work queued on the main thread, such as posted callbacks and broadcasts, before the
        // views are read.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle() + " (server stand-in at " + server.url() + ")");
        print(activity.findViewById(android.R.id.content), "");
        server.close();
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof RecyclerView) {
            System.out.println(indent + "printers:");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child of the RecyclerView gets a row prefix, such as "  row 2 ", which its
                // own children inherit.
                print(group.getChildAt(i), indent + (view instanceof RecyclerView ? "  row " + (i + 1) + " " : ""));
            }
        }
    }
}

/*
 * Starts Activity_Main under Robolectric with ServerRule in place and checks that the login screen
 * has its logo, code, name and password fields, entry button and lower spacer, with the entry
 * button visible. It then prints every visible view that has an id or text, nested by depth, so
 * the first screen's contents show up in the test output.
 */
package com.mobile.biosign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: with the company server stand-in on 127.0.0.1, Activity_Main, the launcher
 * activity, shows the login screen. Run alone (README), it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void loginScreenShowsItsViews() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // findViewById sees the inflated layout.
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        int[] ids = {R.id.iv_main_logo, R.id.et_codigo, R.id.et_nombre, R.id.et_password, R.id.boton_entrada, R.id.espacioinferior2};
        for (int id : ids) {
            // The view's resource entry name is the assertion message, so a failure names the view
            // that is missing.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boton_entrada).getVisibility());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first, skipping a hidden view together with all its children; each
     * level adds two spaces of indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with no id (id not above zero) gets no name; a TextView's text is wrapped in
        // quotes, so even empty text makes it print.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

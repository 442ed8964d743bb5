/*
 * Shows the launch path that other tests reuse: launch runs SplashActivity, checks that it started
 * MainActivity and builds that from the same intent. visibleTitles collects titles from the
 * Category list's laid-out rows.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher opens the main screen, whose Category tab shows the server's first page. */
public class StartTest extends AppTestCase {

    /** The add-on titles that the Category tab's list shows. */
    public static List<String> visibleTitles(MainActivity main) {
        // Only children currently attached to the RecyclerView are read, so titles scrolled out of
        // view are not included.
        RecyclerView list = main.findViewById(R.id.gv_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            // Rows without a txt_title view are skipped.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    public static MainActivity launch(Application app) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A null intent here, from a splash that started nothing, fails on the next line.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launcherShowsTheFirstPageOfAddons() {
        MainActivity main = launch(app);
        assertEquals(0, main.getCurrentTabIndex());
        // The list can still be empty right after setup, so the test waits for at least one title.
        waitFor("the first page", () -> !visibleTitles(main).isEmpty());
        List<String> titles = visibleTitles(main);
        assertEquals("Lucky Blocks", titles.get(0));
        assertTrue(titles.size() > 1);
    }
}

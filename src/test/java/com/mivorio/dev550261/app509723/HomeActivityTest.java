/*
 * Drives HomeActivity in Robolectric and checks three things. Its list has one row per entry of
 * the activity_000_classes string array, and its action bar shows the app name. ParentChecker
 * finds no "material" parent for it but does find one for Rss82309. The last test clicks the row
 * of Rss82309, builds that screen from the intent the click fired, and presses up to return home.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensOfTheArrayByTitle() {
        // setup() takes the activity through create, start and resume, so the list and its adapter
        // exist before they are read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] classNames = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(classNames.length, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
    }

    @Test
    public void homeIsNotItsOwnParent() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(new MivorioActivity.ParentChecker().isReachable(home, "material"));
    }

    @Test
    public void opensTheListedRssScreenWhichCanGoUpHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row clicked is the index of the class name in the array, so rows must follow array
        // order; indexOf gives -1 if the name is absent.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Rss82309.class.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Rss82309.class.getName(), started.getComponent().getClassName());
        Rss82309 rss = Robolectric.buildActivity(Rss82309.class, started).setup().get();
        assertTrue(new MivorioActivity.ParentChecker().isReachable(rss, "material"));
        // android.R.id.home is the action bar's up item; pressing it must start HomeActivity and
        // finish this screen.
        shadowOf(rss).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(rss).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rss.isFinishing());
    }
}

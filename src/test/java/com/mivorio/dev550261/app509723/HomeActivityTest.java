package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensOfTheArrayByTitle() {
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
}

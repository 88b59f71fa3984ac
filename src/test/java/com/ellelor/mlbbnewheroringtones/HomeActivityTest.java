/*
 * Starts the home screen from the package's launcher intent. It checks that the list shows one row
 * per entry of home_screen_classes, with a screen title string in the first row. Tapping the last
 * row must start the activity named by the last entry.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsFromLauncherAndOpensTappedScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ellelor.mlbbnewheroringtones");
        // setup() takes the activity through create, start and resume, so the list is populated.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio307549_activity_title), list.getAdapter().getItem(0));

        int last = classes.length - 1;
        // performItemClick returns true only when an item click listener handled the tap.
        assertTrue(list.performItemClick(null, last, last));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(classes[last], started.getComponent().getClassName());
    }
}

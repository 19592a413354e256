/*
 * Checks that ActivityMain starts with one action bar tab per entry of the FragmentName string
 * array, in the same order and with matching text.
 */
package com.garrania.weighttracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startsWithOneTabForEachFragmentName() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        String[] names = activity.getResources().getStringArray(R.array.FragmentName);

        assertEquals(names.length, activity.getActionBar().getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], activity.getActionBar().getTabAt(i).getText());
        }
    }
}

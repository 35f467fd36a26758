/*
 * Checks the home screen's round trip: row 1 of its section list shows Website802086's title,
 * clicking it starts that activity with the up affordance shown, and up starts HomeActivity and
 * finishes the section.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeListsSectionsAndOpensTheChosenOneWhoseUpReturnsHome() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        assertEquals(home.getString(R.string.Website802086_activity_title), sections.getItemAtPosition(1));
        shadowOf(sections).performItemClick(1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website802086.class.getName(), opened.getComponent().getClassName());

        // The section is built from the exact intent home started, so any extras home put on it
        // reach the section.
        Website802086 section = Robolectric.buildActivity(Website802086.class, opened).setup().get();
        assertTrue((section.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // onOptionsItemSelected is called directly with an item whose id is android.R.id.home, the
        // id the action bar's up button reports.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        section.onOptionsItemSelected(up);
        assertEquals(HomeActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        assertTrue(section.isFinishing());
    }
}

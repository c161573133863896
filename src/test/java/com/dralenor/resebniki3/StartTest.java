package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithToolbarDrawerAndThreeTabs() {
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_download).isVisible());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Решебники", tabs.getTabAt(0).getText());
        assertTrue(activity.Drawerresult.isDrawerOpen());
        assertEquals(11, OfflineActivity.klasnumber);
    }
}

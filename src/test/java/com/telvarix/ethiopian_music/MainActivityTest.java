package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithListDrawerAndPlayerJoined() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(activity, MainActivity.instance());
        assertNotNull(((ListView) activity.findViewById(R.id.list_view)).getOnItemClickListener());
        assertNotNull(((ListView) activity.findViewById(R.id.nav_listView)).getOnItemClickListener());
        assertNotNull(activity.findViewById(R.id.seekBar2));
    }
}

package com.britezo.alphashow;

import com.britezo.alphashow.activity.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.rl_search));
    }
}

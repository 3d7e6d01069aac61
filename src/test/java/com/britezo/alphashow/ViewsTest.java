/*
 * Covers two paths: the home screen's device search, which waits for Bluetooth permissions, and
 * deleting checked texts from the list. Each test starts from Harness.reset with a fresh
 * application.
 */
package com.britezo.alphashow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import app.db.TextDao;
import app.model.TextItem;

import com.britezo.alphashow.activity.DevScanActivity;
import com.britezo.alphashow.activity.FontListActivity;
import com.britezo.alphashow.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Application app;

    @Before
    public void reset() throws Exception {
        Harness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    // The search button opens the device list only once the BLE permissions are granted.
    @Test
    public void openDeviceSearch() {
        HomeActivity home = Harness.home();
        home.findViewById(R.id.rl_search).performClick();
        // Robolectric records the permission request as a started intent; nothing else starts.
        assertEquals(5, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Grants the two Bluetooth permissions, so the second tap goes straight to the device
        // list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        home.findViewById(R.id.rl_search).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DevScanActivity.class.getName(), started.getComponent().getClassName());
        // The scan screen built from the started intent has its device list view.
        assertNotNull(Robolectric.buildActivity(DevScanActivity.class, started).setup().get()
                .findViewById(R.id.list_view));
    }

    // Deleting removes the checked text from the database and the list, not the unchecked one.
    @Test
    public void deleteCheckedText() {
        TextDao dao = TextDao.getInstance(app);
        // Both texts are saved unchecked, so only the checkbox clicked below marks one.
        Harness.save("AB", 0, 0);
        Harness.save("CD", 0, 0);
        FontListActivity list = Robolectric.buildActivity(FontListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.listview_text);
        // Clicking row 0's checkbox checks "AB".
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb_checked).performClick();
        list.findViewById(R.id.rl_delete).performClick();

        List<TextItem> left = dao.loadAll();
        assertEquals(1, left.size());
        assertEquals("CD", left.get(0).getText());
        // The same ListView's adapter now holds one row, so the list updates without being
        // rebuilt.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("CD", ((TextItem) lv.getAdapter().getItem(0)).getText());
    }
}

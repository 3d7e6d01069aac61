/*
 * Tests the text list, the add and edit screen and the home screen's navigation through
 * Robolectric, reading TextDao directly to see what was stored. Harness.reset clears state before
 * each test, and the dao is taken after that. addScreen takes the intent that the list started for
 * a result and builds AddActivity from it. It also keeps that intent in `started`, so a test can
 * later hand a result back to the list.
 */
package com.britezo.alphashow;

import static com.britezo.alphashow.Harness.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.TextDao;
import app.model.TextItem;

import com.britezo.alphashow.activity.AddActivity;
import com.britezo.alphashow.activity.DevScanActivity;
import com.britezo.alphashow.activity.FontListActivity;
import com.britezo.alphashow.activity.HomeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextListTest {
    Application app = RuntimeEnvironment.getApplication();
    TextDao dao;
    /**
     * The last intent opened through addScreen; editSavesChangesOnly returns it to the list with
     * receiveResult before opening the editor again.
     */
    Intent started;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        dao = TextDao.getInstance(app);
    }

    FontListActivity list() {
        // Each call builds a new list from the current database, so texts saved after an earlier
        // list() appear only in a later one.
        return Robolectric.buildActivity(FontListActivity.class).setup().get();
    }

    /** Opens the AddActivity that the list started, as Android would. */
    AddActivity addScreen(Activity from) {
        // This consumes the recorded start. If the list started nothing, the call returns null and
        // reading .intent throws.
        started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(AddActivity.class.getName(), started.getComponent().getClassName());
        // The editor is built from the started intent, so it sees whatever the list put in it,
        // such as the text to edit.
        return Robolectric.buildActivity(AddActivity.class, started).setup().get();
    }

    void type(AddActivity add, String text) {
        ((EditText) add.findViewById(R.id.edtext)).setText(text);
    }

    @Test
    public void editButtonListsTextsWithCheckBoxes() {
        // The third argument sets the checkbox: "AB" is saved unchecked and "CD" checked, as the
        // assertions below show.
        save("AB", 1, 0);
        save("CD", 2, 1);
        HomeActivity home = Harness.home();
        home.findViewById(R.id.iv_edit_rev).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(FontListActivity.class.getName(), i.getComponent().getClassName());
        ListView lv = Robolectric.buildActivity(FontListActivity.class, i).setup().get().findViewById(R.id.listview_text);
        assertEquals(2, lv.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row; rows follow save order, so
        // position 1 is "CD".
        assertEquals("CD", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_text)).getText().toString());
        assertFalse(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb_checked)).isChecked());
        assertTrue(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.cb_checked)).isChecked());
    }

    @Test
    public void addTextWithPatternAndCount() {
        FontListActivity list = list();
        list.findViewById(R.id.rl_add).performClick();
        AddActivity add = addScreen(list);
        type(add, "ab中");
        // Three characters show a count of "4", so the counter is not the plain string length.
        assertEquals("4", ((TextView) add.findViewById(R.id.textView2)).getText().toString());
        add.findViewById(R.id.radio_btn_2).performClick();
        add.findViewById(R.id.tv_ok).performClick();
        // OK saves the text and finishes the editor.
        assertTrue(add.isFinishing());
        List<TextItem> all = dao.loadAll();
        assertEquals(1, all.size());
        assertEquals("ab中", all.get(0).getText());
        // The second radio button stores pattern 2.
        assertEquals(2, all.get(0).getPattern());
    }

    @Test
    public void emptyInputAndNinthTextAreRefused() {
        FontListActivity list = list();
        list.findViewById(R.id.rl_add).performClick();
        addScreen(list).findViewById(R.id.tv_ok).performClick();
        // An empty OK shows the empty-input toast and stores nothing.
        assertEquals("输入为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dao.loadAll().size());

        for (int i = 0; i < 8; i++) save("T" + i, 1, 0);
        list = list();
        list.findViewById(R.id.rl_add).performClick();
        // A ninth text is refused before AddActivity is started, so nothing is recorded.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals("At most eight texts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editSavesChangesOnly() {
        save("AB", 1, 0);
        FontListActivity list = list();
        ListView lv = list.findViewById(R.id.listview_text);
        // Tapping row 0 opens the editor filled with that row's text.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        AddActivity add = addScreen(list);
        assertEquals("AB", ((EditText) add.findViewById(R.id.edtext)).getText().toString());
        type(add, "XY");
        // The pattern changes from 1 to 0 along with the text.
        add.findViewById(R.id.radio_btn_0).performClick();
        add.findViewById(R.id.tv_ok).performClick();
        TextItem item = dao.loadAll().get(0);
        assertEquals("XY", item.getText());
        assertEquals(0, item.getPattern());

        // An unchanged edit writes nothing: a row changed meanwhile keeps its value.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        // A null view still opens the editor for position 0.
        lv.performItemClick(null, 0, 0);
        add = addScreen(list);
        // The row changes behind the open editor; pressing OK without edits must not overwrite
        // "ZZ" with the editor's "XY".
        dao.updateText("ZZ", item.getId());
        add.findViewById(R.id.tv_ok).performClick();
        assertEquals("ZZ", dao.loadAll().get(0).getText());
    }

    @Test
    public void backNavigation() {
        HomeActivity home = Harness.home();
        // Back on the home screen starts the launcher (CATEGORY_HOME) rather than finishing, so
        // the home activity stays.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());

        FontListActivity list = list();
        // Back on the list, the editor and the device scan screen finishes each of them.
        list.findViewById(R.id.rl_back).performClick();
        assertTrue(list.isFinishing());
        list.findViewById(R.id.rl_add).performClick();
        AddActivity add = addScreen(list);
        add.findViewById(R.id.rl_back).performClick();
        assertTrue(add.isFinishing());
        DevScanActivity scan = Robolectric.buildActivity(DevScanActivity.class).setup().get();
        scan.findViewById(R.id.rl_cancel).performClick();
        assertTrue(scan.isFinishing());
    }
}

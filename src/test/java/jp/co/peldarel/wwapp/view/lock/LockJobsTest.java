/*
 * Drives the lock-code, group, unit-name and unit-icon screens end to end under Robolectric. Each
 * test starts the home list with App.startHome, works the UI through clicks and text changes, and
 * then checks both the views and the values the AdapterStub units hold. StandIns and AdapterStub
 * are shared static state, so each test first sets a unit's fields and puts them back in a finally
 * block that later tests rely on. The static helpers find a view by its exact text with a
 * depth-first search, then climb its parents to the clickable row, card or caret. An app.idle or
 * app.waitFor follows each action so that posted work runs.
 */
package jp.co.peldarel.wwapp.view.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import stubs.AdapterStub;

/** Issue 12: lock codes, groups, names and icons, run from the home list against the adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * Bedroom gets the code 4321, is unlocked from its home card, and must then be unlocked again
     * from its schedule card, because pausing with the flag set drops the kept code.
     */
    @Test
    public void aLockedCardOpensWithItsCodeAndTheBoxKeepsIt() throws Exception {
        // With the session flag false the keep-codes box opens checked. Clicking it makes the flag
        // true, so the box and the flag are opposites.
        StandIns.session().active = false;
        AdapterStub.Unit bedroom = StandIns.adapter.unit(1);
        // Any non-empty lpw locks the card, and only this exact string unlocks it.
        bedroom.set("lpw", "4321");
        try {
            App app = App.startHome();
            ClimatePanel panel = panel("Bedroom");
            assertTrue(panel.locked);
            panel.panel.findViewById(R.id.touch_area).performClick();
            app.idle(100);
            CheckBox keep = (CheckBox) app.find(R.id.lock_cb);
            assertTrue("the box shows the flag: codes are kept", keep.isChecked());
            keep.performClick();
            assertTrue(MainActivity.getNetController().active);

            EditText pin = (EditText) app.find(R.id.pin_input);
            // Setting four digits submits them without any button. A wrong code shows the message
            // and empties the field, which the next assertion checks.
            pin.setText("1111");
            app.waitFor("the wrong-code message", 10000, () -> app.find(R.id.msg_wronglpw).getVisibility() == View.VISIBLE);
            assertEquals(app.activity.getString(R.string.msg_wronglpw), ((TextView) app.find(R.id.msg_wronglpw)).getText().toString());
            assertEquals("", pin.getText().toString());

            pin.setText("4321");
            // Waits until the panel reports unlocked and the code screen has left the view tree,
            // then checks the control button and the open-lock icon.
            app.waitFor("the card unlocked", 30000, () -> !panel.locked && app.find(R.id.pin_input) == null);
            assertEquals(View.VISIBLE, panel.upButton.getVisibility());
            assertEquals(R.drawable.icon_password_open, shadowOf(panel.passwordIcon.getDrawable()).getCreatedFromResId());

            // Pausing is when the kept code is held or dropped: with the flag false the credential
            // map keeps 4321, with it true the map holds "". Each pause is followed by resume so
            // the next step acts on a live activity.
            MainActivity.getNetController().active = false;
            app.controller.pause();
            assertEquals("kept while the box is checked", "4321", panel.unitInfo.getCredentialMap().get("lpw"));
            app.controller.resume();
            MainActivity.getNetController().active = true;
            app.controller.pause();
            assertEquals("", panel.unitInfo.getCredentialMap().get("lpw"));
            app.controller.resume();

            // The code was dropped at the last pause, so the schedule card shows its status badge.
            // Its status button opens the same code screen, and the badge goes GONE once 4321 is
            // entered.
            app.touch(app.find(R.id.schedule_item));
            app.waitFor("the locked schedule card", 30000, () -> card(app, "Bedroom") != null
                    && card(app, "Bedroom").findViewById(R.id.card_status_badge).getVisibility() == View.VISIBLE);
            card(app, "Bedroom").findViewById(R.id.card_status_button).performClick();
            app.waitFor("the code screen", 10000, () -> app.find(R.id.pin_input) != null);
            ((EditText) app.find(R.id.pin_input)).setText("4321");
            app.waitFor("the schedule card open", 30000, () -> app.find(R.id.pin_input) == null && card(app, "Bedroom") != null
                    && card(app, "Bedroom").findViewById(R.id.card_status_badge).getVisibility() == View.GONE);
        } finally {
            // Restores the unlocked unit and the active session that other tests expect.
            bedroom.set("lpw", "");
            StandIns.session().active = true;
        }
    }

    /**
     * A wrong code is refused in the lock list, the code is then changed from 2468 to 1357 with a
     * confirmation step, and finally cleared.
     */
    @Test
    public void theLockListVerifiesChangesAndClearsACode() throws Exception {
        StandIns.session();
        AdapterStub.Unit bedroom = StandIns.adapter.unit(1);
        bedroom.set("lpw", "2468");
        try {
            App app = App.startHome();
            // Rows of the list this popup item opens lead to the code screen for their unit.
            popup(app, R.id.refresh);
            row(app, "Bedroom").performClick();
            app.waitFor("the code screen", 10000, () -> app.find(R.id.edit_code) != null);
            EditText code = (EditText) app.find(R.id.edit_code);
            code.setText("1111");
            app.waitFor("the wrong code refused", 10000, () -> app.find(R.id.text_invalidpin).getVisibility() == View.VISIBLE);
            code.setText("2468");
            app.waitFor("the unit's lock settings", 10000, () -> app.find(R.id.unitControlSet) != null);

            // unitControlSet starts a code change: the new code is entered, then entered again. A
            // differing second entry (9999 after 1357) shows lock_invalid.
            app.find(R.id.unitControlSet).performClick();
            app.idle(100);
            EditText next = (EditText) app.find(R.id.edit_code);
            enter(app, next, "1357");
            enter(app, next, "9999");
            assertEquals(app.activity.getString(R.string.lock_invalid), ((TextView) app.find(R.id.text_invalidpin)).getText().toString());
            // After the refused confirmation the code is entered and confirmed once more. The unit
            // then holds 1357 and the list returns.
            enter(app, next, "1357");
            next.setText("1357");
            app.waitFor("the list again", 10000, () -> app.find(R.id.edit_code) == null && row(app, "Bedroom") != null);
            assertEquals("1357", bedroom.get("lpw"));

            row(app, "Bedroom").performClick();
            app.waitFor("the unit's lock settings", 10000, () -> app.find(R.id.lockPasswordSettings) != null);
            // Confirming the positive button of the clear-code dialog empties lpw, and the row's
            // lock icon switches to the off drawable.
            app.find(R.id.lockPasswordSettings).performClick();
            button(app, DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the list again", 10000, () -> app.find(R.id.lockPasswordSettings) == null && row(app, "Bedroom") != null);
            assertEquals("", bedroom.get("lpw"));
            ImageView lock = (ImageView) row(app, "Bedroom").findViewById(R.id.imageViewLock);
            assertEquals(R.drawable.res_list_ico_lock_off, shadowOf(lock.getDrawable()).getCreatedFromResId());
        } finally {
            bedroom.set("lpw", "");
        }
    }

    /**
     * Unit 3 joins a new group, the group is renamed, and then it is dissolved. Each step is
     * checked through grp_name and en_grp on the unit.
     */
    @Test
    public void aGroupIsCreatedRenamedAndDissolved() throws Exception {
        StandIns.session();
        AdapterStub.Unit guest = StandIns.adapter.unit(3);
        try {
            App app = App.startHome();
            settle(app);
            popup(app, R.id.addUnit);
            app.find(R.id.container_title_icon).performClick();
            app.idle(100);
            EditText name = (EditText) app.find(R.id.name_field);
            // The field cuts input at 16 characters: this 26-character text keeps only its first
            // 16.
            name.setText("A name longer than sixteen");
            assertEquals(16, name.getText().length());
            name.setText("Upstairs");
            // Guest room is selected as the group's member. Confirming under the name Upstairs
            // draws the name-in-use alert, whose positive button only dismisses it.
            row(app, "Guest room").performClick();
            confirm(app);
            assertEquals(app.activity.getString(R.string.group_name_in_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            button(app, DialogInterface.BUTTON_POSITIVE);

            name.setText("Spare rooms");
            confirm(app);
            app.waitFor("the group list", 10000, () -> app.find(R.id.name_field) == null && app.screenTexts().contains("Spare rooms"));
            // Saving writes the group name to the member unit and sets its en_grp flag to "1".
            assertEquals("Spare rooms", guest.get("grp_name"));
            assertEquals("1", guest.get("en_grp"));
            app.find(R.id.action_navigation).performClick();
            app.waitFor("the new group on the home list", 10000, () -> app.screenTexts().contains("Spare rooms"));
            // Returning home starts a unit search; the popup is opened only after it ends, so it
            // acts on the renewed units.
            settle(app);

            popup(app, R.id.addUnit);
            caret(app, "Spare rooms").performClick();
            app.idle(100);
            ((EditText) app.find(R.id.name_field)).setText("Guest wing");
            confirm(app);
            app.waitFor("the renamed group", 10000, () -> app.find(R.id.name_field) == null && app.screenTexts().contains("Guest wing"));
            assertEquals("Guest wing", guest.get("grp_name"));

            caret(app, "Guest wing").performClick();
            app.idle(100);
            // This button of the group editor dissolves the group: the name disappears and en_grp
            // returns to "0".
            app.find(R.id.button).performClick();
            app.waitFor("the group dissolved", 10000, () -> app.find(R.id.name_field) == null && !app.screenTexts().contains("Guest wing"));
            assertEquals("0", guest.get("en_grp"));
        } finally {
            // Puts unit 3 back outside any group for later tests.
            guest.set("grp_name", "");
            guest.set("en_grp", "0");
        }
    }

    /**
     * The setup list renames Guest room through its editable name field, and the icon popup gives
     * the unit the icon at index 7.
     */
    @Test
    public void aUnitIsRenamedAndGivenAnotherIcon() throws Exception {
        StandIns.session();
        AdapterStub.Unit guest = StandIns.adapter.unit(3);
        try {
            App app = App.startHome();
            popup(app, R.id.setup);
            EditText name = (EditText) find(app.find(R.id.latest_unit_list), "Guest room");
            name.requestFocus();
            name.setText("Spare room");
            // The DONE action is what sends the new name; setText alone does not reach the unit.
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            app.waitFor("the new name on the unit", 10000, () -> "Spare room".equals(guest.get("name")));

            // Climbs from the name field to the nearest ancestor that contains the icon button of
            // the same row.
            View row = (View) name.getParent();
            while (row.findViewById(R.id.icon_press) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.icon_press).performClick();
            PopupWindow icons = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
            ViewGroup list = (ViewGroup) ((ViewGroup) icons.getContentView().findViewById(R.id.popup_scroll_view)).getChildAt(0);
            // The eighth child, index 7, is reported by the unit as icon "7" and drawn with
            // unit_icon_07.
            list.getChildAt(7).performClick();
            ImageView icon = (ImageView) row.findViewById(R.id.unit_icon);
            app.waitFor("the new icon on the unit and the row", 10000, () -> "7".equals(guest.get("icon"))
                    && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.unit_icon_07);

            app.find(R.id.action_navigation).performClick();
            app.waitFor("the card with the new name", 20000, () -> app.screenTexts().contains("Spare room"));
        } finally {
            // Restores the name and icon "13" that the other tests expect for unit 3.
            guest.set("name", "Guest room");
            guest.set("icon", "13");
        }
    }

    /** The schedule list's card of the unit. */
    static View card(App app, String unit) {
        // Climbs from the matching text to the first ancestor that holds a status button. It
        // returns null when the text is absent or when the parent is no longer a View at the top
        // of the hierarchy.
        View card = find(app.find(R.id.latest_unit_list), unit);
        while (card != null && card.findViewById(R.id.card_status_button) == null) {
            card = card.getParent() instanceof View ? (View) card.getParent() : null;
        }
        return card;
    }

    /** Waits for the unit search the home list started to end (it renews the units). */
    static void settle(App app) {
        // Polls the shared dispatcher for up to 30 s until it is no longer busy.
        app.waitFor("the unit search to end", 30000, () -> !DeviceSession.getDispatcher().isBusy());
    }

    /**
     * Matches a home-list panel by its displayName. If none matches it throws AssertionError, so a
     * missing card fails the test with its name.
     */
    static ClimatePanel panel(String name) {
        for (ClimatePanel panel : MainActivity.getHomeFragment().units) {
            if (name.equals(panel.displayName)) {
                return panel;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** Taps the home list's menu button, then the item of its popup. */
    static void popup(App app, int item) {
        // Clicks the overflow item's action view, then calls the popup's click listener directly
        // with the wanted menu item instead of touching the popup's views.
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.overflowMenu).getActionView().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        app.idle(100);
    }

    static void confirm(App app) {
        // The action view of this options-menu item acts as the screen's confirm button.
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.tab_title_item_icon).getActionView().performClick();
        app.idle(100);
    }

    /**
     * Sets the digits and idles so that the screen handles each entry before the next one.
     */
    static void enter(App app, EditText code, String digits) {
        code.setText(digits);
        app.idle(100);
    }

    /**
     * Clicks the given button of the latest alert dialog. Resetting ShadowAlertDialog afterwards
     * means a later lookup does not find this dialog again.
     */
    static void button(App app, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowAlertDialog.reset();
        app.idle(100);
    }

    /** The clickable row that shows the text. */
    static View row(App app, String text) {
        // Climbs from the matching text to its first ancestor that has a click listener, because
        // the text itself is not clickable.
        View row = find(app.find(R.id.latest_unit_list), text);
        while (row != null && !row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The edit button of a group on the groups list. */
    static View caret(App app, String group) {
        // Climbs from the group name to the ancestor that holds the container caret, and returns
        // the caret.
        View header = find(app.find(R.id.latest_unit_list), group);
        while (header.findViewById(R.id.container_caret) == null) {
            header = (View) header.getParent();
        }
        return header.findViewById(R.id.container_caret);
    }

    /**
     * Depth-first search by exact text: the view itself is checked first, then its children in
     * order, so the first match in that order wins. Returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

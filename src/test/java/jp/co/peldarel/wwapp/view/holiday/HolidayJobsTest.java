package jp.co.peldarel.wwapp.view.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import stubs.AdapterStub;

/**
 * Holiday mode (lock.md A20), opened from the drawer's info item as a user does, against the adapter
 * stand-in (get/set_holiday). The item shows in eu, us and th, the region the session starts with.
 * Units: 0 Living room, 1 Bedroom, 2 Study (firmware made current here, so it offers holiday mode),
 * 3 Guest room (firmware to update: left out). Each test puts back what it changes on the units.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayJobsTest {
    private final List<Runnable> restore = new ArrayList<>();
    private App app;
    private HolidaySettingFragment screen;

    @After
    public void putBack() {
        for (int i = restore.size() - 1; i >= 0; i--) {
            restore.get(i).run();
        }
    }

    /** Sets a unit's value for this test only. */
    private void set(int index, String key, String value) throws Exception {
        StandIns.session();
        AdapterStub.Unit unit = StandIns.adapter.unit(index);
        String old = unit.get(key);
        unit.set(key, value);
        restore.add(() -> unit.set(key, old));
    }

    private static String holiday(int index) {
        return StandIns.adapter.unit(index).get("en_hol");
    }

    /** Home list, then the drawer's info item: waits until the load has ended. */
    private void open() throws Exception {
        set(2, "ver", "3_5_0");
        app = App.startHome();
        app.waitForTheHomeSearch();
        app.touch(app.find(R.id.info_item));
        screen = MainActivity.getInfoFragment();
        waitForEnd("the list");
    }

    private void waitForEnd(String what) {
        app.waitFor(what, 30000, () -> !screen.updating && screen.holidaySwitch.isEnabled()
                && app.find(R.id.actionbar_progress).getVisibility() == View.GONE);
    }

    /** Waits for the rows after a switch: each answer's row and the failures' revert are posted after the count. */
    private void waitForRows(String... expected) {
        app.waitFor("the rows " + Arrays.toString(expected), 30000, () -> rows().equals(Arrays.asList(expected)));
    }

    /** The listed units, in order, with "*" for a check mark. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (UnitListItem item : screen.unitItems.values()) {
            out.add(item.unitName + (item.rootView.findViewById(R.id.checkbox).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        out.sort(null);
        assertEquals(out.size(), App.texts(app.find(R.id.holidayListScroll)).size());
        return out;
    }

    @Test
    public void theListShowsTheUnitsThatOfferHolidayModeAndTheSwitchFollowsThem() throws Exception {
        set(0, "lpw", "1234"); // locked: left out
        set(1, "en_hol", "1");
        open();
        assertEquals(Arrays.asList("Bedroom*", "Study"), rows());
        assertTrue(screen.holidaySwitch.isChecked());

        // one receiver for screen-off however often the screen comes back
        app.controller.pause().resume().pause().resume();
        long receivers = shadowOf(app.activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof ScreenStateReceiver).count();
        assertEquals(1, receivers);

        set(1, "en_hol", "0");
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.menuRefresh).getActionView().performClick();
        waitForEnd("the reload");
        assertEquals(Arrays.asList("Bedroom", "Study"), rows());
        assertFalse(screen.holidaySwitch.isChecked());

        // no unit answers the search: the panel's buttons (log in, demo ...) instead of the list
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.onLan = false;
            restore.add(() -> unit.onLan = true);
        }
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.menuRefresh).getActionView().performClick();
        app.waitFor("the panel's buttons", 30000, () -> app.find(R.id.btnAirCon) != null && app.find(R.id.btnAirCon).isShown());
    }

    @Test
    public void theSwitchTurnsHolidayModeOffAndOnForEveryListedUnitAndTheHomeListFollows() throws Exception {
        for (int index = 0; index < 3; index++) {
            set(index, "en_hol", "1");
        }
        open();
        assertEquals(Arrays.asList("Bedroom*", "Living room*", "Study*"), rows());

        screen.holidaySwitch.performClick();
        waitForEnd("the units' replies");
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(holiday(0), holiday(1), holiday(2)));
        waitForRows("Bedroom", "Living room", "Study");

        screen.holidaySwitch.performClick();
        waitForEnd("the units' replies");
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(holiday(0), holiday(1), holiday(2)));
        waitForRows("Bedroom*", "Living room*", "Study*");

        app.touch(app.find(R.id.home_item));
        String banner = app.activity.getString(R.string.warn_uv_holiday);
        app.waitFor("the home list's holiday banner", 30000, () -> app.screenTexts().contains(banner));
    }

    @Test
    public void aUnitThatAnswersWithAnErrorIsLeftOutOrRevertedAndASecondToggleWaitsForTheBatch() throws Exception {
        set(1, "en_secure", "1"); // Bedroom's holiday read answers AUTH NG: the load ends without it
        set(0, "en_hol", "0"); // (put back after the switch's changes)
        set(2, "en_hol", "0");
        open();
        assertEquals(Arrays.asList("Living room", "Study"), rows());

        set(2, "lpw", "1234"); // Study's set answers LPW NG
        screen.holidaySwitch.performClick();
        app.waitFor("the failures' dialog", 30000, () -> ShadowDialog.getLatestDialog() != null);
        waitForEnd("the units' replies");
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(holiday(0), holiday(2)));
        app.waitFor("the switch put back", 30000, () -> !screen.holidaySwitch.isChecked());
        waitForRows("Living room*", "Study");
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Study"));
        ShadowDialog.getLatestDialog().dismiss();

        StandIns.adapter.unit(2).set("lpw", "");
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        synchronized (living) { // the unit answers only after both taps: the batch is still running
            screen.holidaySwitch.performClick(); // on: one batch
            screen.holidaySwitch.performClick(); // during it: ignored
        }
        waitForEnd("the units' replies");
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(holiday(0), holiday(2)));
        waitForRows("Living room*", "Study*");
    }
}

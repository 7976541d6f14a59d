package jp.co.peldarel.wwapp.view.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import stubs.AdapterStub;

/**
 * Power consumption (shell.md A4), opened from the drawer's consumption item as a user does, against
 * the adapter stand-in. The item shows in jp, eu and us; the region is the stored one the session
 * reads (RegionUtil follows it), so each test sets it as the session does and puts it back. Units:
 * 0 Living room (separate power figures), 1 Bedroom (its adapter kind has none), 2 Study and 3 Guest
 * room (firmware to update). The tests plant the units' power data and put back what they change.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionJobsTest {
    private Region before;
    private final List<Runnable> restore = new ArrayList<>();
    private App app;

    @After
    public void putBack() throws Exception {
        for (int i = restore.size() - 1; i >= 0; i--) {
            restore.get(i).run();
        }
        if (before != null) {
            App.useRegion(before);
        }
    }

    private static AdapterStub.Unit unit(int index) throws Exception {
        StandIns.session();
        return StandIns.adapter.unit(index);
    }

    /** Sets a unit's value for this test only. */
    private void set(int index, String key, String value) throws Exception {
        AdapterStub.Unit unit = unit(index);
        String old = unit.get(key);
        unit.set(key, value);
        restore.add(() -> unit.set(key, old));
    }

    /** Empties a unit's power data (days ago, hour), cool and heat, for this test. */
    private AdapterStub.Unit clearPower(int index) throws Exception {
        AdapterStub.Unit unit = unit(index);
        int[][] cool = unit.cool.clone();
        int[][] heat = unit.heat.clone();
        for (int day = 0; day < cool.length; day++) {
            unit.cool[day] = new int[24];
            unit.heat[day] = new int[24];
        }
        restore.add(() -> {
            System.arraycopy(cool, 0, unit.cool, 0, cool.length);
            System.arraycopy(heat, 0, unit.heat, 0, heat.length);
        });
        return unit;
    }

    /** Home list, then the drawer's consumption item: waits for a row for every unit. */
    private ConsumptionFragment2 open() throws Exception {
        before = App.useRegion(Region.eu);
        app = App.startHome();
        app.waitForTheHomeSearch();
        app.touch(app.find(R.id.consumption_item));
        ConsumptionFragment2 list = MainActivity.getConsumptionFragment();
        app.waitFor("a row for every unit", 30000, () -> list.unitItems.size() == 4);
        return list;
    }

    private static UnitItem row(ConsumptionFragment2 list, String name) {
        for (UnitItem item : list.unitItems.values()) {
            if (App.texts(item.itemView).contains(name)) {
                return item;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private Fragment shown() {
        return app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list);
    }

    private int color(int id) {
        return app.activity.getResources().getColor(id);
    }

    /** The graph screen after its data came: drawn as the screen draws it (the graph reports its totals then). */
    private void drawGraph(int radio) {
        app.waitFor("the graph's data", 20000, () -> ((ConsumptionFragment) shown()).consumptionData != null);
        app.find(radio).performClick();
        app.picture();
    }

    /**
     * Draws the screen again, as its next frame does, and tells whether the strip under the graph holds
     * anything drawn: the graph replaces its labels each time it draws, so a picture shows those laid out since.
     */
    private boolean labelsDrawn() {
        Bitmap picture = app.picture();
        View strip = app.find(R.id.axis_label_layout);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        for (int y = at[1]; y < at[1] + strip.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + strip.getWidth(); x++) {
                if (picture.getPixel(x, y) != Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** The six cells: this period, the last, then cool now/last and heat now/last. */
    private List<String> cells() {
        return Arrays.asList(text(R.id.left_graph_cell_price_1) + " " + text(R.id.left_graph_cell_units_1),
                text(R.id.right_graph_cell_price_2) + " " + text(R.id.right_graph_cell_units_2),
                text(R.id.left_graph_cell_price_3) + " " + text(R.id.left_graph_cell_units_3),
                text(R.id.right_graph_cell_price_4) + " " + text(R.id.right_graph_cell_units_4),
                text(R.id.left_graph_cell_price_5) + " " + text(R.id.left_graph_cell_units_5),
                text(R.id.right_graph_cell_price_6) + " " + text(R.id.right_graph_cell_units_6));
    }

    /** What the unit used on the days (days ago) that the rule picks, in tenths of kWh. */
    private static int used(int[][] data, IntPredicate day) {
        int sum = 0;
        for (int d = 0; d < data.length; d++) {
            sum += day.test(d) ? Arrays.stream(data[d]).sum() : 0;
        }
        return sum;
    }

    /** The cells as the unit's own data gives them for this period (now) and the last. */
    private static List<String> expected(AdapterStub.Unit unit, IntPredicate now, IntPredicate last) {
        int a = used(unit.cool, now), b = used(unit.heat, now), c = used(unit.cool, last), d = used(unit.heat, last);
        List<String> out = new ArrayList<>();
        for (int value : new int[] {a + b, c + d, a, c, b, d}) {
            out.add(String.format("%.1f kWh", value / 10f));
        }
        return out;
    }

    @Test
    public void theListShowsEachUnitWithItsStateAndTheRefreshReadsThemAgain() throws Exception {
        ConsumptionFragment2 list = open();
        List<String> rows = App.texts(app.find(R.id.scrollView));
        assertEquals(Arrays.asList("Bedroom", "Guest room", "Living room", "Study"), rows);
        // separate power figures: a live row that opens the unit's graphs; the header turns red
        UnitItem living = row(list, "Living room");
        assertTrue(living.needsSetup && living.itemView.hasOnClickListeners());
        assertEquals(color(R.color.c_ba0026), ((TextView) app.find(R.id.text_unit_name)).getCurrentTextColor());
        assertEquals(app.activity.getString(R.string.MAIN_CONSUMPTION_TITLE), text(R.id.text_unit_name));
        // none (adapter kind 4): greyed and inert
        UnitItem bedroom = row(list, "Bedroom");
        assertEquals(color(R.color.c_a8a8a8), ((TextView) bedroom.itemView.findViewById(R.id.text_unit_name)).getCurrentTextColor());
        assertFalse(bedroom.needsSetup || bedroom.itemView.hasOnClickListeners());
        // one receiver for screen-off however often the screen comes back
        app.controller.pause().resume().pause().resume();
        assertEquals(1, shadowOf(app.activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof ScreenStateReceiver).count());

        set(1, "name", "Nursery");
        app.waitFor("the first load's end", 30000, () -> !DeviceSession.getDispatcher().isBusy());
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.item_refresh).getActionView().performClick();
        app.waitFor("the new name", 30000, () -> App.texts(app.find(R.id.scrollView)).contains("Nursery"));
        assertEquals(4, list.unitItems.size());
    }

    @Test
    public void aUnitsGraphsShowItsDayWeekAndYearAgainstTheLast() throws Exception {
        AdapterStub.Unit unit = clearPower(0);
        LocalDate today = LocalDate.now();
        int lastYear = (int) (today.toEpochDay() - today.minusYears(1).withDayOfYear(100).toEpochDay());
        unit.cool[0][10] = 5;
        unit.cool[0][11] = 7;
        unit.heat[0][2] = 3;
        unit.cool[1][20] = 9;
        unit.heat[1][4] = 11;
        unit.cool[7][12] = 56;
        unit.heat[9][3] = 8;
        unit.cool[lastYear][12] = 78;
        ConsumptionFragment2 list = open();
        row(list, "Living room").itemView.performClick();

        drawGraph(R.id.daily_radio_button);
        assertTrue("the hour labels in a picture", labelsDrawn());
        assertTrue(app.screenTexts().contains("Living room"));
        assertEquals(expected(unit, d -> d == 0, d -> d == 1), cells());
        // two hours a bar: 0.5 + 0.7 at 10 and 11 o'clock make the tallest, 1.2
        assertEquals("1.2\nkWh", text(R.id.total));

        drawGraph(R.id.weekly_radio_button);
        boolean monday = java.util.Calendar.getInstance().getFirstDayOfWeek() == java.util.Calendar.MONDAY;
        int weekDay = (today.getDayOfWeek().getValue() - (monday ? 1 : 0)) % 7;
        assertEquals(expected(unit, d -> d <= weekDay, d -> d > weekDay && d <= weekDay + 7), cells());

        drawGraph(R.id.monthly_radio_button);
        int year = today.getYear();
        assertEquals(expected(unit, d -> today.minusDays(d).getYear() == year,
                d -> today.minusDays(d).getYear() == year - 1), cells());
    }

    @Test
    public void theHeaderShowsTheSumsOfTheUnitsWithSeparateFigures() throws Exception {
        set(2, "ver", "3_5_0"); // Study's firmware up to date: its figures count too
        for (int index : new int[] {0, 1, 2}) {
            AdapterStub.Unit unit = clearPower(index);
            unit.cool[0][10] = 6000;
            unit.heat[0][2] = 3 + index;
            unit.heat[1][4] = 10 + index;
        }
        ConsumptionFragment2 list = open();
        app.waitFor("the first load's end", 30000, () -> !DeviceSession.getDispatcher().isBusy());
        app.find(R.id.frame_layout).performClick();

        drawGraph(R.id.daily_radio_button);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.MAIN_CONSUMPTION_TITLE)));
        // Living room and Study, not Bedroom: 600.0 + 600.0 kWh today is 1.200 MWh
        assertEquals(Arrays.asList("1.201 MWh", "2.2 kWh", "1.200 MWh", "0.0 kWh", "0.8 kWh", "2.2 kWh"), cells());
        assertEquals("1.2\nMWh", text(R.id.total));
    }

    @Test
    public void aRowInAnotherStateLeadsToWhatMendsIt() throws Exception {
        set(0, "lpw", "1234");
        set(3, "ver", "3_5_0");
        set(3, "err", "255");
        ConsumptionFragment2 list = open();
        Object[][] cases = {{"Living room", LockCodeFragment.class}, {"Study", DeviceInfoFragment.class}};
        for (Object[] c : cases) {
            UnitItem item = row(list, (String) c[0]);
            assertTrue(c[0] + " marked", item.hasError && !item.needsSetup);
            item.itemView.performClick();
            app.idle(300);
            assertTrue(c[0] + " opens " + c[1], ((Class<?>) c[1]).isInstance(shown()));
            app.find(R.id.action_navigation).performClick();
            app.waitFor(c[0] + ": the list again", 5000, () -> shown() instanceof ConsumptionFragment2);
        }
        UnitItem guest = row(list, "Guest room");
        assertEquals(color(R.color.c_a8a8a8), ((TextView) guest.itemView.findViewById(R.id.text_unit_name)).getCurrentTextColor());
        guest.itemView.performClick();
        app.idle(300);
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.activity.getString(R.string.setup_2_select_device_id)));
    }

    @Test
    public void aGraphThatTheUnitRefusesLeavesTheNextGraphFree() throws Exception {
        ConsumptionFragment2 list = open();
        app.waitFor("the first load's end", 30000, () -> !DeviceSession.getDispatcher().isBusy());
        set(0, "en_secure", "1"); // Living room answers its power reads AUTH NG
        row(list, "Living room").itemView.performClick();
        app.waitFor("the refusal's dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        unit(0).set("en_secure", "0");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
        app.touch(app.find(R.id.consumption_item));
        app.waitFor("the list again", 30000, () -> shown() == list && list.unitItems.size() == 4);

        row(list, "Living room").itemView.performClick();
        drawGraph(R.id.daily_radio_button);
        assertTrue(app.screenTexts().contains("Living room"));
    }
}

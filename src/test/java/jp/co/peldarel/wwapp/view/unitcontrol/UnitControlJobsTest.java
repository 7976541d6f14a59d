/*
 * Drives the unit control screen under Robolectric. open starts the home list once per test and
 * taps a unit's card, and the tests then press buttons, the dial and popup pickers. waitFor polls
 * the AdapterStub unit until the written value arrives, then waits for the screen's progress view
 * to clear. keepTheUnits saves each unit's STATE and MODEL keys, the temperature unit and the
 * login history before each test. putTheUnitsBack closes the popup, stops the activity and
 * dispatcher, and restores all of them. The app field is shared by a test's calls, and reopen
 * passes through the home list before opening a card again.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import stubs.AdapterStub;

/**
 * The jobs of the unit control screen, each opened as a user does it: a tap on the unit's card on
 * the home list, then the screen's own buttons, dial and pickers, against the adapter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitControlJobsTest {
    /** The state keys the tests change, kept before each test and put back after it. */
    private static final String[] STATE = ("pow mode adv stemp shum dt1 dt2 dt3 dt4 dt5 dt7 dh1 dh2 dh3 dh4 dh5 dh7 dhh"
            + " f_rate dfr1 dfr2 dfr3 dfr4 dfr5 dfr6 dfr7 dfrh f_dir dfd1 dfd2 dfd3 dfd4 dfd5 dfd6 dfd7 dfdh f_dir_ud f_dir_lr"
            + " reg err en_hol lpw htemp otemp en_scdltimer active_no id pw port method").split(" ");
    /**
     * Model keys, restored through setModel rather than set; a missing key is kept as "".
     */
    private static final String[] MODEL = "subtype en_fdir2 s_fdir_ud s_fdir_ud_step en_spmode cmlmt_h".split(" ");
    /**
     * Index 0 is Sunday, the order Calendar.DAY_OF_WEEK follows from 1 (Sunday) to 7 (Saturday).
     */
    private static final String[] DAYS = {"su", "mo", "tu", "we", "th", "fr", "sa"};

    /**
     * One map per unit in units() order; putTheUnitsBack restores them by position.
     */
    private final List<Map<String, String>> kept = new ArrayList<>();
    private final List<Map<String, String>> keptModel = new ArrayList<>();
    private boolean fahrenheit;
    /**
     * A copy of the login history slots, so a test's logins can be cleared and the old list put
     * back.
     */
    private final List<DeviceSlot> history = new ArrayList<>();
    private App app;

    @Before
    public void keepTheUnits() throws Exception {
        StandIns.session();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.setAnswering(true);
            unit.onLan = true;
            Map<String, String> state = new HashMap<>();
            for (String key : STATE) {
                state.put(key, unit.get(key));
            }
            kept.add(state);
            Map<String, String> model = new HashMap<>();
            for (String key : MODEL) {
                // A missing model key is stored as "" so that setModel can write it back later.
                model.put(key, unit.get(key) == null ? "" : unit.get(key));
            }
            keptModel.add(model);
        }
        fahrenheit = StandIns.session().isFahrenheit();
        history.addAll(StandIns.session().loginStore.history.slots);
    }

    @After
    public void putTheUnitsBack() throws Exception {
        // A picker a test left open is dismissed before the activity goes down.
        if (BasePopup.shownPopup != null) {
            BasePopup.shownPopup.dismiss();
        }
        if (app != null) {
            // The activity is paused and stopped, and the dispatcher stopped with its refresh
            // cancelled, before any unit value is written back.
            app.controller.pause().stop();
        }
        DeviceSession.getDispatcher().stop();
        DeviceSession.getDispatcher().cancelRefresh();
        if (StandIns.session().getLoginInfo() != null) {
            StandIns.session().getLoginInfo().clearConnection();
        }
        StandIns.session().setRemembered(false);
        StandIns.session().loginStore.history.slots.clear();
        StandIns.session().loginStore.history.slots.addAll(history);
        for (int i = 0; i < kept.size(); i++) {
            AdapterStub.Unit unit = StandIns.adapter.unit(i);
            unit.setAnswering(true);
            // Writes each saved key and value back through Unit.set.
            kept.get(i).forEach(unit::set);
            keptModel.get(i).forEach(unit::setModel);
        }
        // Clears the timer entries the first test puts into unit 0's scdltimer_body1 store.
        unit(0).store("scdltimer_body1").clear();
        // The temperature unit is restored from the saved boolean, since one test switches to
        // Fahrenheit.
        StandIns.session().setTempUnit(fahrenheit ? TemperatureCodec.UNIT_FAHRENHEIT : TemperatureCodec.UNIT_CELSIUS);
    }

    @Test
    public void theScreenShowsTheUnitAfterItsSyncAndItsTimerButtonOpensTheWeekOnTheNextEntrysDay() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        living.set("htemp", "25.0");
        living.set("otemp", "12.0");
        // DAY_OF_WEEK % 7 turns today's Calendar number into tomorrow's DAYS index: Tuesday is 3,
        // giving "we", and Saturday is 7, giving 0, "su".
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        living.set("en_scdltimer", "1");
        living.store("scdltimer_body1").put(DAYS[tomorrow] + "c", "1");
        living.store("scdltimer_body1").put(DAYS[tomorrow] + "1", "11322.00390A------");
        open("Living room");

        assertEquals("Living room", text(R.id.unit_name_text));
        assertEquals(app.activity.getString(R.string.mode_cool), text(R.id.mode_label));
        assertEquals("25", text(R.id.temperature_text));
        assertEquals("25.0", text(R.id.room_temp_text));
        assertEquals("12.0", text(R.id.outdoor_temp_text));
        assertEquals(R.drawable.temp_mark_c, drawable(R.id.mode_icon));
        assertEquals(View.GONE, app.find(R.id.unit_progress).getVisibility());
        // bar lists the bottom bar's button ids, and both fan buttons appear while the unit cools.
        assertTrue(bar().contains(R.id.im_fan_fan_speed_icon));
        assertTrue(bar().contains(R.id.im_fan_direction_icon));
        String day = app.activity.getString(new int[]{R.string.schweek_sun, R.string.schweek_mon, R.string.schweek_tue,
                R.string.schweek_wed, R.string.schweek_thu, R.string.schweek_fri, R.string.schweek_sat}[tomorrow]);
        // "%1s" is %s with a minimum width of 1, so the time and the day name print unchanged with
        // a space between them.
        assertEquals(String.format("%1s %1s", "06:30", day), text(R.id.textview_wash_button));
        assertEquals(app.activity.getString(R.string.schedule_temp_value, "22.0"), text(R.id.timerTemp));

        app.find(R.id.layout1).performClick();
        app.idle(500);
        assertTrue(MainActivity.getScheduleFragment().isAdded());
        // weekType is a private field of the schedule screen, read here by reflection.
        Field weekType = MainActivity.getScheduleFragment().getClass().getDeclaredField("weekType");
        weekType.setAccessible(true);
        assertEquals(DayOfWeek.fromCode(DAYS[tomorrow]), weekType.get(MainActivity.getScheduleFragment()));
    }

    @Test
    public void powerModeAndSetTemperatureReachTheUnitInCelsiusAndFahrenheit() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "0", "25.0");
        living.set("dt4", "21.0");
        open("Living room");
        assertEquals(app.activity.getString(R.string.common_off), text(R.id.alt_label));
        // While the unit is off, the temperature buttons are hidden.
        assertEquals(View.GONE, app.find(R.id.temp_up_button).getVisibility());

        app.find(R.id.power_button).performClick();
        waitFor(living, "pow", "1");
        app.waitFor("the operating view", 10000, () -> app.find(R.id.temp_up_button).getVisibility() == View.VISIBLE);

        // two steps in a row: the last value reaches the unit
        app.find(R.id.temp_up_button).performClick();
        app.find(R.id.temp_up_button).performClick();
        // Two taps take the display from 25 to 27, one degree Celsius per tap in cool.
        assertEquals("27", text(R.id.temperature_text));
        waitFor(living, "stemp", "27.0");

        dial(31);
        assertEquals("31", text(R.id.temperature_text));
        waitFor(living, "stemp", "31.0");

        // the unit's next mode after cool is heat (wire 4), whose range (10..30) leaves out 31 degrees:
        // it takes the temperature that the unit keeps for heat
        app.find(R.id.mode_button).performClick();
        waitFor(living, "mode", "4");
        assertEquals("21.0", living.get("stemp"));
        app.waitFor("heat and its temperature on the screen", 10000, () -> text(R.id.mode_label).equals(app.activity.getString(R.string.mode_heat))
                && text(R.id.temperature_text).equals("21"));

        // in Fahrenheit the dial spans heat's 10..30 degrees Celsius; a step is half a degree Celsius or less
        StandIns.session().setTempUnit(TemperatureCodec.UNIT_FAHRENHEIT);
        // Leaving for the home list and opening the card again makes the screen load with the new
        // temperature unit.
        app.find(R.id.action_navigation).performClick();
        open("Living room");
        // 21.0 °C is 69.8 °F, shown as 70.
        assertEquals("70", text(R.id.temperature_text));
        assertEquals(R.drawable.temp_mark_f, drawable(R.id.mode_icon));
        SeekArc arc = (SeekArc) app.find(R.id.seek_arc);
        // 10 °C is 50 °F and 30 °C is 86 °F, so the dial covers heat's Celsius range.
        assertEquals(50, arc.getMin());
        assertEquals(86, arc.getMax());
        app.find(R.id.temp_up_button).performClick();
        // One Fahrenheit step up from 70 reaches the unit as 21.5 °C.
        waitFor(living, "stemp", "21.5");
    }

    @Test
    public void theFanSpeedPickerSendsTheChosenLevelAndShowsIt() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        living.set("f_rate", "A");
        open("Living room");
        // The auto icon's resource id, kept so the change after the pick can be seen.
        int auto = drawable(R.id.im_fan_fan_speed_icon);
        app.find(R.id.im_fan_fan_speed_icon).performClick();
        // The picker's header names the current level between dashes.
        assertTrue(popupTexts().contains("--- " + app.activity.getString(R.string.fan_speed_auto) + " ---"));

        pick(R.id.fan_speed_in_3);
        assertTrue(popupTexts().contains("--- " + app.activity.getString(R.string.fan_speed_level) + " 3 ---"));
        assertTrue(auto != drawable(R.id.im_fan_fan_speed_icon));
        // With the unit in mode 3 (set by cool), dfr3 takes the same level as f_rate.
        waitFor(living, "f_rate", "5");
        assertEquals("5", living.get("dfr3"));
    }

    @Test
    public void theHumidityPickerOffersEveryLevelOfTheModeAndSendsTheChosenOne() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        living.set("mode", "2");
        open("Living room");
        app.find(R.id.IconHHum).performClick();
        List<String> rows = popupTexts();
        // dry offers auto low, auto, auto high and continuous, but no "off" of its own
        assertEquals(app.activity.getString(R.string.humidity_title), rows.get(0));
        assertTrue(rows.contains(app.activity.getString(R.string.humidity_auto_low)));
        // The row count includes the title row at index 0.
        assertEquals(6, rows.size());

        row(app.activity.getString(R.string.humidity_auto_low)).performClick();
        // Choosing a row closes this picker, unlike the fan speed picker, which keeps showing
        // after a pick.
        assertFalse(BasePopup.isShowing);
        waitFor(living, "shum", "AUTO_L");
    }

    @Test
    public void theFanDirectionPanelSendsTheDirectionAlsoInTheTwoLetterForm() throws Exception {
        cool(unit(0), "1", "25.0");
        cool(unit(1), "1", "25.0");
        open("Living room");
        app.find(R.id.im_fan_direction_icon).performClick();
        pick(R.id.fan_dir_icon_1);
        waitFor(unit(0), "f_dir", "1");
        // fan_dir_icon_1 writes f_dir 1 together with S in f_dir_ud; fan_dir_icon_3 on the second
        // unit writes S in f_dir_lr.
        assertEquals("S", unit(0).get("f_dir_ud"));
        pick(R.id.popup_close);
        assertFalse(BasePopup.isShowing);

        // Goes back to the home list before the second unit's card is opened.
        app.find(R.id.action_navigation).performClick();
        open("Bedroom");
        app.find(R.id.im_fan_direction_icon).performClick();
        pick(R.id.fan_dir_icon_3);
        waitFor(unit(1), "f_dir", "3");
        assertEquals("S", unit(1).get("f_dir_lr"));
    }

    @Test
    public void aSecondDirectionWithoutACurrentDirectionStillGetsItsButton() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        // laundry drying keeps no fan direction of its own
        living.set("mode", "LND");
        // The model flag en_fdir2 is on while the mode keeps no direction.
        living.setModel("en_fdir2", "1");
        open("Living room");
        assertTrue(bar().contains(R.id.im_fan_direction_icon));
    }

    @Test
    public void theVerticalLevelPickerOfAQaUnitSendsEachChoiceAndShowsItOnTheBar() throws Exception {
        AdapterStub.Unit study = unit(1);
        cool(study, "1", "25.0");
        study.set("f_dir_ud", "2");
        study.setModel("subtype", "qa");
        study.setModel("en_fdir2", "1");
        study.setModel("s_fdir_ud", "81");
        study.setModel("s_fdir_ud_step", "5");
        open("Bedroom");
        // The icon for level 2, which f_dir_ud holds before any pick.
        int levelTwo = drawable(R.id.im_fan_vdir_icon);
        app.find(R.id.im_fan_vdir_icon).performClick();
        assertTrue(popupTexts().contains(app.activity.getString(R.string.fan_level_2)));

        pick(R.id.vertical_level_3);
        assertTrue(popupTexts().contains(app.activity.getString(R.string.fan_level_3)));
        assertTrue(levelTwo != drawable(R.id.im_fan_vdir_icon));
        // back to level 2 before the unit answered: that choice goes out too
        pick(R.id.vertical_level_2);
        assertEquals(levelTwo, drawable(R.id.im_fan_vdir_icon));
        app.idle(3000);
        assertEquals("2", study.get("f_dir_ud"));
        pick(R.id.vertical_swing);
        waitFor(study, "f_dir_ud", "S");
    }

    @Test
    public void specialModesAndTheStreamerReachTheUnitAndKeepItsControlValues() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        living.set("reg", "tw");
        living.set("adv", "2");
        living.setModel("en_spmode", "7");
        open("Living room");
        // powerful holds the fan speed
        assertFalse(app.find(R.id.im_fan_fan_speed_icon).hasOnClickListeners());
        int powerful = drawable(R.id.im_specialfunction_icon);
        app.find(R.id.im_specialfunction_icon).performClick();
        pick(R.id.special_standard_3);
        // special_standard_3 clears adv, and the unit stores "".
        waitFor(living, "adv", "");
        assertTrue(powerful != drawable(R.id.im_specialfunction_icon));
        // the reply holds adv only: the screen still shows the unit cooling at 25
        app.idle(2500);
        assertEquals(app.activity.getString(R.string.mode_cool), text(R.id.mode_label));
        assertEquals("25", text(R.id.temperature_text));
        pick(R.id.special_econo_3);
        // special_econo_3 writes 12 to adv.
        waitFor(living, "adv", "12");
        pick(R.id.special_close);

        app.find(R.id.im_streamer_function_icon).performClick();
        pick(R.id.streamer_on);
        // The streamer joins its value to the one in adv with "/", and switching it off leaves 12;
        // pow is untouched.
        waitFor(living, "adv", "12/13");
        pick(R.id.streamer_off);
        waitFor(living, "adv", "12");
        assertEquals("1", living.get("pow"));
    }

    @Test
    public void theStatusLineShowsErrorsHolidayDemandAndModeClashWithTheirExplanations() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        living.set("err", "65");
        open("Living room");
        // err 65 shows the info panel with code H1 and the error banner.
        assertEquals(View.VISIBLE, app.find(R.id.info_panel).getVisibility());
        assertEquals("H1", text(R.id.info_code));
        assertEquals(app.activity.getString(R.string.status_error), text(R.id.banner_label));

        living.set("err", "0");
        living.set("en_hol", "1");
        reopen("Living room");
        assertEquals(View.GONE, app.find(R.id.info_panel).getVisibility());
        assertEquals(app.activity.getString(R.string.status_holiday), text(R.id.banner_label));
        assertEquals(View.VISIBLE, app.find(R.id.holiday_view).getVisibility());

        living.set("en_hol", "0");
        // err 10000 gives the mode clash banner, and tapping the banner shows the unit's name in
        // the explanation.
        living.set("err", "10000");
        reopen("Living room");
        assertEquals(app.activity.getString(R.string.status_mode_conflict), text(R.id.banner_label));
        app.find(R.id.banner_line).performClick();
        assertTrue(dialogTexts().contains(app.activity.getString(R.string.dialog_mode_conflict, "Living room")));
        ShadowDialog.getLatestDialog().dismiss();

        living.set("err", "0");
        // The value put returns decides in the finally block whether en_demand is removed or set
        // back.
        String demand = living.store("demand_control").put("en_demand", "1");
        try {
            reopen("Living room");
            assertEquals(app.activity.getString(R.string.status_demand), text(R.id.banner_label));
            app.find(R.id.banner_line).performClick();
            assertTrue(dialogTexts().contains(app.activity.getString(R.string.dialog_demand_active)));
        } finally {
            if (demand == null) {
                living.store("demand_control").remove("en_demand");
            } else {
                living.store("demand_control").put("en_demand", demand);
            }
        }
    }

    @Test
    public void aLockedUnitARefusedValueAndNoAnswerEachShowTheirDialogAndTheUnitsValues() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "1", "25.0");
        open("Living room");

        // With cmlmt_h at 25, raising the set temperature to 26 is refused: the dialog shows,
        // stemp stays 25.0 and the screen returns to 25.
        living.setModel("cmlmt_h", "25");
        app.find(R.id.temp_up_button).performClick();
        app.waitFor("the refusal", 10000, () -> dialogTexts().contains(app.activity.getString(R.string.setup_2_no_device)));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("25.0", living.get("stemp"));
        app.waitFor("the unit's value again", 10000, () -> text(R.id.temperature_text).equals("25"));

        // Once lpw is set on the unit, a power write brings up the common_select_method dialog and
        // pow stays 1; lpw is cleared after.
        living.set("lpw", "1234");
        app.find(R.id.power_button).performClick();
        app.waitFor("the locked dialog", 10000, () -> dialogTexts().contains(app.activity.getString(R.string.common_select_method)));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("1", living.get("pow"));
        living.set("lpw", "");

        // With the unit silent, the common_goto_login_failed dialog comes up within 30 seconds.
        living.setAnswering(false);
        app.find(R.id.power_button).performClick();
        app.waitFor("the no-answer dialog", 30000, () -> dialogTexts().contains(app.activity.getString(R.string.common_goto_login_failed)));
    }

    @Test
    public void aWriteAnsweredAfterTheScreenIsLeftStartsNoPolling() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "0", "25.0");
        open("Living room");
        // The screen is kept before it is left so its polling fields can still be read afterwards.
        UnitDetailFragment screen = (UnitDetailFragment) app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list);
        app.find(R.id.power_button).performClick();
        app.find(R.id.action_navigation).performClick();
        app.idle(300);
        // The poll timer after the screen is left; after the late answer, ready is true and the
        // timer is the same object.
        java.util.Timer left = screen.pollingTimers.pollTimer;
        waitFor(living, "pow", "1");
        app.idle(1000);
        assertTrue(screen.pollingTimers.ready);
        assertTrue(left == screen.pollingTimers.pollTimer);
    }

    @Test
    public void aRemoteUnitIsControlledThroughTheCloudUntilItsSessionEndsElsewhere() throws Exception {
        AdapterStub.Unit living = unit(0);
        cool(living, "0", "25.0");
        // The cloud gets an account with this unit registered. App.start, not startHome, is used,
        // so the terms screen may come first.
        StandIns.cloud.addAccount("j6user", "Passw0rd6");
        StandIns.cloud.register("j6user", living);
        app = App.start();
        if (app.find(R.id.buttonAccept) != null && app.find(R.id.buttonAccept).isShown()) {
            app.acceptTerms();
        }
        // stop_item opens the login form used for cloud control.
        app.touch(app.find(R.id.stop_item));
        ((EditText) app.find(R.id.loginIdEditText)).setText("j6user");
        ((EditText) app.find(R.id.loginPasswordEditText)).setText("Passw0rd6");
        app.find(R.id.loginLoginButton).performClick();
        open("Living room");
        assertTrue(MainActivity.getNetController().isSessionActive());
        app.find(R.id.power_button).performClick();
        waitFor(living, "pow", "1");

        // another phone of the account logs out: the cloud drops this phone's token too
        HttpURLConnection revoke = (HttpURLConnection) new URL("http://" + StandIns.cloud.host() + "/common/revoke").openConnection();
        revoke.setRequestMethod("POST");
        revoke.setRequestProperty("X-Peldarel-UID", MainActivity.getNetController().uuid.replaceAll("-", ""));
        revoke.setDoOutput(true);
        revoke.getOutputStream().close();
        assertEquals(200, revoke.getResponseCode());
        app.find(R.id.power_button).performClick();
        // The next write brings up the common_restart dialog, and pow stays 1 on the unit.
        app.waitFor("the session dialog", 20000, () -> dialogTexts().contains(app.activity.getString(R.string.common_restart)));
        assertEquals("1", living.get("pow"));
    }

    /** Cool, power and set temperature of a unit, as the stand-in keeps them. */
    private static void cool(AdapterStub.Unit unit, String power, String temperature) {
        // Mode 3 is cool, and dt3 gets the same temperature so the unit's kept value for mode 3
        // agrees with stemp.
        unit.set("mode", "3");
        unit.set("pow", power);
        unit.set("stemp", temperature);
        unit.set("dt3", temperature);
    }

    private static AdapterStub.Unit unit(int index) {
        return StandIns.adapter.unit(index);
    }

    /** Starts the app on the home list and taps the unit's card; returns after the screen's first sync. */
    private void open(String name) throws Exception {
        // The first open in a test starts the app; later calls reuse it.
        if (app == null) {
            app = App.startHome();
        }
        app.waitFor("the card of " + name, 45000, () -> card(app.activity.getWindow().getDecorView(), name) != null);
        card(app.activity.getWindow().getDecorView(), name).performClick();
        // The first sync is done when unit_progress exists and is GONE.
        app.waitFor("the control screen after its first sync", 30000,
                () -> app.find(R.id.unit_progress) != null && app.find(R.id.unit_progress).getVisibility() == View.GONE);
    }

    /** The touch area of the home list card that carries the name. */
    private static View card(View view, String name) {
        // For a touch_area view, ancestors are climbed until one contains a unit_label. That first
        // label decides: a matching name returns the touch area, and any other name returns null
        // without climbing further. Child views are searched next.
        if (view.getId() == R.id.touch_area) {
            for (View parent = view; parent.getParent() instanceof View; parent = (View) parent.getParent()) {
                View label = parent.findViewById(R.id.unit_label);
                if (label != null) {
                    return name.equals(((TextView) label).getText().toString()) ? view : null;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Leaves the screen for the home list and opens it again: a new first sync. */
    private void reopen(String name) throws Exception {
        app.find(R.id.action_navigation).performClick();
        open(name);
    }

    /** A touch on the dial's arc at the value, as a finger gives it (down, up). */
    private void dial(int value) throws Exception {
        SeekArc arc = (SeekArc) app.find(R.id.seek_arc);
        // The value's share of min..max is scaled onto sweepAngle, then the two offsets are added:
        // with min 10, max 30 and a sweep of 300, a value of 20 lies 150 degrees along.
        // Subtracting 90 makes an angle of 0 point up for cos and sin, which turn clockwise
        // because screen y grows downward.
        double angle = Math.toRadians((value - arc.getMin()) * (double) field(arc, "sweepAngle") / (arc.getMax() - arc.getMin())
                + field(arc, "startOffset") + field(arc, "angleOffset") - 90);
        float x = (float) (field(arc, "centerX") + field(arc, "radius") * Math.cos(angle));
        float y = (float) (field(arc, "centerY") + field(arc, "radius") * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads a private int field of SeekArc by reflection; the field must be an int.
     */
    private static int field(SeekArc arc, String name) throws Exception {
        Field field = SeekArc.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(arc);
    }

    /** The row of the showing picker that reads the text. */
    private View row(String text) {
        // The picker's rows are the direct children of its content view, each read as a TextView;
        // a missing row fails the test.
        ViewGroup rows = (ViewGroup) BasePopup.shownPopup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private int drawable(int id) {
        // The drawable's resource id, comparable with R.drawable constants.
        return shadowOf(((ImageView) app.find(id)).getDrawable()).getCreatedFromResId();
    }

    /** The ids of the bottom bar's buttons, in order. */
    private List<Integer> bar() {
        List<Integer> ids = new ArrayList<>();
        ViewGroup bar = (ViewGroup) app.find(R.id.layout_button);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Children without an id are skipped, so only the bar's named buttons appear, in
            // layout order.
            if (bar.getChildAt(i).getId() != View.NO_ID) {
                ids.add(bar.getChildAt(i).getId());
            }
        }
        return ids;
    }

    /** Taps a view of the picker that is showing, as a finger does (down, up). */
    private void pick(int id) {
        // app.touch sends down and up rather than performClick, so a view reached only through
        // touch handling responds too.
        app.touch(BasePopup.shownPopup.getContentView().findViewById(id));
    }

    private List<String> popupTexts() {
        return App.texts(BasePopup.shownPopup.getContentView());
    }

    /** Waits for the value on the unit, then for the screen's load of the unit's answer (its progress bar gone). */
    private void waitFor(AdapterStub.Unit unit, String key, String value) {
        // Two waits of up to 20 seconds each: first the value on the unit, then the screen's load
        // of the answer.
        app.waitFor(key + "=" + value + " on the unit", 20000, () -> value.equals(unit.get(key)));
        // A missing progress view also counts as done, for tests that have already left the
        // screen.
        app.waitFor("the unit's answer on the screen", 20000,
                () -> app.find(R.id.unit_progress) == null || app.find(R.id.unit_progress).getVisibility() == View.GONE);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or one no longer showing, the list is empty, so waits that test it keep
        // polling.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : App.texts(dialog.getWindow().getDecorView());
    }
}

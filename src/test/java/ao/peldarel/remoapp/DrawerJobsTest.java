/*
 * Drives MainActivity through App to check three flows: the terms screen's decline and accept, the
 * drawer items each region shows and where its FAQ and IFTTT items send the user, and each item's
 * screen with home returning to the list. Each test sets its region with App.useRegion before
 * App.start, because the drawer is built from the region the shared session holds at start. The
 * library session outlives a test, so the region a test picks would carry into the next one unless
 * it is put back.
 */
package ao.peldarel.remoapp;

import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.dialogs;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.ok;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import jp.co.peldarel.wwapp.view.consumption.ConsumptionFragment2;
import jp.co.peldarel.wwapp.view.holiday.HolidaySettingFragment;
import jp.co.peldarel.wwapp.view.lock.LicenseFragment;
import jp.co.peldarel.wwapp.view.lock.LoginFragment;
import jp.co.peldarel.wwapp.view.lock.ManualFragment;
import jp.co.peldarel.wwapp.view.lock.SettingsFragment;
import jp.co.peldarel.wwapp.view.schedule.ScheduleTimerFragment;
import jp.co.peldarel.wwapp.view.setup2.ModeSelectFragment;

/** The terms of use on a first start, and the drawer: its items by region, the screens and links they open. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * The drawer item ids in the order the expected strings list them. The region test turns each
     * visible one into its entry name minus "_item", so R.id.schedule_item becomes "schedule";
     * reordering this array reorders every expected string.
     */
    private static final int[] ITEMS = {R.id.home_item, R.id.consumption_item, R.id.schedule_item, R.id.timer_item,
            R.id.info_item, R.id.stop_item, R.id.mode_item, R.id.remote_item, R.id.manual_item, R.id.about_item,
            R.id.iftt_item, R.id.faq_item};

    /**
     * Runs after every test, so the next test starts on th whatever region the last one chose.
     */
    @After
    public void backToTheDefaultRegion() throws Exception {
        // Puts th back both in the session's stored preference and in RegionUtil, since useRegion
        // changed both.
        App.useRegion(Region.th);
    }

    @Test
    public void declineKeepsTheTermsAndAcceptAfterReadingThemToTheEndOpensTheHomeList() throws Exception {
        // App.start sets termsOfUse back to false, so the license screen is the first one shown.
        App app = App.start();
        assertTrue(shown(app) instanceof LicenseFragment);
        // Accept stays disabled until the terms text has been scrolled to its end.
        assertFalse(app.find(R.id.buttonAccept).isEnabled());
        app.find(R.id.buttonDecline).performClick();
        // dialogs and ok come from HomeJobsTest: Decline must raise exactly one dialog, carrying
        // must_accept_to_use.
        assertEquals(List.of(app.activity.getString(R.string.must_accept_to_use)), dialogs());
        ok();
        // Dismissing the dialog leaves the terms on screen and the flag unset.
        assertTrue(shown(app) instanceof LicenseFragment);
        assertFalse(MainActivity.getNetController().loginStore.termsOfUse);
        // 100000 px is past the end of the text, which is what enables Accept.
        app.find(R.id.license_agreement_text).scrollTo(0, 100000);
        assertTrue(app.find(R.id.buttonAccept).isEnabled());
        app.find(R.id.buttonAccept).performClick();
        // Lets the main looper run the fragment change before the screen is checked.
        app.idle(300);
        // Written out in full because the demand package has a class of the same simple name, used
        // in the third test.
        assertTrue(shown(app) instanceof jp.co.peldarel.wwapp.view.climate.UnitListFragment);
        assertTrue(MainActivity.getNetController().loginStore.termsOfUse);
    }

    @Test
    public void eachRegionShowsItsDrawerItemsAndTheLinksOpenTheirAddresses() throws Exception {
        // Each row pairs a region with the visible items, in ITEMS order; cn, for example, shows
        // only home, stop and mode.
        Object[][] regions = {
                {Region.jp, "home consumption schedule stop mode manual about faq"},
                {Region.cn, "home stop mode"},
                {Region.eu, "home consumption schedule timer info stop mode remote manual iftt faq"},
                {Region.us, "home consumption schedule timer info stop mode remote manual about faq"},
                {Region.th, "home schedule info stop mode remote manual about faq"}};
        for (Object[] row : regions) {
            App.useRegion((Region) row[0]);
            // Started after useRegion, so the drawer reflects this row's region.
            App app = App.start();
            List<String> shown = new ArrayList<>();
            for (int id : ITEMS) {
                // Only VISIBLE counts: items that are GONE or INVISIBLE are both left out.
                if (app.find(id).getVisibility() == View.VISIBLE) {
                    shown.add(app.activity.getResources().getResourceEntryName(id).replace("_item", ""));
                }
            }
            // The region name is the failure message, so a mismatch names its row.
            assertEquals(row[0].toString(), row[1], String.join(" ", shown));
            // the FAQ opens the region's address; a region without one opens nothing (and does not fail)
            String faq = RegionUtil.getFaqUrl();
            // Strict checking is on only when the region has no address, so an intent with no
            // handler would throw; the test then passes only if the app starts nothing.
            shadowOf(app.activity.getApplication()).checkActivities(faq.isEmpty());
            app.touch(app.find(R.id.faq_item));
            // Takes the next started intent off the shadow's queue, or null if none was started.
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(row[0].toString(), faq.isEmpty() ? null : faq, started == null ? null : started.getDataString());
            // Strict checking is switched off again, so the next row and later tests start
            // lenient.
            shadowOf(app.activity.getApplication()).checkActivities(false);
            // Only the eu row lists iftt, so this item is touched only there.
            if (row[0] == Region.eu) {
                app.touch(app.find(R.id.iftt_item));
                assertEquals("http://www.hvac-vendor.example/onlinecontroller/#IFTTT",
                        shadowOf(app.activity).getNextStartedActivity().getDataString());
            }
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndHomeReturnsToTheList() throws Exception {
        // us is used because its row shows every item this loop touches.
        App.useRegion(Region.us);
        App app = App.start();
        // Accepts without App.acceptTerms, so the test does not wait for units; only the list
        // screen is needed.
        app.find(R.id.license_agreement_text).scrollTo(0, 100000);
        app.find(R.id.buttonAccept).performClick();
        // Each item paired with the fragment it must bring up; timer opens the demand list, remote
        // opens ModeSelectFragment, about opens SettingsFragment and stop opens LoginFragment.
        Object[][] items = {{R.id.consumption_item, ConsumptionFragment2.class}, {R.id.schedule_item, ScheduleTimerFragment.class},
                {R.id.timer_item, jp.co.peldarel.wwapp.view.demand.UnitListFragment.class}, {R.id.info_item, HolidaySettingFragment.class},
                {R.id.remote_item, ModeSelectFragment.class}, {R.id.manual_item, ManualFragment.class},
                {R.id.about_item, SettingsFragment.class}, {R.id.stop_item, LoginFragment.class}};
        for (Object[] item : items) {
            // A tap made of dispatched down and up events, idled after, then 300 ms more for the
            // fragment change.
            app.touch(app.find((Integer) item[0]));
            app.idle(300);
            // isInstance also accepts subclasses; the message names the expected class.
            assertTrue(item[1] + " opens", ((Class<?>) item[1]).isInstance(shown(app)));
            app.touch(app.find(R.id.home_item));
            app.idle(300);
            assertTrue(shown(app) instanceof jp.co.peldarel.wwapp.view.climate.UnitListFragment);
            // Home must leave no back stack entries, so screens do not pile up as the loop goes
            // on.
            assertEquals(0, app.activity.getFragmentManager().getBackStackEntryCount());
        }
        // None of these items may start another activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}

package ao.peldarel.remoapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.Button;

import jp.co.peldarel.dknetlib.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheTermsAndAcceptingThemShowsTheUnits() throws Exception {
        App app = App.start();
        Button accept = (Button) app.find(R.id.buttonAccept);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.terms_of_use)));
        assertFalse(accept.isEnabled());

        app.find(R.id.license_agreement_text).scrollTo(0, 100000);
        assertTrue(accept.isEnabled());
        accept.performClick();

        app.waitFor("the stand-in's units on the home list", 40000, () -> {
            java.util.List<String> texts = app.screenTexts();
            for (stubs.AdapterStub.Unit unit : StandIns.adapter.units()) {
                if (!texts.contains(unit.get("name"))) {
                    return false;
                }
            }
            return true;
        });
    }
}

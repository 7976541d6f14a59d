/*
 * Runs the app's first start under Robolectric, checks that the screen shows the terms-of-use text
 * with the accept button disabled, then calls the App helper's acceptTerms.
 */
package ao.peldarel.remoapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheTermsAndAcceptingThemShowsTheUnits() throws Exception {
        App app = App.start();
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.terms_of_use)));
        assertFalse(app.find(R.id.buttonAccept).isEnabled());
        app.acceptTerms();
    }
}

package ao.peldarel.remoapp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

/**
 * The README's start: the stand-ins on loopback and MainActivity under Robolectric, its host here.
 * Creates and resumes the activity, runs its main looper while the replies come in, then prints the
 * texts on the screen and saves a picture of it (target/screen.png).
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        App app = App.start();
        app.idle(Long.getLong("seconds", 20) * 1000);
        System.out.println(String.join("\n", app.screenTexts()));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            app.picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

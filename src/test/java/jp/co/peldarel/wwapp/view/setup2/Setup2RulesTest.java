package jp.co.peldarel.wwapp.view.setup2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.peldarel.wwapp.view.common.GifImageView;

/** The rules under the wizard's screens that no screen shows on its own. */
@RunWith(RobolectricTestRunner.class)
public class Setup2RulesTest {
    /**
     * A 1x8 GIF whose one image is interlaced (rows stored 0, 4, 2, 6, 1, 3, 5, 7) and brings its own
     * colour table (red, green, blue, white; no global table): row r is colour r % 4.
     */
    static final String INTERLACED_LOCAL_TABLE = "474946383961010008000000002c0000000001000800c1"
            + "ff000000ff000000ffffffff02040424315a003b";

    @Test
    public void gifFramesTakeTheLocalColourTableAndTheInterlacedRowOrder() {
        byte[] gif = new byte[INTERLACED_LOCAL_TABLE.length() / 2];
        for (int i = 0; i < gif.length; i++) {
            gif[i] = (byte) Integer.parseInt(INTERLACED_LOCAL_TABLE.substring(2 * i, 2 * i + 2), 16);
        }
        GifImageView.GifDecoder decoder = new GifImageView.GifDecoder();
        assertEquals(0, decoder.read(new ByteArrayInputStream(gif)));
        Bitmap frame = decoder.getFrame(0);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int row = 0; row < 8; row++) {
            assertEquals("row " + row, colours[row % 4], frame.getPixel(0, row));
        }
    }
}

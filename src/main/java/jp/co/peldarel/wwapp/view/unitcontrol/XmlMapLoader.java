package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a name-to-value map from an xml resource of the form
 * {@code <map><entry key="K" value="V" />...</map>}.
 */
public final class XmlMapLoader {

    /**
     * Resource id 0 (a name getIdentifier did not find) or an unreadable resource gives an empty
     * map, so callers can look keys up without a null check.
     */
    public static HashMap<String, String> loadMap(Context context, int resId) {
        HashMap<String, String> map = new HashMap<>();
        if (resId == 0) {
            return map;
        }
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    map.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            // Keeps the entries read so far
        } finally {
            parser.close();
        }
        return map;
    }
}

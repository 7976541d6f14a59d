/*
 * Picks an int icon id for a unit from two parallel tables, iconIds and altIconIds, where each
 * position in one table pairs with the same position in the other. A 1-based index selects the
 * entry, and index 0 or an index past the table falls back to a fixed entry. Qa subtype Aircon
 * nodes fall back to entry 17, while every other case falls back to entry 0. Device type and
 * subtype come from the node's config and from the "device_type" and "subtype" extras of its first
 * endpoint.
 */
package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Language;

/**
 * アイコン選択用クラス
 */
public final class IconSelector {
    /**
     * Kept in step with altIconIds: both hold 21 entries, so an index valid for one is valid for
     * the other.
     */
    public int[] iconIds = new int[] {
            2131165563, 2131165565, 2131165567, 2131165569, 2131165571, 2131165579, 2131165581, 2131165583,
            2131165585, 2131165587, 2131165589, 2131165609, 2131165611, 2131165613, 2131165615, 2131165617,
            2131165619, 2131165623, 2131165625, 2131165627, 2131165629,
    };
    private int[] altIconIds = new int[] {
            2131165564, 2131165566, 2131165568, 2131165570, 2131165572, 2131165580, 2131165582, 2131165584,
            2131165586, 2131165588, 2131165590, 2131165610, 2131165612, 2131165614, 2131165616, 2131165618,
            2131165620, 2131165624, 2131165626, 2131165628, 2131165630,
    };

    /**
     * Maps a 1-based index to an entry: 0 and 1 both give entry 0, 21 gives entry 20, and anything
     * above 21 falls back to entry 0.
     */
    private int iconAt(int index) {
        if (index > iconIds.length) {
            return iconIds[0];
        }

        if (index == 0) {
            return iconIds[index];
        } else {
            return iconIds[index - 1];
        }
    }

    /**
     * Same mapping as iconAt, applied to altIconIds.
     */
    private int altIconAt(int index) {
        if (index > altIconIds.length) {
            return altIconIds[0];
        }

        if (index == 0) {
            return altIconIds[index];
        } else {
            return altIconIds[index - 1];
        }
    }

    /**
     * Any exception while reading the first endpoint's "device_type" extra, such as a value that
     * is not a String, yields DeviceType.Others.
     */
    private static DeviceType parseDeviceType(final DeviceNode item) {
        try {
            final String deviceTypeValue = (String) item.endpoints.get(0).getExtras().get("device_type");

            return DeviceType.fromString(deviceTypeValue);
        } catch (Exception e) {
            return DeviceType.Others;
        }
    }

    /**
     * Any exception while reading the "subtype" extra yields Language.None, so a node without
     * extras takes the default branch below.
     */
    private static Language parseSubtype(final DeviceNode item) {
        try {
            final String subtypeValue = (String) item.endpoints.get(0).getExtras().get("subtype");

            return Language.fromString(subtypeValue);
        } catch (Exception e) {
            return Language.None;
        }
    }

    /**
     * Unlike defaultIconFor, this method takes the device type from config.address.category rather
     * than from the endpoint extras.
     */
    public final int iconFor(final int index, final DeviceNode item) {
        if (item == null) {
            return iconIds[0];
        }

        final DeviceType deviceType = item.config.address.category;
        final Language subtype = parseSubtype(item);

        if ((deviceType == null) || (subtype == null)) {
            return iconIds[0];
        }

        switch (deviceType) {
            case Aircon:
                switch (subtype) {
                    case Qa:
                        // For the Qa subtype, index 0 or an index past the table gives entry 17
                        // instead of entry 0; e.g. index 5 gives entry 4, and index 30 gives entry
                        // 17.
                        if ((index != 0) && (index <= iconIds.length)) {
                            return iconIds[index - 1];
                        } else {
                            return iconIds[17];
                        }
                    default:
                        return iconAt(index);
                }
            default:
                return iconIds[0];
        }
    }

    /**
     * Takes no index: Qa Aircon nodes get entry 17 and all others get entry 0.
     */
    public final int defaultIconFor(final DeviceNode item) {
        if (item == null) {
            return iconIds[0];
        }

        final DeviceType deviceType = parseDeviceType(item);
        final Language subtype = parseSubtype(item);

        if ((deviceType == null) || (subtype == null)) {
            return iconIds[0];
        }

        switch (deviceType) {
            case Aircon:
                switch (subtype) {
                    case Qa:
                        return iconIds[17];
                    default:
                        return iconIds[0];
                }
            default:
                return iconIds[0];
        }
    }

    /**
     * Mirrors iconFor over altIconIds. The range check uses iconIds.length, which equals
     * altIconIds.length.
     */
    public final int altIconFor(final int index, final DeviceNode item) {
        if (item == null) {
            return altIconIds[0];
        }

        final DeviceType deviceType = item.config.address.category;
        final Language subtype = parseSubtype(item);

        if ((deviceType == null) || (subtype == null)) {
            return altIconIds[0];
        }

        switch (deviceType) {
            case Aircon:
                switch (subtype) {
                    case Qa:
                        if ((index != 0) && (index <= iconIds.length)) {
                            return altIconIds[index - 1];
                        } else {
                            return altIconIds[17];
                        }
                    default:
                        return altIconAt(index);
                }
            default:
                return altIconIds[0];
        }
    }
}

/*
 * Message of fixed type that mirrors the "csum" value as an int, re-read whenever values are
 * replaced or merged in.
 */
package jp.co.peldarel.dknetlib.info.impl;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.Result;

public final class FixedMessage extends Message2 {
    /**
     * -1 means no checksum has been parsed.
     */
    public int checksum = -1;
    public boolean active = false;

    public FixedMessage() {
        this.type = MessageType.DKNetFixed;
    }

    @Override
    public final void setValues(HashMap<String, String> values) {
        super.setValues(values);
        // If "csum" is not a number, the previous checksum is kept, so hasChecksum can be true
        // while checksum still reads -1. For example, "12" sets 12 and "x" leaves it unchanged.
        if (this.values.containsKey("csum")) {
            try {
                this.checksum = Integer.parseInt(this.values.get("csum"));
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public final void copyFrom(Result source) {
        super.copyFrom(source);
        if (this.values.containsKey("csum")) {
            try {
                this.checksum = Integer.parseInt(this.values.get("csum"));
            } catch (NumberFormatException e) {
            }
        }
    }

    public final boolean hasChecksum() {
        return this.values.containsKey("csum");
    }

    /**
     * Clears both the map entry and the field, so hasChecksum and checksum agree again afterwards.
     */
    public final void clearChecksum() {
        if (this.values.containsKey("csum")) {
            this.values.remove("csum");
        }
        this.checksum = -1;
    }
}

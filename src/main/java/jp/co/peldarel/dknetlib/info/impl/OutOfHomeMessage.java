/*
 * Message of out-of-home type carrying four string fields alongside the inherited map.
 */
package jp.co.peldarel.dknetlib.info.impl;

public final class OutOfHomeMessage extends Message2 {
    public String firstValue = "";
    public String secondValue = "";
    public String thirdValue = "";
    public String fourthValue = "";

    public OutOfHomeMessage() {
        this.type = MessageType.DKNetOutOfHomeInfo;
    }

    /**
     * Resets only the four strings; the type and the value map are left as they are.
     */
    public final void clear() {
        this.firstValue = "";
        this.secondValue = "";
        this.thirdValue = "";
        this.fourthValue = "";
    }
}

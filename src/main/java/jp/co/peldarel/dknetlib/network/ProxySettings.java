package jp.co.peldarel.dknetlib.network;

/*
 * ProxySettings  --  a model of a proxy / address-port combination
 */
public final class ProxySettings {
    private boolean enabled = false;
    String host = "";
    private int port = 0;
    /**
     * Only "1" enables; null throws.
     */
    public final void setEnabled(String v) {
        enabled = (v.equals("1"));
    }
    /**
     * Non-numeric text throws NumberFormatException; applyProxy passes "0" for empty input.
     */
    public final void setPort(String v) {
        port = Integer.parseInt(v);
    }

}

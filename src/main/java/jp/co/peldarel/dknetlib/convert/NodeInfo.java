package jp.co.peldarel.dknetlib.convert;

import jp.co.peldarel.dknetlib.info.IndexedItem;

/**
 * getIndex reads channel, while setIndex writes and getCode reads signalLevel. So a value passed to
 * setIndex comes back from getCode, not getIndex.
 */
public final class NodeInfo implements IndexedItem {
    String label;
    public String address;
    private String identifier;
    private int kind;
    private String secret;
    private int channel;
    private int signalLevel;

    public NodeInfo(String identifier, int kind, String address, int channel, String label, String secret, int signalLevel) {
        this.identifier = identifier;
        this.kind = kind;
        this.address = address;
        this.channel = channel;
        this.label = label;
        this.secret = secret;
        this.signalLevel = signalLevel;
    }

    @Override
    public final int getIndex() {
        return channel;
    }

    @Override
    public final void setIndex(int id) {
        signalLevel = id;
    }

    @Override
    public final String getName() {
        return label;
    }

    @Override
    public final int getCode() {
        return signalLevel;
    }
}

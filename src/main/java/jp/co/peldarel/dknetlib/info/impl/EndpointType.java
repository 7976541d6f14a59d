/*
 * Endpoint kinds, each printed in lower case except Unknown.
 */
package jp.co.peldarel.dknetlib.info.impl;

public enum EndpointType {
    Unknown,
    Adapter,
    Device,
    Server;

    @Override
    public final String toString() {
        switch (this) {
            case Adapter:
                return "adapter";
            case Device:
                return "device";
            case Server:
                return "server";
            default:
                return "Unknown";
        }
    }
}

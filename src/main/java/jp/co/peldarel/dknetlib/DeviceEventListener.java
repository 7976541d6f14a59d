/*
 * Combines batch events with per-device reports; AbstractResultHandler implements it.
 */
package jp.co.peldarel.dknetlib;

interface DeviceEventListener extends EventListener, DeviceCallback {
}

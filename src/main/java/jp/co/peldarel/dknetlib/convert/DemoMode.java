/*
 * Holds the demo switch and a placeholder demo slot. Turning demo off rebuilds that slot with its
 * fixed name and host and enabled set to false, while turning it on keeps the current slot.
 */
package jp.co.peldarel.dknetlib.convert;

public final class DemoMode {
    public DeviceSlot demoAccount = new DeviceSlot();
    public boolean enabled = false;

    public DemoMode() {
        resetToDemo();
    }

    private void resetToDemo() {
        demoAccount = new DeviceSlot();
        demoAccount.name = "DEMO";
        demoAccount.host = "12345678";
        demoAccount.enabled = false;
    }

    public final void setDemoEnabled(boolean status) {
        enabled = status;
        if (!status) {
            resetToDemo();
        }
    }
}

/*
 * Runs on the UI handler to show one message dialog listing the display name of every unit in the
 * fragment's pendingUnits, one name per line, each followed by a newline.
 */
package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class PendingUnitsNotifier implements Runnable {
    final UnitListFragment fragment;

    PendingUnitsNotifier(UnitListFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        String temp = "";
        for (ClimatePanel panel : fragment.pendingUnits) {
            temp = temp + panel.displayName + "\n";
        }
        String message = temp;
        DialogManager.getInstance().showMessageDialog(0, message);
    }
}

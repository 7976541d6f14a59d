/*
 * Shows the logout dialog, with argument 2, when posted after a trust error status.
 */
package jp.co.peldarel.wwapp.view.demand;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class TrustErrorRunnable implements Runnable {

    final DemandSender sender;

    TrustErrorRunnable(DemandSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        DialogManager.getInstance().showLogoutDialog(2);
    }
}

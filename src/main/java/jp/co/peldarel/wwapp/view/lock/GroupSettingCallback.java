/*
 * Handles the response to one DKGroupSetting request for one unit; GroupEditFragment creates one
 * for each request it sends. All results are handled in onFailure. It first counts the response on
 * the fragment so the polling thread can finish. On OK it applies the new group state to the unit,
 * for AUTH_NG, TRUST_NG, EXPIRE or ACCOUNT_NG it posts a session dialog, and for any other status
 * it adds the unit's display name to the fragment's failedUnits.
 */
package jp.co.peldarel.wwapp.view.lock;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

final class GroupSettingCallback implements ResponseCallback {
    final DeviceNode unit;
    /**
     * "1" when the request puts the unit into a group, "0" when it takes the unit out.
     */
    final String flag;
    /**
     * Name stored on the unit when the response is OK.
     */
    final String groupName;
    final GroupEditFragment fragment;

    GroupSettingCallback(GroupEditFragment fragment, String flag, DeviceNode unit, String groupName) {
        this.fragment = fragment;
        this.flag = flag;
        this.unit = unit;
        this.groupName = groupName;
    }

    @Override
    public void onSuccess(RequestInfo request, ResponseEnvelope response) {
    }

    @Override
    public void onFailure(RequestInfo request, ResponseEnvelope response) {
        ResultCode status = response.getStatus();
        // Counted before the status is checked, so every response, whatever its result, moves the
        // fragment's wait loop forward.
        fragment.incrementCompleted();
        if (status == ResultCode.OK) {
            boolean grouped = flag.equals("1");
            // Updates the unit, then points every home panel whose unitInfo name matches at this
            // unit object.
            unit.applyOnline(grouped, groupName);
            for (ClimatePanel panel : MainActivity.getHomeFragment().units) {
                if (panel.unitInfo.name.equals(unit.name)) {
                    panel.unitInfo = unit;
                }
            }
        } else if (status == ResultCode.AUTH_NG) {
            MainActivity.uiHandler.post(new Runnable() {
                    public void run() {
                        // StateChecker.isFlagged on the request decides between the restart dialog
                        // and the back-stack dialog.
                        if (StateChecker.isFlagged(request)) {
                            DialogManager dialogManager = DialogManager.getInstance();
                            dialogManager.showRestartDialog(2);
                        } else {
                            DialogManager dialogManager = DialogManager.getInstance();
                            dialogManager.showBackStackDialog();
                        }
                    }
            });

        } else if (status == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new Runnable() {
                public void run() {
                    DialogManager dialogManager = DialogManager.getInstance();
                    dialogManager.showLogoutDialog(2);
                }
            });
        }
        else if(status == ResultCode.EXPIRE ||
                status == ResultCode.ACCOUNT_NG) {
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager dialogManager = DialogManager.getInstance();
                    dialogManager.showDeferredDialog();
                }
            });
        } else {
            // Only statuses not handled above are listed as failures; the session statuses show
            // their own dialog instead.
            String unitName = ControlUtils.getDisplayName(unit);
            fragment.failedUnits.add(unitName);
        }
    }
}

/*
 * Derives the screen state of one unit from its DKNetStatus message, control info, error code and
 * lock credentials. resolve gives a coarse answer: COMMON_DEFAULT, UNIT_UNAUTHENTICATED,
 * UNIT_LOCKED or FW_UPDATE. resolveWithDemand walks a fixed priority order down through the error,
 * holiday, standby, demand and normal states. Whenever either method returns UNIT_LOCKED, it also
 * marks the node locked and clears the status text.
 */
package jp.co.peldarel.wwapp.view.climate;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;

public enum UnitState {
    // 画面状態を表す
    NETWORK_ERROR,
    UNIT_UNAUTHENTICATED,
    UNIT_LOCKED,
    FW_UPDATE,
    UNIT_ERROR,
    COM_ERROR,
    HOLIDAY,
    MODE_BATTING,
    DEMAND,
    NORMAL,
    COMMON_DEFAULT;

    /**
     * A missing or non-StatusMessage status gives COMMON_DEFAULT. A finished but unsuccessful
     * status gives UNIT_UNAUTHENTICATED before any lock check.
     */
    public static UnitState resolve(final DeviceNode node) {
        final Result statusMessage = DeviceSession.getListenerRegistry().findListener(node, MessageType.DKNetStatus);
        UnitState state;
        StatusMessage msg;
        ResultCode result;

        if ((statusMessage == null) || !(statusMessage instanceof StatusMessage)) {
            state = COMMON_DEFAULT;
        } else {
            msg = (StatusMessage) statusMessage;
            result = msg.resultCode;

            if (msg.isFinished() && !msg.isSuccess()) {
                state = UNIT_UNAUTHENTICATED;
            } else {
                // A node lacks a local password when its "lpw" credential is absent or empty. That
                // alone locks it while config.receiving is set, and an LPW_NG result locks it
                // regardless.
                final boolean isLockState = !node.getCredentialMap().containsKey("lpw")
                        || node.getCredentialMap().get("lpw").equals("");
                final boolean isLocked = ((result == ResultCode.LPW_NG) || (node.config.receiving && isLockState));

                if (isLocked) {
                    // Locking the node and blanking the text are side effects of resolving, so
                    // calling this method changes the node's state.
                    node.applyLockState(true, "");
                    msg.text = "";
                    state = UNIT_LOCKED;
                } else {
                    // Firmware update is reported only outside demo mode.
                    final boolean isRetryTargetWithDemand = !MainActivity.getNetController().loginOverride.enabled
                                                            && MainActivity.getNetController().requiresUpgrade(node);

                    if (isRetryTargetWithDemand) {
                        return FW_UPDATE;
                    } else {
                        return COMMON_DEFAULT;
                    }
                }
            }
        }

        return state;
    }

    /**
     * Any NullPointerException, such as a missing status or control-info listener, becomes
     * NETWORK_ERROR. Checks run in order: unauthenticated, locked, firmware update unless
     * suppressFwUpdate is set, error code, holiday, standby, demand, normal.
     */
    public static UnitState resolveWithDemand(final DeviceNode node, boolean suppressFwUpdate) {
        try {
            StatusMessage msg = (StatusMessage) DeviceSession.getListenerRegistry()
                                        .findListener(node, MessageType.DKNetStatus);
            boolean isStandby;
            String demandFlag;
            ResultCode result;

            new StringBuilder().append("isNeed: ").append(msg.isFinished());
            new StringBuilder().append("isAuth: ").append(msg.isSuccess());

            // Demand defaults to off when the control info has no "en_demand" key.
            demandFlag = "0";

            if (DeviceSession.getListenerRegistry().findListener(node, MessageType.DKControlInfo)
                    .getValues().containsKey("en_demand")) {
                demandFlag = (String) DeviceSession.getListenerRegistry()
                                        .findListener(node, MessageType.DKControlInfo)
                                        .getValues().get("en_demand");
            }

            int errorCode = node.endpoints.get(0).node.getCode();

            isStandby = false;

            // Codes of 10000 and up carry a standby flag. E.g. 10255 becomes 255 with isStandby
            // true, and because error codes outrank standby it still returns COM_ERROR. 10000
            // becomes 0 and can reach MODE_BATTING.
            if (errorCode >= 10000) {
                errorCode = errorCode % 10000;
                isStandby = true;
            }

            result = msg.resultCode;

            // These codes mean the unit answered. Any other result code, EXPIRE included, yields
            // NETWORK_ERROR.
            boolean isSuccess = (
                    result == ResultCode.OK
                    || result == ResultCode.LPW_NG
                    || result == ResultCode.ACCOUNT_NG
                    || result == ResultCode.INTERNAL_NG
                    || result == ResultCode.AUTH_NG);

            if (isSuccess) {
                if (msg.isFinished() && !msg.isSuccess()) {
                    return UNIT_UNAUTHENTICATED;

                } else if ((result == ResultCode.LPW_NG)
                        || (node.config.receiving
                            && !(node.getCredentialMap().containsKey("lpw")
                                 && !node.getCredentialMap().get("lpw").equals("")))) {
                     // The lock rule matches resolve. The status is fetched again, and if clearing
                     // its text fails, UNIT_LOCKED is still returned.
                     node.applyLockState(true, "");
                     try {
                         msg =
                            (StatusMessage) DeviceSession.getListenerRegistry()
                                    .findListener(node, MessageType.DKNetStatus);
                         msg.text = "";
                     } catch (NullPointerException e) {
                     }

                    return UNIT_LOCKED;
               } else {
                     final boolean isRetryTargetWithDemand = !MainActivity.getNetController().loginOverride.enabled
                                                             && MainActivity.getNetController().requiresUpgrade(node);

                    if (isRetryTargetWithDemand && !suppressFwUpdate) {
                        return FW_UPDATE;
                    } else if (errorCode > 0 && errorCode <= 255) {
                        // 異常あれば、それ以外を無視
                        if (errorCode == 255) {
                            // Only codes 1 to 255 count as errors, with 255 reported as COM_ERROR.
                            // Codes outside that range after the modulo fall through to the
                            // holiday, standby and demand checks.
                            return COM_ERROR;
                        } else {
                            return UNIT_ERROR;
                        }
                    } else if (node.config.secured) {
                        // 異常無し
                        // 休日特別設定中
                        return HOLIDAY;
                    } else if (isStandby) {
                        // モード設定
                        return MODE_BATTING;
                    } else if (demandFlag.equals("1")) {
                        // デマンド制御中
                        return DEMAND;
                    } else {
                        return NORMAL;
                    }
                }
            } else {
                return NETWORK_ERROR;
            }
        } catch (NullPointerException e) {
            // 情報が取れない場合
            return NETWORK_ERROR;
        }
    }
}

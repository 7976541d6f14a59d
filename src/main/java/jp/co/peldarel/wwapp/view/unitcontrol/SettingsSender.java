package jp.co.peldarel.wwapp.view.unitcontrol;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

/**
 * Sends a special mode change (powerful, econo, streamer) of the unit on the control screen to
 * /aircon/set_special_mode. The reply is handled like that of a control change.
 */
final class SettingsSender {
    /**
     * The updater of the control screen last created; UnitDetailFragment sets it.
     */
    static ControlStatusUpdater updater;

    static void send(HashMap<String, String> params) {
        final Message2 message = new Message2();
        message.setType(MessageType.DKControlInfo);
        message.setParams(params);
        final Envelope envelope = new ModeHolder();
        envelope.result = message;
        envelope.id = RequestMode.RESET;
        envelope.callback = new StatusFailureCallback(updater);
        // Polling stops until the reply, which starts it again.
        updater.timer.resetTimers();
        MainActivity.uiHandler.post(new ShowProgressBarRunnable(updater));
        DeviceSession.getTransport().handleRequestRetry(updater.unit, envelope);
    }
}

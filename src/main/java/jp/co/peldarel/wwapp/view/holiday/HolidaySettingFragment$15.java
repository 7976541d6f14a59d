package jp.co.peldarel.wwapp.view.holiday;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Callback for a control info request. TRUST_NG posts the logout dialog, and EXPIRE or ACCOUNT_NG
 * show the deferred dialog. Every other status, error or not, continues the chain.
 */
final class HolidaySettingFragment$15 implements ResponseCallback
{
    final HolidaySettingFragment fragment;
    final DeviceNode node;

    HolidaySettingFragment$15(HolidaySettingFragment holidaysettingfragment, DeviceNode devicenode)
    {
        fragment = holidaysettingfragment;
        node = devicenode;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response)
    {
        ResultCode result = response.getStatus();
        if (result == ResultCode.TRUST_NG)
        {
            MainActivity.uiHandler.post(new HolidaySettingFragment$9(fragment));
            return;
        }
        if (result != ResultCode.EXPIRE && response.getStatus() != ResultCode.ACCOUNT_NG)
        {
            // The checks run in the order control, model, sensor. A still-missing info causes the
            // same request to be sent again.
            if (DeviceSession.getListenerRegistry().getInfo(node, MessageType.DKControlInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.code = RequestMode.CONTROL_INFO;
                envelope.body = new HolidaySettingFragment$15(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().sendGet(node, envelope);
                return;
            }

            if (DeviceSession.getListenerRegistry().getInfo(node, MessageType.DKModelInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.code = RequestMode.MODEL_INFO;
                envelope.body = new HolidaySettingFragment$16(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().sendGet(node, envelope);
                return;
            }

            if (DeviceSession.getListenerRegistry().getInfo(node, MessageType.DKSensorInfo) == null)
            {
                Envelope envelope = new ModeHolder();
                envelope.code = RequestMode.SENSOR_INFO;
                envelope.body = new HolidaySettingFragment$14(fragment, node);
                if (fragment.activity != null)
                    DeviceSession.getTransport().sendGet(node, envelope);
                return;
            }

            // All infos are present, so the row is built from the basic info.
            UnitListItem unitListItem = new UnitListItem(fragment.inflater, fragment.activity, DeviceSession.getListenerRegistry().getInfo(node, MessageType.DKBasicInfo).getContent(), node);

            DeviceType type = unitListItem.device.config.model.type;
            boolean skipHolidayCheck;
            if (type == DeviceType.Aircon)
            {
                switch (UnitState.resolveWithDemand(unitListItem.device, unitListItem.device.config.status))
                {
                    case NETWORK_ERROR:
                    case UNIT_LOCKED:
                    case FW_UPDATE:
                    case UNIT_ERROR:
                    case COM_ERROR:
                        skipHolidayCheck = true;
                        break;
                    default:
                        skipHolidayCheck = false;
                }
            }
            else
                skipHolidayCheck = true;

            // Only usable air conditioners that report "en_hol" get a holiday query. All others
            // are counted here without a row.
            if (!skipHolidayCheck)
            {
                DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().getState(node.endpoints.get(0));
                if(cap.params.containsKey("en_hol"))
                {
                    Envelope request2 = new ModeHolder();
                    request2.code = RequestMode.HOLIDAY_SETTING;
                    request2.body = new HolidaySettingFragment$2(fragment, unitListItem);
                    if (fragment.activity != null)
                        DeviceSession.getTransport().sendGet(unitListItem.device, request2);
                }
                else
                {
                    node.endpoints.get(0);
                    fragment.responseCount++;
                    // The last device counted ends the load.
                    if (fragment.devices.size() == fragment.responseCount)
                        fragment.refreshUnitMap();
                }
            }
            else
            {
                node.endpoints.get(0);
                fragment.responseCount++;
                if (fragment.devices.size() == fragment.responseCount)
                    fragment.refreshUnitMap();
            }
        }
        else
            DialogManager.getInstance().showDeferredDialog();
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response)
    {
    }
}

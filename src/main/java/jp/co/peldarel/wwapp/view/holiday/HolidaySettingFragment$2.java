package jp.co.peldarel.wwapp.view.holiday;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Callback for one unit's holiday flag query. On OK it marks the row and hands it to addUnitItem,
 * which counts the device.
 */
final class HolidaySettingFragment$2 implements ResponseCallback
{
    final HolidaySettingFragment fragment;
    final UnitListItem item;

    HolidaySettingFragment$2(HolidaySettingFragment holidaysettingfragment, UnitListItem unitlistitem)
    {
        fragment = holidaysettingfragment;
        item = unitlistitem;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response)
    {
        ResultCode result = response.getStatus();
        if (result == ResultCode.OK)
        {
            // Only the exact string "1" means on. A missing key or any other value shows the unit
            // as off.
            if (response.getResult().getValues().get("en_hol") != null && response.getResult().getValues().get("en_hol").equals("1"))
            {
                item.selected = true;
                item.setCheckboxVisible(true);
                // One unit reporting on is enough for the switch to show on after the load.
                fragment.holidayOn = true;
            }
            else
            {
                item.selected = false;
                item.setCheckboxVisible(false);
            }
            // Non-OK statuses never reach this call, so such a unit gets no row and is not
            // counted.
            fragment.addUnitItem(item);
        }
        else if (result == ResultCode.TRUST_NG)
            MainActivity.uiHandler.post(new HolidaySettingFragment$9(fragment));
        else if (result == ResultCode.EXPIRE || response.getStatus() == ResultCode.ACCOUNT_NG)
            DialogManager.getInstance().showDeferredDialog();
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {}
}

package jp.co.peldarel.wwapp.view.holiday;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Posted to the UI thread whenever a request returns TRUST_NG, and it shows the logout dialog.
 */
final class HolidaySettingFragment$9 implements Runnable
{
    final HolidaySettingFragment fragment;

    HolidaySettingFragment$9(HolidaySettingFragment holidaysettingfragment)
    {
        fragment = holidaysettingfragment;
    }

    @Override
    public final void run()
    {
        DialogManager.getInstance().showLogoutDialog(2);
    }
}

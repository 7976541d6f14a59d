/*
 * Runnable that ConnectCallback posts 30 s after an OK status: it dismisses the progress dialog,
 * then shows ConnectFragment, built from the unit's display name, false and its module type,
 * through the activity's showFragmentWithBack.
 */
package jp.co.peldarel.wwapp.view.setup2;

import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

final class ConnectSucceededTask
    implements Runnable
{

    final ConnectCallback callback;

    ConnectSucceededTask(ConnectCallback connectcallback)
    {
        callback = connectcallback;
    }

    @Override
    public final void run()
    {
        callback.fragment.showProgress(false);
        ConnectFragment fragment = ConnectFragment.newInstance(ControlUtils.getDisplayName(callback.fragment.unit), false, callback.fragment.unit.config.moduleType);
        callback.fragment.activity.showFragmentWithBack(fragment, true);
    }
}

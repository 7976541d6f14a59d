/*
 * Runnable that ConnectCallback posts on a non-OK status; it only dismisses the fragment's
 * progress dialog.
 */
package jp.co.peldarel.wwapp.view.setup2;

final class ConnectFailedTask
    implements Runnable
{

    final ConnectCallback callback;

    ConnectFailedTask(ConnectCallback connectcallback)
    {
        callback = connectcallback;
    }

    @Override
    public final void run()
    {
        callback.fragment.showProgress(false);
    }
}

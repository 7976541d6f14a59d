/*
 * Builds the app's modal information dialogs. Each has a single OK button and
 * setCancelable(false), so OK is the only way to dismiss it. On OK, a handler may first change the
 * fragment back stack or drop the network connection, then passes control to the shared callback
 * through runCallback. Four flags block repeat calls for their own dialog while it is pending, and
 * each is cleared only in that dialog's OK handler. Most show methods return without showing when
 * the activity is finishing, and then neither the OK actions nor the callback run.
 */
package jp.co.peldarel.wwapp.view.common;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

/**
 * Singleton bound to the activity passed to the latest getOrCreate call (each MainActivity binds it in
 * onCreate). Every dialog is built on that activity, and back stack changes go through its fragment
 * manager.
 */
public final class DialogManager {
    private static DialogManager instance;
    private MainActivity activity;
    /**
     * Taken from the bound activity at construction, so every back stack change made here affects
     * that activity's fragments.
     */
    FragmentManager fragmentManager;
    /**
     * One shared callback for all dialogs. Each OK handler that reaches it clears it and then
     * runs it once, so a callback set before one dialog fires for whichever dialog is acknowledged
     * first.
     */
    public DialogCallback callback = null;
    /**
     * Set while a showLogoutDialog dialog is pending. Further showLogoutDialog calls return at
     * once until its OK handler clears the flag.
     */
    private boolean confirmPending = false;
    /**
     * The same kind of guard, for showBackStackDialog.
     */
    private boolean backPending = false;
    /**
     * The same kind of guard, for showDeferredDialog. It is set before the posted Runnable has
     * built anything.
     */
    private boolean deferredPending = false;
    /**
     * Guard for showMessageDialog. It is a boxed Boolean, unboxed in the if test. Like the other
     * flags, it belongs to the instance, so a new instance from getOrCreate starts with it false.
     */
    Boolean dialogShowing = false;

    private DialogManager(MainActivity mainActivity) {
        activity = mainActivity;
        fragmentManager = mainActivity.getFragmentManager();
    }

    /**
     * Returns null until getOrCreate has been called once; it never creates or rebinds an
     * instance.
     */
    public static synchronized DialogManager getInstance() {
        return instance;
    }

    /**
     * A call with another MainActivity (a relaunched one) binds a new instance to it.
     */
    public static synchronized DialogManager getOrCreate(MainActivity mainActivity) {
        // Compared by reference. The old instance, with its flags and any callback still set on
        // it, is replaced and not carried over.
        if (instance == null || instance.activity != mainActivity) {
            instance = new DialogManager(mainActivity);
        }
        return instance;
    }

    /**
     * navActionType 1 removes the fragment in latest_unit_list and pops one back stack entry. Type 2
     * pops back to the first entry inclusive (flag 1 is POP_BACK_STACK_INCLUSIVE), which empties
     * the stack. Any other value only runs the callback.
     */
    public final void showNavigationDialog(final int navActionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (navActionType) {
                    case 1:
                        // Guarded so that nothing is removed or popped when the back stack is
                        // empty. This also keeps getBackStackEntryAt(0) in case 2 from being
                        // called on an empty stack.
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // The removal commit and the pop are both queued and carried out later
                            // on the main thread. The runCallback below therefore runs before
                            // either has taken effect.
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_goto_login_failed);
        builder.setCancelable(false);
        // When the activity is finishing, nothing is shown. The OK handler never runs, so the
        // callback stays set and is not called.
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * navActionType has the same meaning as in showNavigationDialog: 1 removes the unit list and
     * pops once, 2 pops to the first entry, and any other value only runs the callback.
     */
    public final void showMessageDialog(final int navActionType, String message) {
        // While an earlier message dialog is open, this call returns, and its message is never
        // shown.
        if (dialogShowing)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Set before show, so a second call made while this dialog is up is rejected by the check
        // above.
        dialogShowing = true;
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (navActionType) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
                // Cleared only after the callback, so a showMessageDialog call made from inside
                // the callback is still rejected.
                dialogShowing = false;
            }
        });
        builder.setTitle(R.string.common_info);
        // The text is the common_net_error string, a blank line, then message. For a message of
        // "code 5", the dialog's last line reads code 5.
        builder.setMessage(activity.getResources().getString(R.string.common_net_error) + "\n\n" + message);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * The OK handler switches on the constant 0, which matches neither case, so OK only runs the
     * callback. The message is setup_3_add_location.
     */
    public final void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (0) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.setup_3_add_location);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * OK handling is the same as in showNavigationDialog, keyed by navActionType, with the
     * common_not_ready_for_setup message.
     */
    public final void showRetryDialog(final int navActionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (navActionType) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_not_ready_for_setup);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * Like showNoticeDialog, the switch on 0 skips all navigation, so OK only runs the callback.
     * The message is setup_2_select_device_id.
     */
    public final void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (0) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.setup_2_select_device_id);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * OK handling is the same as in showNavigationDialog, keyed by navActionType, with the
     * setup_2_no_device message.
     */
    public final void showStepDialog(final int navActionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (navActionType) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.setup_2_no_device);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * On OK this always pops the whole back stack, as navActionType 2 does in the other dialogs,
     * then runs the callback.
     */
    public final void showBackStackDialog() {
        // Only one such dialog is open at a time; calls made while it is open are ignored.
        if (backPending)
            return;
        backPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                }
                // Cleared before the callback runs, so the callback itself can open this dialog
                // again.
                backPending = false;
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_goto_login_stopped);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * OK handling is the same as in showNavigationDialog, keyed by navActionType, with the
     * common_select_method message.
     */
    public final void showChoiceDialog(final int navActionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (navActionType) {
                    case 1:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.latest_unit_list));
                            fragmentTransaction.commit();
                            fragmentManager.popBackStack();
                        }
                        break;
                    case 2:
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), 1);
                        }
                        break;
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_select_method);
        builder.setCancelable(false);
        if (!activity.isFinishing()) builder.show();
    }

    /**
     * The null listener makes OK only dismiss the dialog. There is no navigation, and the shared
     * callback is neither run nor cleared.
     */
    public final void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setMessage(R.string.common_net_no_response);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * navActionType 2 drops the stored connection and resets the activity before the callback; any
     * other value only runs the callback.
     */
    public final void showLogoutDialog(final int navActionType) {
        // Ignored while an earlier logout dialog is pending.
        if (confirmPending) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        confirmPending = true;
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                if (navActionType == 2) {
                    // The connection is cleared first, then disconnectAndReset runs. The callback
                    // below is called only after both have returned.
                    activity.getNetController().getLoginInfo().clearConnection();
                    activity.disconnectAndReset();
                }
                runCallback();
                // Cleared after the callback, so a showLogoutDialog call from inside the callback
                // is ignored.
                confirmPending = false;
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_goto_login_request);
        builder.setCancelable(false);
        builder.show();
    }

    /** Clears the shared callback, then runs it once, so the callback may set a new one. */
    private void runCallback() {
        if (callback != null) {
            DialogCallback pendingCallback = callback;
            callback = null;
            pendingCallback.onDialogAction();
        }
    }

    /**
     * The dialog is built and shown later, inside a Runnable posted to MainActivity.uiHandler, not
     * during this call.
     */
    public final void showDeferredDialog() {
        if (deferredPending) return;
        // The flag is set before posting, so calls made before the runnable runs are filtered by
        // the check above.
        deferredPending = true;
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // There is no type argument here, so OK always clears the connection and
                        // resets before running the callback.
                        activity.getNetController().getLoginInfo().clearConnection();
                        activity.disconnectAndReset();
                        runCallback();
                        // Cleared after the callback, so a showDeferredDialog call from inside the
                        // callback is still filtered out.
                        deferredPending = false;
                    }
                });
                builder.setTitle(activity.getResources().getString(R.string.common_info));
                builder.setMessage(R.string.common_goto_login_timeout);
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * i works as navActionType does in showLogoutDialog: 2 clears the connection and resets before
     * the callback, and any other value only runs it. This dialog has no repeat guard.
     */
    public final void showRestartDialog(final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                if (i == 2) {
                    activity.getNetController().getLoginInfo().clearConnection();
                    activity.disconnectAndReset();
                }
                runCallback();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.common_info));
        builder.setMessage(R.string.common_restart);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Invoked at most once per assignment, because every handler that runs it clears the field
     * first.
     */
    public interface DialogCallback {
        /**
         * Runs inside the OK click handler of whichever dialog is acknowledged, after that
         * handler's own navigation or reset steps.
         */
        void onDialogAction();
    }
}

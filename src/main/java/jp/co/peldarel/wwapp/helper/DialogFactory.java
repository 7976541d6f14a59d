/*
 * Builds a new dialog on each call, using the transparent theme and the please-wait layout; back
 * presses cannot cancel it.
 */
package jp.co.peldarel.wwapp.helper;

import android.app.Dialog;
import android.content.Context;

import jp.co.peldarel.wwapp.R;

public final class DialogFactory
{
    public static Dialog createDialog(Context context)
    {
        Dialog newDialog = new Dialog(context, R.style.Theme_Transparent);
        newDialog.setContentView(R.layout.dialog_please_wait);
        newDialog.setCancelable(false);
        return newDialog;
    }
}

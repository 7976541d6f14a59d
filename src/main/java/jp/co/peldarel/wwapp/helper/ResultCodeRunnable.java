/*
 * When run, shows a DialogManager dialog chosen by the result code. LPW_NG gets the choice dialog,
 * UNKNOWN gets the navigation dialog, and any other code gets the step dialog.
 */
package jp.co.peldarel.wwapp.helper;

import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

public final class ResultCodeRunnable implements Runnable
{
    final ResultCode resultCode;
    final boolean retry;
    final DialogManager dialogManager;
    final int dialogType;

    /**
     * This constructor fixes retry to false and the dialog type to 2, so every dialog it leads to
     * receives type 2.
     */
    public ResultCodeRunnable(ResultCode resultCode, DialogManager dialogManager)
    {
        this.resultCode = resultCode;
        this.retry = false;
        this.dialogManager = dialogManager;
        this.dialogType = 2;
    }

    @Override
    public final void run()
    {
        switch (resultCode)
        {
            case UNKNOWN:
            {
            	if(retry)
            	{
                    dialogManager.showRetryDialog(dialogType);
            	}
            	else
            	{
                    dialogManager.showNavigationDialog(dialogType);
            	}
                break;
            }
            case LPW_NG:
            {
                dialogManager.showChoiceDialog(dialogType);
                break;
            }
            default:
            {
                dialogManager.showStepDialog(dialogType);
                break;
            }
        }
    }
}

/*
 * A 24-hour TimePickerDialog that remembers the last time given to updateTime. On the negative
 * button it puts the picker back to that time and cancels. The positive button is passed on to the
 * standard TimePickerDialog handling.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class CustomTimePickerDialog extends TimePickerDialog
{
    /**
     * hour and minute hold the last values passed to updateTime; the negative button restores
     * them. Both stay 0 until updateTime is called.
     */
    private int hour;
    private int minute;

    public CustomTimePickerDialog(Context context, android.app.TimePickerDialog.OnTimeSetListener ontimesetlistener, int hourOfDay, int minuteOfHour)
    {
        super(context, ontimesetlistener, hourOfDay, minuteOfHour, true);
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Passing this as the
        // listener sends both clicks to onClick below.
        setButton(-1, context.getText(0x7f0e007f), this);
        setButton(-2, context.getText(0x7f0e0055), this);
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        switch(which)
        {
        case -2:
            // Restore the last time set before cancelling
            super.updateTime(hour, minute);
            cancel();
            break;

        case -1:
            super.onClick(dialoginterface, which);
            return;

        // Any other button, such as the neutral one, does nothing.
        default:
            break;
        }
    }

    @Override
    public final void updateTime(int hourOfDay, int minuteOfHour)
    {
        super.updateTime(hourOfDay, minuteOfHour);
        hour = hourOfDay;
        minute = minuteOfHour;
    }
}

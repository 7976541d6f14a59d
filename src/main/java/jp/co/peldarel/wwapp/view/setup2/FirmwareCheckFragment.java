/*
 * Builds the wizard page that starts the device search and owns the progress dialog used by
 * FirmwareCheckCallback, FirmwareCheckListener, ErrorDialogRunnable and HideDialogRunnable.
 * Pressing Next shows the dialog and restarts discovery with a new FirmwareCheckCallback; those
 * helpers then hide or dismiss the dialog and move the wizard on. Both fields are set in
 * onCreateView, so they are null until the view is created.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class FirmwareCheckFragment extends Fragment {
    /**
     * Package-private so that the helper classes can navigate through it.
     */
    MainActivity activity;
    /**
     * A non-cancelable spinner, created for each view. hide keeps it for reuse; dismiss removes
     * it.
     */
    Dialog progressDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.wireless_find, container, false);

        this.activity = (MainActivity) this.getActivity();

        progressDialog = new Dialog(activity, R.style.CustomDialog);
        progressDialog.setContentView(R.layout.progress_bar);
        progressDialog.setCancelable(false);

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.step_progress_bar);
        // The step bar runs from 0 to 10, and this page sits at 9.
        progressBar.setMax(10);
        progressBar.setProgress(9);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.set_wiz10);
        WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        float scale = this.getResources().getDisplayMetrics().density;
        int margins = (int) (32 * scale);
        int width = screen.x - margins;
        // The image is scaled to the screen width minus 32dp, keeping its aspect ratio. On a
        // 1080px screen at density 3, margins are 96 and width is 984; a 320x240 bitmap then gets
        // height 984/320*240 = 738.
        int height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
        int minHeight = Bitmap.createScaledBitmap(bitmap, width, height, true).getHeight();

        GifImageView image = (GifImageView) layout.findViewById(R.id.gif_view);
        image.setGif(R.drawable.set_wiz10, width, height);

        image.setMinimumHeight(minHeight);

        Button button = (Button) layout.findViewById(R.id.button_next);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v))
                    v.setBackgroundResource(R.drawable.button_empty);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundResource(R.drawable.button_empty);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundResource(R.drawable.button_transparent);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.setBackgroundResource(R.drawable.button_empty);
                // Returning false leaves the event unconsumed, so the click listener still fires.
                // This handler only swaps the pressed background.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();

                // Each press creates a new callback, so its responded flag starts out false for
                // the new search.
                DeviceSession.getDispatcher().restart(new FirmwareCheckCallback(FirmwareCheckFragment.this, DeviceSession.getTransport()), null);
            }
        });

        activity.setTitleAndNavMode(this.getString(R.string.menu_wireless), 2);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving the view it belongs to.
        progressDialog.dismiss();
    }
}

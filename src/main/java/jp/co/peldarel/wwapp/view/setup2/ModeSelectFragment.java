/*
 * Builds the first wizard page with two setup buttons, a step bar at 1 of 10 and a scaled animated
 * image. One object is the click and touch listener for both buttons: a click sets the mode and
 * pushes the next page, and a touch only swaps the pressed background.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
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

import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * First wizard step: picks simple or operation setup and stores the choice in the net controller
 * setupMode, which ErrorDialogRunnable later reads.
 */
public final class ModeSelectFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set in onCreateView. onClick relies on it, so clicks work only after the view is built.
     */
    private MainActivity activity;

    @Override
    public void onClick(View v) {
        // Simple setup stores 2 and goes to WizardStep2Fragment; operation setup stores 3 and goes
        // to WelcomeFragment. Any other view id does nothing.
        switch (v.getId()) {
            case R.id.wwuk_simple_setup:
                MainActivity.getNetController().setupMode = 2;
                this.activity.showFragmentWithBack(new WizardStep2Fragment(), true);
                break;
            case R.id.wwuk_operation_setup:
                MainActivity.getNetController().setupMode = 3;
                this.activity.showFragmentWithBack(new WelcomeFragment(), true);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Release, cancel or a drag outside the button restores the empty background. Press-down
        // shows the transparent one.
        if (!ControlUtils.isTouchInside(event, v))
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.drawable.button_transparent);
        if (event.getAction() == MotionEvent.ACTION_UP)
            v.setBackgroundResource(R.drawable.button_empty);
        // Returning false leaves the event unconsumed, so onClick is still delivered.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.welcome_installstep1, container, false);

        activity = (MainActivity) this.getActivity();

        Resources resources = this.getResources();

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.step_progress_bar);
        progressBar.setMax(10);
        progressBar.setProgress(1);

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.set_wiz00);
        WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        float scale = resources.getDisplayMetrics().density;
        int margins = (int) (32 * scale);
        int width = screen.x - margins; // convert from dp to pixel and subtract margins
        // The height keeps the bitmap's aspect ratio. With a 1080px screen at density 2, margins
        // are 64 and width is 1016; a 400x300 bitmap gives height 1016/400*300 = 762.
        int height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
        // The scaled copy is built only to read its height, which becomes the image view's minimum
        // height.
        int minHeight = Bitmap.createScaledBitmap(bitmap, width, height, true).getHeight();

        GifImageView image = (GifImageView) layout.findViewById(R.id.gif_view);
        image.setGif(R.drawable.set_wiz00, width, height);

        image.setMinimumHeight(minHeight);

        Button simpleSetupButton = (Button) layout.findViewById(R.id.wwuk_simple_setup);
        Button operationSetupButton = (Button) layout.findViewById(R.id.wwuk_operation_setup);

        // The simple setup button's label comes from the preset setup string.
        String simpleSetup = resources.getString(R.string.word_presetsetup);
        String operationSetup = resources.getString(R.string.wwuk_operation_setup);
        simpleSetupButton.setText(simpleSetup);
        operationSetupButton.setText(operationSetup);

        simpleSetupButton.setOnTouchListener(this);
        simpleSetupButton.setOnClickListener(this);

        operationSetupButton.setOnTouchListener(this);
        operationSetupButton.setOnClickListener(this);

        // Passes nav mode 2 with the wireless menu title, the same as the other wizard pages here.
        activity.setTitleAndNavMode(this.getString(R.string.menu_wireless), 2);

        return layout;
    }
}

/*
 * Builds step 4 of 10 of the wizard, which ErrorDialogRunnable opens when the setup mode is not 3.
 * Back jumps to SetupStepFragment. The button_skip button opens a WizardStepFragment set to
 * progress 6 that then continues to SetupStepFragment, so both paths end at the same page. The
 * fragment is its own touch listener for both buttons.
 */
package jp.co.peldarel.wwapp.view.setup2;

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

import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WizardStep4Fragment extends Fragment implements View.OnTouchListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.welcome_installstep3, container, false);

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.step_progress_bar);
        progressBar.setMax(10);
        // Progress is 4 here and 6 on the message page that follows.
        progressBar.setProgress(4);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.set_wiz03);
        WindowManager manager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        float scale = this.getResources().getDisplayMetrics().density;
        int margins = (int) (32 * scale);
        int width = screen.x - margins; // convert from dp to pixel and subtract margins
        // The scale keeps the aspect ratio. A 1440px screen at density 4 gives margins 128 and
        // width 1312; a 656x500 bitmap gets height 1312/656*500 = 1000.
        int height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
        int minHeight = Bitmap.createScaledBitmap(bitmap, width, height, true).getHeight();

        GifImageView image = (GifImageView) layout.findViewById(R.id.gif_view);
        image.setGif(R.drawable.set_wiz03, width, height);

        // The minimum height reserves space in the layout for the scaled image.
        image.setMinimumHeight(minHeight);

        Button backButton = (Button) layout.findViewById(R.id.button_back);
        Button nextButton = (Button) layout.findViewById(R.id.button_skip);

        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // This skips the message page that the next button shows.
                activity.showFragmentWithBack(new SetupStepFragment(), true);
            }
        });

        nextButton.setOnTouchListener(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message page reads its fields in onCreateView, so they are set here before
                // it is shown.
                WizardStepFragment fragment = new WizardStepFragment();
                // nextFragment is what its Next button opens. message stays null, so the current
                // title is kept.
                fragment.nextFragment = new SetupStepFragment();
                fragment.progress = 6;

                MainActivity activity = (MainActivity) getActivity();
                activity.showFragmentWithBack(fragment, true);
            }
        });

        ((MainActivity) this.getActivity()).setTitleAndNavMode(this.getString(R.string.menu_wireless), 2);

        return layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The background swaps only give press feedback; returning false lets the click listeners
        // run.
        if (!ControlUtils.isTouchInside(event, v))
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.drawable.button_transparent);
        if (event.getAction() == MotionEvent.ACTION_UP)
            v.setBackgroundResource(R.drawable.button_empty);
        return false;
    }
}

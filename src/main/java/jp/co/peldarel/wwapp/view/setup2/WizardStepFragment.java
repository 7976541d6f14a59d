/*
 * Builds a reusable wizard message page, configured through its public fields before it is shown.
 * progress sets the step bar out of 10, showProgress hides the bar and image frame when false,
 * message sets the title when non-null, and nextFragment is what Next opens. The fields are read
 * in onCreateView, so changing them after the view exists has no effect until it is created again.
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WizardStepFragment extends Fragment {
    /**
     * Must be set before Next is tapped, because it is passed straight to showFragmentWithBack.
     */
    public Fragment nextFragment;
    /**
     * The step value on the 0-to-10 bar, 0 by default. WizardStep4Fragment uses 6.
     */
    public int progress;
    /**
     * The title text. When it is null, the title set by the previous page stays.
     */
    public String message;
    public boolean showProgress = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.welcome_setmessage, container, false);

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.step_progress_bar);
        progressBar.setMax(10);
        progressBar.setProgress(this.progress);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.set_message);
        WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        float scale = this.getResources().getDisplayMetrics().density;
        int margins = (int) (32 * scale);
        int width = screen.x - margins; // convert from dp to pixel and subtract margins
        // Scaling example: a 1080px screen at density 3 gives width 984, and a 492x300 bitmap gets
        // height 984/492*300 = 600.
        int height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
        int minHeight = Bitmap.createScaledBitmap(bitmap, width, height, true).getHeight();

        GifImageView image = (GifImageView) layout.findViewById(R.id.gif_view);
        image.setGif(R.drawable.set_message, width, height);

        image.setMinimumHeight(minHeight);

        FrameLayout frame = (FrameLayout) layout.findViewById(R.id.gif_frame);

        // When showProgress is false, the bar and the GIF frame are removed from the layout, not
        // just hidden.
        if (!this.showProgress) {
            progressBar.setVisibility(View.GONE);
            frame.setVisibility(View.GONE);
        }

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
                // Returning false keeps the click listener working; only the background changes.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // The same nextFragment instance is pushed each time Next is tapped.
                activity.showFragmentWithBack(nextFragment, true);
            }
        });

        if (this.message != null)
            ((MainActivity) this.getActivity()).setTitleAndNavMode(this.message, 2);

        return layout;
    }
}

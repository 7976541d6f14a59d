/*
 * Builds the connection-error page of the wizard, step 2 of 10, which is reached from simple
 * setup. Back returns to WelcomeFragment. The Q&A button and the button_skip button both post a
 * ConnectionErrorRunnable, which offers to open the FAQ or go back to the root. The fragment
 * itself is the touch listener that swaps the pressed background of all three buttons.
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

public final class WizardStep2Fragment extends Fragment implements View.OnTouchListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View layout = inflater.inflate(R.layout.welcome_connecterror, container, false);

        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.step_progress_bar);
        progressBar.setMax(10);
        progressBar.setProgress(2);

        // The bitmap supplies the size used to scale the GIF of the same resource.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.set_connerror);
        WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        float scale = this.getResources().getDisplayMetrics().density;
        int margins = (int) (32 * scale);
        int width = screen.x - margins; // convert from dp to pixel and subtract margins
        // Example: a 720px screen at density 1.5 gives margins 48 and width 672. A 336x200 bitmap
        // then gets height 672/336*200 = 400.
        int height = (int) (((float) width / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
        int minHeight = Bitmap.createScaledBitmap(bitmap, width, height, true).getHeight();

        GifImageView image = (GifImageView) layout.findViewById(R.id.gif_view);
        image.setGif(R.drawable.set_connerror, width, height);

        image.setMinimumHeight(minHeight);

        Button backButton = (Button) layout.findViewById(R.id.button_back);

        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host is MainActivity, as the title call below also does.
                MainActivity activity = (MainActivity) getActivity();
                activity.showFragmentWithBack(new WelcomeFragment(), true);
            }
        });

        Button qa = (Button) layout.findViewById(R.id.button_qa);

        qa.setOnTouchListener(this);
        qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting hands the dialog to the UI handler, and ConnectionErrorRunnable checks
                // isAdded again when it runs.
                MainActivity.uiHandler.post(new ConnectionErrorRunnable(WizardStep2Fragment.this));
            }
        });

        // Although named retry, this button opens the same dialog as the Q&A button and does not
        // start a new search.
        Button retry = (Button) layout.findViewById(R.id.button_skip);

        retry.setOnTouchListener(this);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.uiHandler.post(new ConnectionErrorRunnable(WizardStep2Fragment.this));
            }
        });

        ((MainActivity) this.getActivity()).setTitleAndNavMode(this.getString(R.string.menu_wireless), 2);

        return layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press-down shows the transparent background; up, cancel or leaving the button restores
        // the empty one.
        if (!ControlUtils.isTouchInside(event, v))
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.drawable.button_empty);
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.drawable.button_transparent);
        if (event.getAction() == MotionEvent.ACTION_UP)
            v.setBackgroundResource(R.drawable.button_empty);
        // Not consuming the event lets the click listeners above fire.
        return false;
    }
}

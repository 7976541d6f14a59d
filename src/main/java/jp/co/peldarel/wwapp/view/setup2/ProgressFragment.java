/*
 * Shows a generic intermediate setup step: the creator sets progress and nextFragment, and the
 * Next button pushes nextFragment. The screen shows a fixed guide animation scaled to the screen
 * width less a 32 dp margin. StepFragment uses it at progress 5, leading to a ResultFragment.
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

/**
 *
 * 「次へ」押下でnextFragmentの画面へ遷移する
 */
public final class ProgressFragment extends Fragment {

    /** ステップバーの値 */
    int progress;
    /** ステップバーを表示するか*/
    private boolean isProgressVisible = true;
    /** 次の画面 */
    Fragment nextFragment;

    /**
     * progress and nextFragment are plain fields, so they must be assigned after construction and
     * before the view is created or tapped.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_progress, container, false);

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        prog.setMax(10);
        // The bar runs to 10; progress is 0 unless the creator sets it.
        prog.setProgress(progress);

        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.al_08);

        // ディスプレイのサイズを取得
        final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point displaySize = new Point();
        display.getSize(displaySize);

        // 画面右と左に引かれる余白幅をdpに変換する
        int screen_margin = (int) (32 * getResources().getDisplayMetrics().density);

        // ディスプレイ幅を基に画像のサイズを調整する
        final int display_width = displaySize.x - screen_margin;
        // Example: a display width of 1080 at density 3 gives a margin of 96 and a width of 984; a
        // 328 by 200 bitmap gives a ratio of 3.0 and a height of 600.
        final int display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

        // 画像描画後の実際の高さを取得
        bmp = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
        final int actual_height = bmp.getHeight();

        final GifImageView gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
        // The GIF loads from the same resource id at the computed size, independent of the bitmap
        // above.
        gif_view.setGif(R.drawable.al_08, displaySize.x - screen_margin, display_height);
        gif_view.setMinimumHeight(actual_height);

        final FrameLayout progressBarLayout = (FrameLayout) view.findViewById(R.id.progressBarLayout);
        if (!isProgressVisible) {
            prog.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
        }

        final Button btnNext = (Button) view.findViewById(R.id.btnNext);
        // Shows the pressed background on DOWN and restores the normal one on UP, on CANCEL, or
        // when the finger moves outside.
        btnNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent e) {
                if (!ControlUtils.isTouchInside(e, v)) {
                    btnNext.setBackgroundResource(R.drawable.util_button_02);
                }
                if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnNext.setBackgroundResource(R.drawable.util_button_02);
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    btnNext.setBackgroundResource(R.drawable.util_button_02_press);
                }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    btnNext.setBackgroundResource(R.drawable.util_button_02);
                }
                // False keeps the click listener working.
                return false;
            }
        });
        // nextFragment is read when the button is tapped, not when the view is built, so a later
        // assignment still takes effect.
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((MainActivity) getActivity()).showFragmentWithBack(nextFragment, true);
            }
        });

        ((MainActivity) getActivity()).setTitleAndNavMode(getString(R.string.title_wifi_setting), 2);
        // The title is set after the view is built, with navigation mode 2.
        return view;
    }

}

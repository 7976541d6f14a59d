/*
 * Shows a result check screen at step 7 of 10. Its animation is picked by the net controller's
 * setupMode: 3 gives one image, any other value the other. It sets the secondary text to the
 * result_check message, and its Next button opens a ConnectConfirmFragment at step 2. The image is
 * scaled to the screen width less a 32 dp margin, keeping its aspect ratio.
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
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 *
 * セットアップステップの確認画面（「次へ」で接続確認画面のステップ2へ遷移する）
 */
public final class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_result, container, false);
        final MainActivity activity = (MainActivity) getActivity();

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        prog.setMax(10);
        // Step 7 of a 10-step bar.
        prog.setProgress(7);

        int image;
        GifImageView gif_view;
        Display display;
        Point displaySize;
        Bitmap bmp;
        int display_width;
        int display_height;
        int actual_height;

        // setupMode becomes 3 on ConfirmFragment's Marvell reset path; any other value selects the
        // second image.
        if (3 == activity.getNetController().setupMode) {
            image = R.drawable.al_15_3;
        } else {
            image = R.drawable.al_15_2;
        }

        bmp = BitmapFactory.decodeResource(activity.getResources(), image);

        // ディスプレイのサイズを取得
        display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);

        // 画面右と左に引かれる余白幅をdpに変換する
        int screen_margin = (int) (32 * getResources().getDisplayMetrics().density);

        // ディスプレイ幅を基に画像のサイズを調整する
        display_width = displaySize.x - screen_margin;
        // Example: a 1080 px display at density 2 leaves a width of 1016, and a 508 by 200 bitmap
        // then gives a height of 400.
        display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

        // 画像描画後の実際の高さを取得
        final Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
        // Equal to display_height, since the bitmap was scaled to exactly that size; it becomes
        // the minimum view height.
        actual_height = bmp_scaled.getHeight();

        gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
        gif_view.setGif(image, displaySize.x - screen_margin, display_height);
        gif_view.setMinimumHeight(actual_height);

        // The id comes from the support compat R class, not the app's R. ResultFragment shares
        // this layout and hides the same view instead of filling it.
        final TextView tx2 = (TextView) view.findViewById(android.support.compat.R.id.text2);
        tx2.setText(R.string.result_check);

        final Button btnNext = (Button) view.findViewById(R.id.btnNext);
        // Pressed background on DOWN, normal on UP, CANCEL or when the touch leaves the button.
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
                // Returning false keeps the tap flowing to the click listener.
                return false;
            }
        });
        // Created once per view creation, so every tap on Next pushes this same instance; step 2
        // distinguishes it from ResultFragment's step 1.
        final ConnectConfirmFragment connectConfirm = new ConnectConfirmFragment();
        connectConfirm.step = 2;
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                activity.showFragmentWithBack(connectConfirm, true);
            }
        });

        // Navigation mode 2, the same as the other step screens here.
        activity.setTitleAndNavMode(getString(R.string.title_wifi_setting), 2);
        return view;
    }

}

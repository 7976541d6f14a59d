/*
 * Shows the setup result screen at step 7 of 10, with an animation chosen by whether the net
 * controller's setupMode is 3. It shares its layout and scaling steps with ErrorFragment, but
 * hides the secondary text. Its Next button opens a ConnectConfirmFragment at step 1, which
 * StepFragment reaches through its other and OK buttons.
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
 * セットアップステップの結果画面（「次へ」で接続確認画面のステップ1へ遷移する）
 */
public final class ResultFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_result, container, false);

        final MainActivity activity = (MainActivity) getActivity();

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        prog.setMax(10);
        // Same fixed step 7 of 10 as ErrorFragment.
        prog.setProgress(7);

        int image;
        GifImageView gif_view;
        Display display;
        Point displaySize;
        Bitmap bmp;
        int display_width;
        int display_height;
        int actual_height;

        // setupMode 3, set on ConfirmFragment's Marvell path, picks the first image; all other
        // values pick the second.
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
        // Height keeps the bitmap's ratio. Example: a width of 984 with a 246 by 150 bitmap gives
        // a ratio of 4.0 and a height of 600.
        display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

        // 画像描画後の実際の高さを取得
        final Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
        // Reads back the height that createScaledBitmap was given, for use as the minimum view
        // height.
        actual_height = bmp_scaled.getHeight();

        gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
        gif_view.setGif(image, displaySize.x - screen_margin, display_height);
        gif_view.setMinimumHeight(actual_height);

        final TextView tx2 = (TextView) view.findViewById(android.support.compat.R.id.text2);
        // GONE removes the secondary text from layout entirely, where ErrorFragment fills the same
        // view with a message.
        tx2.setVisibility(View.GONE);

        final Button btnNext = (Button) view.findViewById(R.id.btnNext);
        // Handles the pressed and normal background states; it returns false so the tap still
        // reaches onClick.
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
                return false;
            }
        });
        // One instance is made per view creation and reused by every tap; step 1 sets it apart
        // from ErrorFragment's step 2.
        final ConnectConfirmFragment connectConfirm = new ConnectConfirmFragment();
        connectConfirm.step = 1;
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                activity.showFragmentWithBack(connectConfirm, true);
            }
        });

        // Navigation mode 2 with the Wi-Fi setting title.
        activity.setTitleAndNavMode(getString(R.string.title_wifi_setting), 2);
        return view;
    }

}

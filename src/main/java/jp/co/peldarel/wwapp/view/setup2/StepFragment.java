/*
 * Shows a setup step screen at step 4 of 10 and acts as the shared touch and click listener for
 * its three buttons. The net controller's setupMode chooses the guide animation. A setupMode of 3
 * also hides the OK button and leaves it without listeners. onClick branches on the view id to
 * push ErrorFragment, ResultFragment, or a ProgressFragment that leads to a ResultFragment.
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

/**
 *
 * 
 * 機器のセットアップステップ画面用フラグメント
 */
public final class StepFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set in onCreateView and reused by onClick for navigation.
     */
    private MainActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_step, container, false);

        int image;
        GifImageView gif_view;
        Display display;
        Point displaySize;
        Bitmap bmp;
        int display_width;
        int display_height;
        int actual_height;

        activity = (MainActivity) getActivity();

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        prog.setMax(10);
        // Step 4 of a 10-step bar.
        prog.setProgress(4);

        // setupMode 3 picks the same image ConfirmFragment shows for Marvell modules; other values
        // pick its non-Marvell image.
        if (3 == activity.getNetController().setupMode) {
            image = R.drawable.al_04_1;
        } else {
            image = R.drawable.al_04_2;
        }

        bmp = BitmapFactory.decodeResource(getActivity().getResources(), image);

        // ディスプレイのサイズを取得
        display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);

        // 画面右と左に引かれる余白幅をdpに変換する
        int screen_margin = (int) (32 * getResources().getDisplayMetrics().density);

        // ディスプレイ幅を基に画像のサイズを調整する
        display_width = displaySize.x - screen_margin;
        // Example: a width of 984 and a 492 by 300 bitmap give a height of 600.
        display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

        // 画像描画後の実際の高さを取得
        final Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
        // Equal to display_height; it becomes the view's minimum height.
        actual_height = bmp_scaled.getHeight();

        gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
        gif_view.setGif(image, displaySize.x - screen_margin, display_height);
        gif_view.setMinimumHeight(actual_height);

        final Button btn_problem = (Button) view.findViewById(R.id.btnProblem);
        // The same fragment instance handles both touches and clicks, and onClick tells the
        // buttons apart by id.
        btn_problem.setOnTouchListener(this);
        btn_problem.setOnClickListener(this);

        final Button btn_other_problem = (Button) view.findViewById(R.id.btnOther);
        btn_other_problem.setOnTouchListener(this);
        btn_other_problem.setOnClickListener(this);

        final Button btn_ok = (Button) view.findViewById(R.id.btnOK);
        // セットアップモードが3の場合、ボタンを非表示にする
        if (activity.getNetController().setupMode == 3) {
            // With setupMode 3 the OK button is hidden and gets no listeners, so the btnOK case in
            // onClick is not reached in that mode.
            btn_ok.setVisibility(View.GONE);
        } else {
            btn_ok.setOnTouchListener(this);
            btn_ok.setOnClickListener(this);
        }

        activity.setTitleAndNavMode(getString(R.string.title_wifi_setting), 2);
        return view;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent e) {
        // Restores the normal background once the finger leaves the button.
        if (!ControlUtils.isTouchInside(e, v)) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }
        if (e.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }
        // The pressed background appears only on ACTION_DOWN; UP and CANCEL restore the normal
        // one.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.drawable.util_button_02_press);
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }
        // False leaves the event unconsumed, so onClick still runs.
        return false;
    }

    @Override
    public void onClick(final View v) {

        // The problem button goes to ErrorFragment and the other button straight to ResultFragment.
        // OK first inserts a ProgressFragment at step 5 that leads to a ResultFragment.
        switch (v.getId()) {
        case R.id.btnProblem:
            activity.showFragmentWithBack(new ErrorFragment(), true);
            break;
        case R.id.btnOther:
            activity.showFragmentWithBack(new ResultFragment(), true);
            break;
        case R.id.btnOK:
            final ProgressFragment fragment = new ProgressFragment();
            // Step 5 sits between this screen's step 4 and the result screen's step 7.
            fragment.progress = 5;
            fragment.nextFragment = new ResultFragment();
            activity.showFragmentWithBack(fragment, true);
            break;
        // Any other view id is ignored.
        default:
            break;
        }
    }

}

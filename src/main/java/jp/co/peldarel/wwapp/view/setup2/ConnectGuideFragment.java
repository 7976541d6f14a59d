/*
 * Shows the guide step of the wireless LAN connection setup: a progress bar at 7 of 10, an
 * animated image, a guide message and a next button. The image is sized like the confirm screen's,
 * the display width less a 32 dp margin. Next opens a ConnectConfirmFragment with step 3, so that
 * screen's back button asks for confirmation before leaving.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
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

public final class ConnectGuideFragment extends Fragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View v = inflater.inflate(R.layout.fragment_connect_guide, container, false);

		final MainActivity activity = (MainActivity) getActivity();

		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.step_progress);
		progressBar.setMax(10);
		progressBar.setProgress(7);

		// Setup mode 3 uses the fourth image variant; other modes use the third.
		int image2 = (3 == MainActivity.getNetController().setupMode)
				? R.raw.instr_wirelesslan_connect4
				: R.raw.instr_wirelesslan_connect3;

		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), image2);
		WindowManager windowManager = (WindowManager)activity.getSystemService(android.content.Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		//ウィンドウサイズ取得
		Point disp = new Point();
		display.getSize(disp);

		//マージン
		int mergin = 32;
		float scale = getResources().getDisplayMetrics().density;
		// For example, a 720 px wide screen at density 2 has a 64 px margin, giving a 656 px
		// width, so a 328 x 200 bitmap is drawn at 656 x 400.
		int pixel = (int)(mergin * scale);

		//ImageViewのwidthとheightの設定
		int dpWindowHeight = (int) ((float)(disp.x - pixel) / bitmap.getWidth() * bitmap.getHeight());

		int dpHeight = Bitmap.createScaledBitmap(bitmap, disp.x - pixel, dpWindowHeight, true).getHeight();

		GifImageView gifImage = (GifImageView) v.findViewById(R.id.gif_image);
		gifImage.setGif(image2, disp.x - pixel, dpWindowHeight);
		gifImage.setMinimumHeight(dpHeight);

		//メッセージを表示
		TextView textMsg = (TextView) v.findViewById(android.support.compat.R.id.text2);
		textMsg.setText(R.string.connect_guide_text);

		//ボタンイベント
		final Button nextButton = (Button) v.findViewById(R.id.next_button);
		// Swaps the next button between its pressed and normal backgrounds. Returning false keeps
		// the click listener working.
		nextButton.setOnTouchListener(new View.OnTouchListener() {
			// ボタンを押している間の処理
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!ControlUtils.isTouchInside(event, v)) { // タッチ解除時
					nextButton.setBackgroundResource(R.drawable.shape_button_normal);
				}
				// ACTION_CANCEL スクリーンがキャンセル状態
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					nextButton.setBackgroundResource(R.drawable.shape_button_normal);
				}
				// ACTION_DOWN 画面に触れている
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					nextButton.setBackgroundResource(R.drawable.shape_button_press);
				}
				// ACTION_UP 画面から離れる
				if (event.getAction() == MotionEvent.ACTION_UP) {
					nextButton.setBackgroundResource(R.drawable.shape_button_normal);
				}
				return false;
			}
		});
		// Created once per view creation, so every click on next shows this same instance. Step 3
		// makes its back button show the confirmation dialog.
		final ConnectConfirmFragment confirm = new ConnectConfirmFragment();
		confirm.step = 3;
		nextButton.setOnClickListener((v1) -> activity.showFragmentWithBack(confirm, true));

		activity.setTitleAndNavMode(getString(R.string.connect_title), 2);
		return v;
	}
}

/*
 * Shows the final screen of the wireless LAN connection setup. It has a full progress bar, an
 * animated image sized to the screen width, and two buttons. The done button asks for confirmation
 * and then pops back to the root screen. The back button reads step, which the creator sets before
 * the fragment is shown: 1 and 2 navigate back directly, and any other value, including the
 * default 0, first shows a confirmation dialog. The fragment is the touch listener for both
 * buttons.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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

public final class ConnectConfirmFragment extends Fragment implements View.OnTouchListener {

	/**
	 * ConnectGuideFragment sets this to 3. It is read only when the back button is clicked, so it
	 * must be set before the user can press that button.
	 */
	int step;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View v = inflater.inflate(R.layout.fragment_connect_confirm, container, false);

		MainActivity activity = (MainActivity) getActivity();
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.step_progress);
		progressBar.setMax(10);
		// Max equals progress, so the bar is full on this step.
		progressBar.setProgress(10);

		// Setup mode 3 selects the second image variant; every other mode uses the first.
		int image = (3 == MainActivity.getNetController().setupMode)
				? R.raw.finish_wirelesslan_connect2
				: R.raw.finish_wirelesslan_connect;

		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), image);
		WindowManager windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		//ウィンドウサイズ取得
		Point disp = new Point();
		display.getSize(disp);

		//マージン
		int mergin = 32;
		float scale = getResources().getDisplayMetrics().density;
		// The image is 32 dp narrower than the display, and its height keeps the bitmap's aspect
		// ratio. For example, a 1080 px wide screen at density 3 has a 96 px margin, so a 492 x
		// 300 bitmap becomes 984 x 600.
		int pixel = (int) (mergin * scale);

		//ImageViewのwidthとheightの設定
		int dpWindowHeight = (int) ((float) (disp.x - pixel) / bitmap.getWidth() * bitmap.getHeight());

		// The scaled copy is created with the computed height, so dpHeight equals dpWindowHeight
		// and becomes the view's minimum height.
		int dpHeight = Bitmap.createScaledBitmap(bitmap, disp.x - pixel, dpWindowHeight, true).getHeight();

		GifImageView gifImage = (GifImageView) v.findViewById(R.id.gif_image);
		gifImage.setGif(image, disp.x - pixel, dpWindowHeight);
		gifImage.setMinimumHeight(dpHeight);

		//ボタンイベント
		final Button doneButton = (Button) v.findViewById(R.id.done_button);
		final Button backNavigationButton = (Button) v.findViewById(R.id.back_navigation_button);

		doneButton.setOnTouchListener(this);
		doneButton.setOnClickListener((View view) -> {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Not cancelable and given only a positive button, so the dialog closes only through
			// OK.
			builder.setCancelable(false);
			builder.setTitle(R.string.finish_wirelesslan_connect_title);
			builder.setMessage(R.string.finish_wirelesslan_connect2);
			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
				// まだフラグメント表示されているかチェックする
				if (!isAdded()) {
					// The dialog's lifetime is not tied to the fragment's, so OK can be pressed
					// after the fragment is removed; in that case nothing is popped.
					return;
				}
				// 戻れるところまで戻る
				activity.popToRoot();
			});
			builder.show();
		});

		backNavigationButton.setOnTouchListener(this);
		backNavigationButton.setOnClickListener((v1) -> {

			// ステップ1.2からの戻るの場合はOKボタンのポップアップを出さない
			if (step == 1) {

				activity.showFragmentWithBack(new ModeSelectFragment(), true);
				return;

			} else if (step == 2) {

				activity.showFragmentWithBack(new ConnectGuideFragment(), true);
				return;
			}

			// ステップ3の場合はポップアップを表示
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(R.string.show_descisive_operation_title);
			builder.setMessage(getString(R.string.show_descisive_operation) + "\n\n" + getString(R.string.show_descisive_operation2));
			// Setup mode 3 continues with SetupStepFragment; every other mode goes to
			// WizardStep4Fragment.
			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
				if (MainActivity.getNetController().setupMode != 3) {

					activity.showFragmentWithBack(new WizardStep4Fragment(), true);

				} else {
					activity.showFragmentWithBack(new SetupStepFragment(), true);
				}
			});
			builder.show();
		});

		activity.setTitleAndNavMode(getString(R.string.connect_title), 2);
		return v;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {

		if (!ControlUtils.isTouchInside(event, v)) { // タッチ解除時
			v.setBackgroundResource(R.drawable.shape_button_normal);
		}
		// ACTION_CANCEL スクリーンがキャンセル状態
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			v.setBackgroundResource(R.drawable.shape_button_normal);
		}
		// ACTION_DOWN 画面に触れている
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundResource(R.drawable.shape_button_press);
		}
		// ACTION_UP 画面から離れる
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundResource(R.drawable.shape_button_normal);
		}
		// Returning false leaves the event unconsumed, so the buttons' click listeners still fire.
		return false;
	}
}

/*
 * Shows a device setup confirmation screen for the DeviceNode held in deviceInfo, with a full step
 * bar and, for any module type but Realtek, a guide animation scaled to the screen width. The
 * magnet button shows a blocking progress dialog and, twenty seconds later, restarts the
 * DeviceSession dispatcher with this fragment as listener. onComplete then dismisses the dialog.
 * If no devices came back it prepares a connection dialog with a follow-up wizard; otherwise it
 * refreshes the home screen and returns to the root. The reset button branches on module type, and
 * deviceInfo must be set before the view is created.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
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

import java.util.Collection;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 *
 *
 * 機器のセットアップの確認画面用フラグメント
 */
public final class ConfirmFragment extends Fragment implements View.OnTouchListener, EventListener {
    /** ダイアログ */
    private Dialog progressDialog;
    /**
     * Set from getActivity in onCreateView and used later by the click handlers and by onComplete.
     */
    MainActivity activity;

    /**
     * Must be assigned by the creator before onCreateView, which reads
     * deviceInfo.config.moduleType with no null check; it is also handed on to
     * DeviceSearchFragment and ConnectionDialogHelper.
     */
    DeviceNode deviceInfo;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_confirm, container, false);
        activity = (MainActivity) getActivity();

        // Built anew on each view creation and made non-cancelable, so only the dismiss posted
        // from onComplete closes it once it is shown.
        progressDialog = new Dialog(activity, R.style.ProgressDialogStyle);
        progressDialog.setContentView(R.layout.dialog_progress2);
        progressDialog.setCancelable(false);

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        // Max 10 with progress 10 fills the step bar completely.
        prog.setMax(10);
        prog.setProgress(10);

        // Realtek modules skip the whole image block, so the GifImageView keeps its layout
        // defaults.
        if (deviceInfo.config.moduleType != WirelessType.RealtekWireless) {
            int image;
            GifImageView gif_view;
            Display display;
            Point displaySize;
            Bitmap bmp;
            int display_width;
            int display_height;
            int actual_height;

            if (deviceInfo.config.moduleType == WirelessType.MarvellWireless) {
                image = R.drawable.al_04_1;
            } else {
                image = R.drawable.al_04_2;
            }

            // The decoded bitmap is used only for its width and height, to keep the image's aspect
            // ratio when it is scaled.
            bmp = BitmapFactory.decodeResource(activity.getResources(), image);

            // ディスプレイのサイズを取得
            display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displaySize = new Point();
            display.getSize(displaySize);

            // 画面右と左に引かれる余白幅をdpに変換する
            int screen_margin = (int) (32 * getResources().getDisplayMetrics().density);

            // ディスプレイ幅を基に画像のサイズを調整する
            display_width = displaySize.x - screen_margin;
            // Height follows the same ratio as width. Example: display 1080 px wide at density 3
            // gives a margin of 96 and a width of 984; a 492 by 300 bitmap gives a ratio of 2.0
            // and a height of 600.
            display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

            // 画像描画後の実際の高さを取得
            final Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
            // The scaled bitmap was requested at display_height, so this reads back that height;
            // it becomes the view's minimum height so the layout reserves room for the animation.
            actual_height = bmp_scaled.getHeight();

            gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
            // The GIF is loaded from the resource id, not from the bitmap above, at the computed
            // width and height.
            gif_view.setGif(image, displaySize.x - screen_margin, display_height);
            gif_view.setMinimumHeight(actual_height);
        }

        final Button magnet = (Button) view.findViewById(R.id.magnet);
        final Button reset = (Button) view.findViewById(R.id.reset);
        // onTouch returns false, so the click listener set next still receives the tap.
        magnet.setOnTouchListener(this);
        magnet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog appears at once, but the device request starts only after the 20000
                // ms delay.
                progressDialog.show();
                // 20秒後に機器情報を要求する
                MainActivity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passing this fragment as listener routes the results to onReceive and
                        // onComplete below.
                        DeviceSession.getDispatcher().restart(ConfirmFragment.this, null);
                    }
                }, 20000);
            }
        });
        reset.setOnTouchListener(this);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Marvell modules get a notice dialog; every other type goes straight to the Wi-Fi
                // setting wizard.
                switch (deviceInfo.config.moduleType) {
                case MarvellWireless:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_title_notice);
                    builder.setMessage(getString(R.string.alert_connect_step) + "\n\n" + getString(R.string.registered_unit_connect_step)
                            + "\n\n" + getString(R.string.return_previous_screen) + "\n\n");
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                            // setupMode is shared state on the net controller; StepFragment,
                            // ErrorFragment and ResultFragment in this package compare it with 3
                            // to pick images and hide StepFragment's OK button.
                            activity.getNetController().setupMode = 3;
                            activity.showFragmentWithBack(new SetupStepFragment(), true);
                        }
                    });
                    builder.show();
                    break;
                default:
                    // Same chain as the empty-result case in onComplete: a wizard step at progress
                    // 6 that leads to a device search at progress 8.
                    final DeviceSearchFragment fragment = new DeviceSearchFragment();
                    fragment.device = deviceInfo;
                    fragment.title = getString(R.string.title_wifi_setting);
                    fragment.progress = 8;
                    final WizardStepFragment wizard = new WizardStepFragment();
                    wizard.progress = 6;
                    wizard.nextFragment = fragment;
                    wizard.message = getString(R.string.title_wifi_setting);
                    activity.showFragmentWithBack(wizard, true);
                    break;
                }

            }
        });

        activity.setTitleAndNavMode(getString(R.string.title_wifi_setting), 0);
        return view;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent e) {
        // A finger dragged outside the button restores the normal background even before the
        // gesture ends.
        if (!ControlUtils.isTouchInside(e, v)) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }
        if (e.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }
        // Only ACTION_DOWN shows the pressed background; UP and CANCEL restore the normal one.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.drawable.util_button_02_press);
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.drawable.util_button_02);
        }

        // False leaves the event unconsumed, so click handling still runs.
        return false;
    }

    @Override
    public void onReceive(final InfoProvider provider) {
        // Do nothing
    }

    @Override
    public void onComplete(final InfoProvider provider) {

        // The dismissal is posted through MainActivity.uiHandler rather than called directly, so
        // it runs on that handler's thread whichever thread delivers onComplete.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        final Collection<DeviceNode> list = provider.getItems();
        // An empty collection means no device answered after the 20-second wait.
        if (list.size() == 0) {
            final ConnectionDialogHelper helper = new ConnectionDialogHelper(activity, deviceInfo);
            final DeviceSearchFragment f = new DeviceSearchFragment();
            f.device = deviceInfo;
            f.title = getString(R.string.title_wifi_setting);
            f.progress = 8;
            final WizardStepFragment fragment = new WizardStepFragment();
            fragment.progress = 6;
            fragment.nextFragment = f;
            helper.targetFragment = fragment;
            // The helper and its target wizard are built either way, but the dialog is shown only
            // while the activity is in the foreground.
            if (MainActivity.isInForeground()) {
                helper.showConfirmDialog();
            }
        } else {
            // The home list is refreshed even when the activity is in the background; only
            // popToRoot depends on isInForeground.
            MainActivity.getHomeFragment().refresh();
            if (MainActivity.isInForeground()) {
                activity.popToRoot();
            }
        }
    }

}

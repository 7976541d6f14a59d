/*
 * Shows the connection step for one device and reads the next screen from the device returned by
 * the DeviceSession dispatcher. newInstance packs the device name and two adapter flags into the
 * arguments bundle, and onCreate reads them back before onCreateView uses them to pick the guide
 * animation and description text. The submit button clears deviceInfo, restarts the dispatcher
 * with this fragment as listener and shows a blocking progress dialog. onReceive keeps the last
 * device delivered, and onComplete dismisses the dialog. It then routes to FirmwareCheckFragment,
 * back to home, or to a Wi-Fi setting screen chosen by module type.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Dialog;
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
 * 機器のAndroidへの接続用フラグメント
 */
public final class ConnectFragment extends Fragment implements EventListener {
    // ダイアログ
    private Dialog progressDialog;
    // Marvellアダプタか
    private boolean isMarvellAdapter;
    // Realtekアダプタか
    private boolean isRealtekAdapter;

    /**
     * Holds the last device delivered to onReceive. It starts null and is cleared before each
     * request, so a null in onComplete means no device arrived on that request.
     */
    private DeviceNode deviceInfo;

    /**
     * Read from the "device_name" argument in onCreate and shown as the screen title.
     */
    private String deviceName;

    /**
     * Set in onCreateView; onComplete uses it for navigation.
     */
    private MainActivity activity;

    /**
     * 新しいフラグメントのインスタンス作成
     *
     * @param deviceName
     *            機器の名前
     * @param isRegisteredUnit
     *            Marvelアダプタかどうか
     * @param type
     *            ワイヤレスの種類
     */
    public static ConnectFragment newInstance(final String deviceName, final boolean isRegisteredUnit, final WirelessType type) {
        // The Marvell flag is taken from isRegisteredUnit as given, while the Realtek flag is
        // derived from type. Example: RealtekWireless with false gives Marvell false and Realtek
        // true, so no animation is shown.
        final ConnectFragment fragment = new ConnectFragment();
        final Bundle arg = new Bundle();
        arg.putString("device_name", deviceName);
        arg.putBoolean("is_marvell_adapter", isRegisteredUnit);
        arg.putBoolean("is_realtek_adapter", type == WirelessType.RealtekWireless);
        // These arguments are required: onCreate throws IllegalArgumentException when they are
        // absent, so a fragment made with the plain constructor fails.
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_connect, container, false);

        activity = ((MainActivity) getActivity());

        // Non-cancelable, so it stays up until onComplete posts its dismissal.
        progressDialog = new Dialog(activity, R.style.ProgressDialogStyle);
        progressDialog.setContentView(R.layout.dialog_progress2);
        progressDialog.setCancelable(false);

        final ProgressBar prog = (ProgressBar) view.findViewById(R.id.progressBar);
        // Max 10 with progress 10 fills the step bar.
        prog.setMax(10);
        prog.setProgress(10);

        // Realtek adapters skip the animation block entirely.
        if (!isRealtekAdapter) {
            int image;
            GifImageView gif_view;
            Display display;
            Point displaySize;
            Bitmap bmp;
            int display_width;
            int display_height;
            int actual_height;

            if (isMarvellAdapter) {
                image = R.drawable.al_05_1;
            } else {
                image = R.drawable.al_05_2;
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
            // Keeps the bitmap's aspect ratio. Example: a 984 px target width and a 492 by 300
            // bitmap give a height of 600.
            display_height = (int) (((float) display_width / (float) bmp.getWidth()) * (float) bmp.getHeight());

            // 画像描画後の実際の高さを取得
            final Bitmap bmp_scaled = Bitmap.createScaledBitmap(bmp, display_width, display_height, true);
            // Equal to display_height, because the scaled bitmap was created at that height; used
            // as the minimum view height.
            actual_height = bmp_scaled.getHeight();

            gif_view = (GifImageView) view.findViewById(R.id.gifImageView);
            gif_view.setGif(image, displaySize.x - screen_margin, display_height);
            gif_view.setMinimumHeight(actual_height);
        }

        final Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        // Swaps the button background between pressed and normal states, and resets it when the
        // finger leaves the bounds or the gesture is cancelled.
        btnSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent e) {
                if (!ControlUtils.isTouchInside(e, v)) {
                    btnSubmit.setBackgroundResource(R.drawable.util_button_02);
                }
                if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnSubmit.setBackgroundResource(R.drawable.util_button_02);
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSubmit.setBackgroundResource(R.drawable.util_button_02_press);
                }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    btnSubmit.setBackgroundResource(R.drawable.util_button_02);
                }

                // False lets the click listener below still fire.
                return false;
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cleared before the request so a device from an earlier tap cannot be mistaken
                // for a reply to this one.
                deviceInfo = null;
                // The request is started before the dialog is shown; results arrive through
                // onReceive and onComplete.
                DeviceSession.getDispatcher().restart(ConnectFragment.this, null);
                progressDialog.show();
            }
        });

        // Marvellアダプタの場合、注意文を変更する
        final TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        // The Marvell flag picks which description string is shown.
        textView1.setText(isMarvellAdapter ? R.string.connect_description_marvell : R.string.connect_description);

        // Uses the device name from the arguments as the title, with navigation mode 2.
        activity.setTitleAndNavMode(deviceName, 2);

        return view;
    }

    @Override
    public void onReceive(final InfoProvider provider) {
        // Each delivered item overwrites deviceInfo, so only the last item of the last batch
        // survives; an empty batch leaves it unchanged.
        final Collection<DeviceNode> list = provider.getItems();
        for (final DeviceNode device : list) {
            deviceInfo = device;
        }
    }

    @Override
    public void onComplete(final InfoProvider provider) {
        // Dismissed through the UI handler so it runs on that handler's thread, whichever thread
        // calls onComplete.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        // 機器と接続できない場合、エラー画面へ飛ばす
        if (deviceInfo == null) {
            if (MainActivity.isInForeground()) {
                activity.showFragmentWithBack(new FirmwareCheckFragment(), true);
            }
            return;
        }

        // A device whose config is not valid goes to the same FirmwareCheckFragment screen as a
        // missing device.
        if (!deviceInfo.config.isValid()) {
            if (MainActivity.isInForeground()) {
                activity.showFragmentWithBack(new FirmwareCheckFragment(), true);
            }
            return;
        }

        // 登録済みの場合ロビーへ
        if (!deviceInfo.config.isLocalDevice()) {
            // Home is reloaded even when the activity is not resumed; only the navigation depends
            // on isInForeground.
            MainActivity.getHomeFragment().refresh();
            if (MainActivity.isInForeground()) {
                activity.popToRoot();
            }
            return;
        }
        // Marvell and Realtek modules use WifiSettingFragment.newInstance; every other module type
        // gets WifiSettingFragment2 with the device set on its unit field.
        if (deviceInfo.config.moduleType == WirelessType.MarvellWireless || deviceInfo.config.moduleType == WirelessType.RealtekWireless) {
            final WifiSettingFragment fragment = WifiSettingFragment.newInstance(deviceInfo, false);
            // The next screen is built regardless of foreground state but pushed only while the
            // activity is in the foreground.
            if (MainActivity.isInForeground()) {
                activity.showFragmentWithBack(fragment, true);
            }
        } else {
            final WifiSettingFragment2 fragment = new WifiSettingFragment2();
            fragment.unit = deviceInfo;
            if (MainActivity.isInForeground()) {
                activity.showFragmentWithBack(fragment, true);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the flags and name are ready when the view picks
        // its image and title.
        final Bundle args = getArguments();

        if (args == null) {
            throw new IllegalArgumentException("not specify argument");
        }

        deviceName = args.getString("device_name");
        isMarvellAdapter = args.getBoolean("is_marvell_adapter");
        isRealtekAdapter = args.getBoolean("is_realtek_adapter");
    }

}

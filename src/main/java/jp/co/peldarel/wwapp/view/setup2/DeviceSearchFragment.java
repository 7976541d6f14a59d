/*
 * Shows a setup-wizard screen with a step progress bar, a scaled animated guide image and two
 * buttons. The first button shows a connecting dialog and restarts the dispatcher with this
 * fragment as listener. onComplete then reads the MAC of device, dismisses the dialog and looks
 * for that MAC among the returned items. Found leads to the home fragment; not found shows an
 * error alert that either opens the FAQ or pops to root. The second button shows help text and
 * then moves on to WizardStep4Fragment. The public fields are read in onCreateView and onComplete,
 * so the caller sets them before the view is created.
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class DeviceSearchFragment extends Fragment implements View.OnTouchListener, EventListener {
    private MainActivity activity;
    /**
     * When false, onCreateView hides both the progress bar and the image layer.
     */
    public boolean showProgress = true;
    /**
     * Current step on a bar whose maximum is 10, so a value of 4 fills 40%.
     */
    public int progress;
    public String title = "";
    private Dialog connectingDialog;
    private String mac;
    /**
     * Must be set before the first button is pressed, since onComplete looks up this node's
     * basic-info values.
     */
    public DeviceNode device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_select_device, container, false);
        activity = (MainActivity) getActivity();

        // Created with each view, shown by the first button and dismissed in onComplete; it cannot
        // be cancelled by the user.
        connectingDialog = new Dialog(activity, R.style.Theme_Dialog_BaseCustomDialog);
        connectingDialog.setContentView(R.layout.dialog_try_connect);
        connectingDialog.setCancelable(false);

        ProgressBar p = (ProgressBar) layout.findViewById(R.id.progress_step);
        p.setMax(10);
        p.setProgress(progress);

        Bitmap b = BitmapFactory.decodeResource(getActivity()
                .getResources(), R.drawable.manual_op_mirui);
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // 32 dp of total horizontal margin in pixels; at density 2.0 this is 64 px.
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        int width = size.x - padding;
        // Keeps the bitmap's aspect ratio: a 600x300 image on a 1080 px screen with 64 px padding
        // gives width 1016 and height 300 * 1016 / 600 = 508.
        int height = (int) (b.getHeight() * ((float) width / b.getWidth()));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, width, height, true);
        // The scaled copy is only read for its height, which matches the computed height.
        int barHeight = scaledBitmap.getHeight();

        GifImageView gifImage = (GifImageView) layout
                .findViewById(R.id.gif_image);
        gifImage.setGif(R.drawable.manual_op_mirui, width, height);
        // Reserves room for the animation at its scaled height.
        gifImage.setMinimumHeight(barHeight);

        FrameLayout a = (FrameLayout) layout.findViewById(R.id.image_layer);
        if (!showProgress) {
            p.setVisibility(View.GONE);
            a.setVisibility(View.GONE);
        }

        Button firstButton = (Button) layout.findViewById(R.id.first_button);
        firstButton.setOnTouchListener(this);
        firstButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connectingDialog.show();

                // This fragment is the listener, so the search result arrives in onComplete.
                DeviceSession.getDispatcher().restart(DeviceSearchFragment.this, null);
            }
        });

        Button secondButton = (Button) layout.findViewById(R.id.second_button);
        secondButton.setOnTouchListener(this);
        secondButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.dialog_need_help_title);
                // Three help messages, each followed by a blank line.
                builder.setMessage(getString(R.string.dialog_need_help_message1)
                        + "\n\n"
                        + getString(R.string.dialog_need_help_message2)
                        + "\n\n"
                        + getString(R.string.dialog_need_help_message3)
                        + "\n\n");

                builder.setPositiveButton(R.string.dlg_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                activity.showFragmentWithBack(new WizardStep4Fragment(), true);
                            }
                        });
                builder.show();
            }
        });

        // The title comes from the caller-set field, which is empty by default.
        activity.setTitleAndNavMode(title, 2);
        return layout;
    }

    /**
     * Gives press feedback by swapping the background. It shows the pressed drawable on down and
     * the normal one on up or cancel. It also restores the normal drawable whenever the touch lies
     * outside the view, even while the finger is still down. Returns false so the click listener
     * still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!ControlUtils.isTouchInside(event, v)) {
            v.setBackgroundResource(R.drawable.custom_button);
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.drawable.custom_button);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.drawable.custom_button_pressed);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.drawable.custom_button);
        }

        return false;
    }

    @Override
    public void onReceive(InfoProvider provider) {

    }

    @Override
    public void onComplete(InfoProvider provider) {
        // The MAC of the node this screen was opened for; returned items are matched against it.
        HashMap<String, String> rsMap = DeviceSession.getListenerRegistry().findListener(device, MessageType.DKBasicInfo).getValues();
        mac = rsMap.get("mac");

        // Dismissal is posted to the UI handler and happens before the result is examined, so the
        // dialog closes in both branches.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                connectingDialog.dismiss();
            }
        });

        boolean isExist = false;
        // Every item is checked and no early exit is taken; an empty list means not found.
        for (DeviceNode devNode : provider.getItems()) {
            HashMap<String, String> rsMapNew = DeviceSession.getListenerRegistry().findListener(devNode, MessageType.DKBasicInfo).getValues();
            String mac = rsMapNew.get("mac");

            if (this.mac.equals(mac)) {
                isExist = true;
            }
        }

        if (isExist) {
            // isAdded keeps navigation from running after the fragment has been removed while the
            // search was in progress.
            if (isAdded() && MainActivity.isInForeground()) {
                activity.showFragment(MainActivity.getHomeFragment());
            }
        } else {
            if (MainActivity.isInForeground()) {
                // The alert is built inside the posted runnable. isAdded is checked again when it
                // runs, because the fragment can be detached between the post and the run.
                MainActivity.uiHandler.post(new Runnable() {
                    public void run() {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setTitle(R.string.dlg_title_error);
                            builder.setMessage(R.string.PARAM_ERR);

                            builder.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each button checks attachment again, since the alert can be
                                    // tapped after the fragment has been removed.
                                    if (isAdded()) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        // Opens the region's FAQ page through the activity.
                                        activity.openUrl(RegionUtil.getFaqUrl());
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isAdded()) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.popToRoot();
                                    }
                                }
                            });

                            builder.show();
                        }
                    }
                });
            }
        }
    }
}

/*
 * Builds the start menu from R.layout.menu_buttons and handles its four buttons. The first button
 * opens either the exit confirmation or the login screen, depending on whether the net controller
 * reports an active session. The other three open the mode fragment, the setup mode selection and
 * the FAQ address. The panel is both the click and the touch listener for every button, so press
 * feedback and navigation are handled by one object. Call getView each time the panel is shown,
 * because only getView changes button visibility to match the current session.
 */
package jp.co.peldarel.wwapp.view.common;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import jp.co.peldarel.wwapp.view.lock.LoginFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class ButtonPanel implements View.OnClickListener, View.OnTouchListener {
    private MainActivity activity;
    private LinearLayout root;
    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;
    private Button quaternaryButton;
    private TextView statusText;

    /**
     * Inflates with attachToRoot false, so the caller decides where the layout goes. The status
     * and button labels are set here from the current session state, but visibility is left to
     * getView.
     */
    public ButtonPanel(MainActivity mainActivity, LayoutInflater inflater, ViewGroup container) {
        activity = mainActivity;
        root = (LinearLayout) inflater.inflate(R.layout.menu_buttons, container, false);
        primaryButton = (Button) root.findViewById(R.id.btnLogin);
        primaryButton.setOnTouchListener(this);
        primaryButton.setOnClickListener(this);
        secondaryButton = (Button) root.findViewById(R.id.btnAirCon);
        secondaryButton.setOnTouchListener(this);
        secondaryButton.setOnClickListener(this);
        tertiaryButton = (Button) root.findViewById(R.id.btnSetup);
        tertiaryButton.setOnTouchListener(this);
        tertiaryButton.setOnClickListener(this);
        quaternaryButton = (Button) root.findViewById(R.id.btnFaq);
        quaternaryButton.setOnTouchListener(this);
        quaternaryButton.setOnClickListener(this);
        statusText = (TextView) root.findViewById(R.id.txt_login_status);
        if (MainActivity.getNetController().isSessionActive()) {
            statusText.setText(R.string.start_logged_in);
            primaryButton.setText(R.string.common_logout);
        } else {
            statusText.setText(R.string.start_not_loggedin);
            primaryButton.setText(R.string.common_login);
        }
    }

    /**
     * Reads the session state again on every call. With a session, only the first button stays
     * visible and it reads logout; without one, all four are visible. INVISIBLE keeps the space of
     * the hidden buttons in the layout.
     */
    public final LinearLayout getView() {
        if (MainActivity.getNetController().isSessionActive()) {
            secondaryButton.setVisibility(View.INVISIBLE);
            tertiaryButton.setVisibility(View.INVISIBLE);
            quaternaryButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.start_logged_in);
            primaryButton.setText(R.string.common_logout);
        } else {
            secondaryButton.setVisibility(View.VISIBLE);
            tertiaryButton.setVisibility(View.VISIBLE);
            quaternaryButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.start_not_loggedin);
            primaryButton.setText(R.string.common_login);
        }
        // A view may have only one parent, and adding a view that is still attached throws
        // IllegalStateException. The layout is therefore detached here so the same instance can be
        // placed in a new container.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
        return root;
    }

    @Override
    public final void onClick(View view) {
        // Views are matched by identity against the four button fields, so at most one branch runs
        // per click.
        if (view == primaryButton) {
            if (MainActivity.getNetController().isSessionActive()) {
                activity.showConfirmExitDialog();
            } else {
                activity.showFragmentWithBack(new LoginFragment(), true);
            }
        }
        if (view == secondaryButton) {
            activity.switchFragment(MainActivity.getModeFragment());
        }
        if (view == tertiaryButton) {
            activity.showFragmentWithBack(new jp.co.peldarel.wwapp.view.setup2.ModeSelectFragment(), true);
        }
        if (view == quaternaryButton) {
            activity.openUrl(RegionUtil.getFaqUrl());
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (!ControlUtils.isTouchInside(event, view)) {
            view.setBackgroundResource(R.drawable.button);
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.drawable.button);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.drawable.button_on);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.drawable.button);
        }
        // Returning false leaves the event unconsumed, so the button still processes it and
        // onClick fires. Returning true would stop every click on these buttons.
        return false;
    }
}

/*
 * Shows the terms-of-use page in a CustomWebView and, when requireScroll is set, lets the user
 * accept or decline it. onCreateView picks the page from the net controller's region and, for the
 * default region, from the night-mode bits. It then either wires the accept and decline buttons or
 * hides them for a read-only view. Accepting records termsOfUse in the login store and swaps in
 * the home fragment. Declining only shows a dialog, so the user stays on this screen.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.wwapp.view.common.CustomWebView;

public final class LicenseFragment extends Fragment implements View.OnClickListener {
    private Button acceptButton;
    private LinearLayout buttonLayout;
    private Button declineButton;
    private MainActivity mainActivity;
    /**
     * Must be set before onCreateView runs. When true, the button row, the scroll listener and the
     * click handlers are set up and the nav mode is 0. When false, the row is hidden and the nav
     * mode is 2.
     */
    public boolean requireScroll = false;

    /**
     * Gives the button press feedback through its background colour. It turns white on ACTION_DOWN
     * (0). It returns to newtheme_blue on ACTION_UP (1) or ACTION_CANCEL (3), or on ACTION_MOVE
     * (2) once the pointer leaves the view's 0..width by 0..height bounds.
     */
    private void setTouchHighlight(Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == 0) {
                    button.setBackgroundColor(LicenseFragment.this.mainActivity.getResources().getColor(R.color.white));
                }
                if (motionEvent.getAction() == 2 && (motionEvent.getX() < 0.0f || motionEvent.getX() > ((float) view.getWidth()) || motionEvent.getY() < 0.0f || motionEvent.getY() > ((float) view.getHeight()))) {
                    button.setBackgroundColor(LicenseFragment.this.mainActivity.getResources().getColor(R.color.newtheme_blue));
                }
                if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                    button.setBackgroundColor(LicenseFragment.this.mainActivity.getResources().getColor(R.color.newtheme_blue));
                }
                // Returning false leaves the event unconsumed, so the button still runs its normal
                // press handling and onClick still fires.
                return false;
            }
        });
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAccept:
                // termsOfUse is set before the transaction, so the flag is already true when the
                // home fragment replaces this one in latest_unit_list.
                MainActivity.netController.loginStore.termsOfUse = true;
                this.mainActivity.transaction = this.mainActivity.fragmentManager.beginTransaction();
                this.mainActivity.transaction.replace(R.id.latest_unit_list, MainActivity.homeFragment);
                this.mainActivity.transaction.commit();
                return;
            case R.id.buttonDecline:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
                // A null listener makes Yes just dismiss the dialog. Because setCancelable(false)
                // is used, Back cannot close it, and the fragment stays on screen either way.
                builder.setPositiveButton(R.string.yes, null);
                builder.setMessage(R.string.must_accept_to_use);
                builder.setCancelable(false);
                builder.show();
                return;
            default:
                return;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_license_agreement, viewGroup, false);
        this.mainActivity = (MainActivity) getActivity();
        CustomWebView customWebView = (CustomWebView) inflate.findViewById(R.id.license_agreement_text);
        customWebView.getSettings().setJavaScriptEnabled(true);
        // setAllowUniversalAccessFromFileURLs exists only from API 16, so older devices keep the
        // WebView default.
        if (Build.VERSION.SDK_INT >= 16) {
            customWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Night mode bits of the UI configuration (0x20 means dark)
        int currentMode = 16;
        // Below API 23 currentMode keeps 16, which never equals 32, so the default region always
        // gets the light page there.
        if (Build.VERSION.SDK_INT >= 23) {
            currentMode = getContext().getResources().getConfiguration().uiMode & 48;
        }
        if (this.mainActivity != null) {
            String str;
            // The us and eu regions each have one fixed page whatever the night mode. Every other
            // region chooses between the dark and light asset pages.
            switch (MainActivity.getNetController().region) {
                case us:
                    str = "file:///android_asset/PeldarelClick-WrapLicense.htm";
                    break;
                case eu:
                    str = "file:///android_res/raw/terms_of_use.htm";
                    break;
                default:
                    str = currentMode == 32 ? "file:///android_asset/license_ao_dark.htm" : "file:///android_asset/license_ao.htm";
                    break;
            }
            customWebView.loadUrl(str);
        }
        this.buttonLayout = (LinearLayout) inflate.findViewById(R.id.lay_license_agree_decline);
        if (this.requireScroll) {
            // This listener is the only code in this class that enables the accept button and
            // recolours its text.
            customWebView.setOnScrollListener(new CustomWebView.ScrollListener() {
                @Override
                public final void onNearBottom() {
                    LicenseFragment.this.acceptButton.setEnabled(true);
                    LicenseFragment.this.acceptButton.setTextColor(LicenseFragment.this.mainActivity.getResources().getColor(R.color.common_background_color));
                }
            });
            // 0 is View.VISIBLE.
            this.buttonLayout.setVisibility(0);
            this.acceptButton = (Button) inflate.findViewById(R.id.buttonAccept);
            this.acceptButton.setOnClickListener(this);
            setTouchHighlight(this.acceptButton);
            this.declineButton = (Button) inflate.findViewById(R.id.buttonDecline);
            this.declineButton.setOnClickListener(this);
            setTouchHighlight(this.declineButton);
            this.mainActivity.setTitleAndNavMode(getString(R.string.terms_of_use), 0);
        } else {
            // 8 is View.GONE, so the button row takes no space when no choice is needed.
            this.buttonLayout.setVisibility(8);
            this.mainActivity.setTitleAndNavMode(getString(R.string.terms_of_use), 2);
        }
        return inflate;
    }
}

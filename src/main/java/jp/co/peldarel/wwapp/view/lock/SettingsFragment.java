/*
 * Settings screen with rows for unit status, help, terms of use and logout, plus the app version
 * and a status icon. onClick opens a sub-screen for each row except logout. Logout asks for
 * confirmation, then clears the stored login history, the terms-of-use flag and the login and
 * session state through the net controller. The final step, logout(), runs at once when a session
 * is active. When the login override is enabled, it is postponed to onDestroyView through the
 * needsRestart flag.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.Locale;

import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.SettingsManager;
import jp.co.peldarel.dknetlib.info.model.Crypto;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;

public final class SettingsFragment extends Fragment implements View.OnClickListener {
    private LinearLayout logoutLayout;
    /**
     * Despite its name, this holds the unit status row; the terms-of-use row is held in
     * aboutLayout.
     */
    private LinearLayout termsLayout;
    /**
     * Icon inside the unit status row. It is set from isFahrenheit() when the view is created and
     * again after logout.
     */
    private ImageView statusIcon;
    private LinearLayout aboutLayout;
    private LinearLayout helpLayout;
    private TextView versionText;
    MainActivity mainActivity;
    /**
     * This flag is set when logout finishes while demo mode is on. The remaining logout
     * steps then wait for onDestroyView.
     */
    boolean needsRestart = false;

    /**
     * Final logout step: clears the remembered flag, resets the activity's status labels and
     * refreshes the home panel. The logout dialog calls it directly when a session is active;
     * otherwise onDestroyView calls it when needsRestart is set.
     */
    final void logout() {
        MainActivity.getNetController().setRemembered(false);
        mainActivity.resetStatusLabels();
        MainActivity.getHomeFragment().refresh();
    }

    /**
     * true shows the aptpl image and false shows the ptpl image. The caller passes isFahrenheit().
     */
    public final void setStatusIcon(boolean remember) {
        if (remember) {
            statusIcon.setImageResource(R.drawable.item_txt_aptpl);
        } else {
            statusIcon.setImageResource(R.drawable.item_txt_ptpl);
        }
    }

    public final void onClick(View view) {
        int id = view.getId();
        // Each row opens its screen with showFragmentWithBack(..., true). Help opens the
        // open-source screen, and terms of use opens the license screen.
        if (id == R.id.unit_status_layout) {
            UnitSelectFragment unitSelectFragment = new UnitSelectFragment();
            mainActivity.showFragmentWithBack(unitSelectFragment, true);
        } else if (id == R.id.help_layout) {
            OpenSourceFragment newFragment = new OpenSourceFragment();
            mainActivity.showFragmentWithBack(newFragment, true);
        } else if (id == R.id.terms_of_use_layout) {
            LicenseFragment licenseFragment = new LicenseFragment();
            mainActivity.showFragmentWithBack(licenseFragment, true);
        } else if (id == R.id.logout_layout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(getText(R.string.logoutYn));
            builder.setMessage(R.string.logout_message);
            builder.setPositiveButton(getString(R.string.logout_ok_btn), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    MainActivity mainActivity2 = mainActivity;
                    SettingsManager settings = MainActivity.getNetController().loginStore;
                    // History is cleared first. The stored per-account preferences below are
                    // removed only when a Crypto instance exists, because the account ids are
                    // stored encrypted.
                    settings.clearHistory();
                    Crypto crypto = Crypto.getInstance();
                    if (crypto != null) {
                        // Remove every stored account of the login history
                        SharedPreferences preferences = settings.context.getSharedPreferences("wwapp", 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        // For each slot index, the key is key_id_history_ plus a two-digit index
                        // plus _encrypted; for example, slot 3 gives key_id_history_03_encrypted.
                        // Its decrypted account id names the password, auto and checkbox entries
                        // removed with it. Slots whose decrypted id is empty keep their entries.
                        for (int i = 0; i < settings.history.slots.size(); i++) {
                            String accountId = crypto.decrypt(preferences.getString(String.format(Locale.getDefault(), "%s%02d%s",
                                    "key_id_history_", Integer.valueOf(i), "_encrypted"), ""));
                            if (!accountId.isEmpty()) {
                                editor.remove(String.format(Locale.getDefault(), "%s%02d%s", "key_id_history_", Integer.valueOf(i),
                                        "_encrypted"));
                                editor.remove(accountId + "_password_encrypted");
                                editor.remove(accountId + "_auto");
                                editor.remove(accountId + "_checkbox");
                            }
                        }
                        // All removals are applied in one batch, and only then are the in-memory
                        // slots emptied. The loop bound reads their count, so clearing them
                        // earlier would skip the loop.
                        editor.apply();
                        settings.history.slots.clear();
                    }
                    // Terms-of-use acceptance is dropped both in preferences and in memory.
                    SharedPreferences.Editor editor = settings.context.getSharedPreferences("wwapp", 0).edit();
                    editor.remove("isTermsOfUse");
                    editor.apply();
                    settings.termsOfUse = false;
                    // The temperature unit goes back to the one for region code "th".
                    settings.tempUnit = TemperatureCodec.levelForRegion(Region.fromCode("th"));
                    MainActivity.getNetController().resetLoginState();
                    MainActivity.getNetController().resetSession();

                    // The icon is refreshed after the temperature unit and the login state have
                    // been reset above.
                    setStatusIcon(MainActivity.getNetController().isFahrenheit());
                    MainActivity mainActivity3 = mainActivity;
                    // While demo mode is on, the logout call waits until this view is
                    // destroyed.
                    if (MainActivity.getNetController().loginOverride.enabled) {
                        // onDestroyView checks this flag, switches to the home panel and then runs
                        // logout().
                        needsRestart = true;
                        return;
                    }

                    MainActivity mainActivity4 = mainActivity;
                    // Without an active session, the final logout step is skipped.
                    if (MainActivity.getNetController().isSessionActive()) {
                        logout();
                    }
                }
            });
            // The negative button only closes the dialog and changes nothing.
            builder.setNegativeButton(getString(R.string.logout_no_btn), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.setting, container, false);
        logoutLayout = (LinearLayout) rootView.findViewById(R.id.logout_layout);
        logoutLayout.setOnClickListener(this);
        termsLayout = (LinearLayout) rootView.findViewById(R.id.unit_status_layout);
        termsLayout.setOnClickListener(this);
        statusIcon = (ImageView) rootView.findViewById(R.id.unit_status_icon);
        setStatusIcon(MainActivity.getNetController().isFahrenheit());
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.terms_of_use_layout);
        aboutLayout.setOnClickListener(this);
        helpLayout = (LinearLayout) rootView.findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(this);
        versionText = (TextView) rootView.findViewById(R.id.version_text);
        try {
            String packageName = getActivity().getPackageName();
            // Shows the package's version name. If the package cannot be found, the text is set
            // empty.
            String packageVersion = getActivity().getPackageManager().getPackageInfo(packageName, 1).versionName;
            versionText.setText(packageVersion);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("");
        }
        mainActivity.setTitleAndNavMode(getString(R.string.tab_setting), 2);
        return rootView;
    }

    public final void onDestroyView() {
        super.onDestroyView();
        // Deferred logout: switch to the home panel first, then run logout().
        if (needsRestart) {
            mainActivity.switchFragment(MainActivity.getHomeFragment());
            logout();
        }
    }
}

/*
 * Builds one list row for a unit from its basic info and its resolved state, and sets what tapping
 * the row does. Error, unauthenticated, locked and firmware-update states get a status icon and
 * open a dialog or a fragment. In every other state bindStatus chooses between a greyed row that
 * does nothing when tapped and a row that opens the single-unit view. The hasError and needsSetup
 * flags set here are read by ConsumptionFragment2 for its alert icon and errorUnits, and refresh
 * hides the status icon and runs bindStatus again.
 */
package jp.co.peldarel.wwapp.view.consumption;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class UnitItem {
    DeviceNode unit;
    LinearLayout itemView;
    private TextView nameView;
    MainActivity activity;
    private ImageView iconView;
    private LinearLayout itemLayout;
    private HashMap<String, String> basicInfo;
    private ImageView lpwIcon;
    /**
     * Set only by bindStatus, for units with a separate IPW capability; such units are collected
     * into errorUnits.
     */
    boolean needsSetup = false;

    private ImageView statusIcon;
    /**
     * True for every state handled by the named switch cases, and false for the default branch.
     */
    boolean hasError = false;

    private IconSelector iconResolver;

    /**
     * The row is built at once, so the unit's basic info must already be registered for its first
     * endpoint.
     */
    UnitItem(MainActivity activity1, LayoutInflater inflater1, DeviceNode unit1) {
        this.activity = activity1;
        this.iconResolver = new IconSelector();

        this.unit = unit1;
        itemView = this.createItemView(inflater1, unit1);
    }

    private LinearLayout createItemView(LayoutInflater inflater1, final DeviceNode unit1) {
        this.itemLayout = (LinearLayout)inflater1.inflate(R.layout.listitem_unit_list, null);

        // A NullPointerException, IllegalStateException or NumberFormatException (a basic info
        // without a numeric icon) stops the build part way. The partly filled row is still
        // returned, with the flags as they stood at that point.
        try {
            this.hasError = false;
            // The unit needs at least one endpoint; get(0) on an empty list throws
            // IndexOutOfBoundsException, which the catch below does not cover.
            this.basicInfo = DeviceSession.getListenerRegistry().findListener(unit1.endpoints.get(0), MessageType.DKBasicInfo).getValues();

            this.iconView = (ImageView)this.itemLayout.findViewById(R.id.imageview_unit_icon);
            this.iconView.setImageResource(iconResolver.iconFor(Integer.parseInt(basicInfo.get("icon")), this.unit));

            this.nameView = (TextView)this.itemLayout.findViewById(R.id.text_unit_name);
            this.nameView.setText(ControlUtils.getDisplayName(unit1));

            this.statusIcon = (ImageView)this.itemLayout.findViewById(R.id.alert_icon);

            this.lpwIcon = (ImageView)this.itemLayout.findViewById(R.id.lpw_sign);

            final UnitState unitState;
            // Aircon and GPF units both resolve with the demand flag taken from config.readOnly,
            // and every other category uses the plain resolve.
            DeviceType type = this.unit.config.address.category;
            if (type == DeviceType.Aircon) {
                unitState = UnitState.resolveWithDemand(this.unit, this.unit.config.readOnly);
            } else if (type == DeviceType.GPF) {
                unitState = UnitState.resolveWithDemand(this.unit, this.unit.config.readOnly);
            } else {
                unitState = UnitState.resolve(this.unit);
            }

            // These four states grey out the row with the alternate icon and a red exclamation;
            // the row stays clickable and shows the dialog that fits the state.
            switch (unitState) {
                case NETWORK_ERROR:
                case UNIT_ERROR:
                case COM_ERROR:
                case COMMON_DEFAULT: {
                    this.hasError = true;
                    this.setTouchFeedback(this.itemLayout, false);
                    this.iconView.setImageResource(iconResolver.altIconFor(Integer.parseInt(basicInfo.get("icon")), this.unit));
                    this.nameView.setTextColor(activity.getResources().getColor(R.color.c_a8a8a8));
                    this.statusIcon.setImageResource(R.drawable.icon_exclamation_red);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    this.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A network error shows the retry dialog for read-only units and the
                            // navigation dialog for the others.
                            if (unitState == UnitState.NETWORK_ERROR) {
                                if (unit1.config.readOnly) {
                                    DialogManager.getInstance().showRetryDialog(0);
                                } else {
                                    DialogManager.getInstance().showNavigationDialog(0);
                                }
                            }

                            if (unitState == UnitState.UNIT_ERROR) {
                                DialogManager.getInstance().showNoticeDialog();
                            }

                            if (unitState == UnitState.COM_ERROR) {
                                DialogManager.getInstance().showAlertDialog();
                            }

                            if (unitState == UnitState.COMMON_DEFAULT) {
                                // Only this state posts its dialog through the UI handler; the
                                // other three show theirs directly from the click.
                                MainActivity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().showInfoDialog();
                                    }
                                });
                            }
                         }
                    });
                    break;
                }
                case UNIT_UNAUTHENTICATED: {
                    this.hasError = true;
                    this.statusIcon.setImageResource(R.drawable.exclamation);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    this.setTouchFeedback(this.itemLayout, false);
                    this.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AccountPasswordFragment fragment = new AccountPasswordFragment();
                            fragment.device = unit1;
                            // This row item goes with the fragment, as it does for the lock-code
                            // screen below.
                            fragment.consumptionFragment = UnitItem.this;
                            activity.showFragmentWithBack(fragment, true);
                        }
                    });
                    break;
                }
                case UNIT_LOCKED: {
                    this.hasError = true;
                    this.statusIcon.setImageResource(R.drawable.icon_lock_red);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    this.setTouchFeedback(this.itemLayout, false);

                    this.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LockCodeFragment unitLockFragment = new LockCodeFragment();
                            unitLockFragment.unit = unit1;
                            unitLockFragment.consumptionController = UnitItem.this;
                            activity.showFragmentWithBack(unitLockFragment, true);
                        }
                    });
                    break;
                }
                case FW_UPDATE: {
                    this.hasError = true;
                    this.statusIcon.setImageResource(R.drawable.icon_firmware_update);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    this.setTouchFeedback(this.itemLayout, false);
                    this.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceInfoFragment fragment = new DeviceInfoFragment();
                            fragment.unit = unit1;
                            activity.showFragmentWithBack(fragment, true);
                        }
                    });
                    break;
                }
                // Every state without its own case goes through bindStatus, the same path that
                // refresh uses later.
                default: {
                    this.bindStatus();
                    break;
                }
            }
        } catch (NullPointerException | IllegalStateException | NumberFormatException ex) {}

        return this.itemLayout;
    }

    /**
     * With ret true the touch listener consumes each event, so the view never sees the tap and its
     * click listener cannot fire; with false the press highlight shows and the click still goes
     * through.
     */
    private void setTouchFeedback(final LinearLayout layout, final boolean ret) {
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 0) {
                    layout.setBackgroundColor(activity.getResources().getColor(R.color.c_cc7f7f7f));
                }

                if (event.getAction() == 2) {
                    if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
                        layout.setBackgroundColor(0x00000000);
                    }
                }

                if (event.getAction() == 1 || event.getAction() == 3) {
                    layout.setBackgroundColor(0x00000000);
                }

                return ret;
            }
        });
    }

    private void bindStatus() {
        // Capabilities come from the unit's first endpoint and are cast to DeviceCapability; a
        // null result makes the next line throw NullPointerException.
        DeviceCapability caps = (DeviceCapability) DeviceSession.getEventBus().load(this.unit.endpoints.get(0));
        // Without a separate IPW the row is greyed and takes every touch, so it is not clickable;
        // with one it opens the single-unit view and sets needsSetup.
        if (!caps.hasSeparateIpw()) {
            this.setTouchFeedback(this.itemLayout, true);
            this.iconView.setImageResource(iconResolver.altIconFor(Integer.parseInt(basicInfo.get("icon")), this.unit));
            this.nameView.setTextColor(this.activity.getResources().getColor(R.color.c_a8a8a8));
        } else {
            this.setTouchFeedback(this.itemLayout, false);
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the dispatcher's periodic refresh before leaving the list, as the
                    // overlay click in ConsumptionFragment2 does.
                    DeviceSession.getDispatcher().cancelRefresh();

                    SingleUnitConsumptionView fragment = new SingleUnitConsumptionView();
                    fragment.unit = unit;
                    activity.showFragmentWithBack(fragment, true);
                }
            });
            this.needsSetup = true;
        }

        // The wifi icon appears only for a non-null, non-empty "lpw" credential; nothing here
        // hides it again, so a refresh never removes it.
        if (this.unit.getCredentialMap().containsKey("lpw") && this.unit.getCredentialMap().get("lpw") != null
                && !((String) this.unit.getCredentialMap().get("lpw")).equals("")) {
            this.lpwIcon.setImageResource(R.drawable.icon_wifi);
            this.lpwIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the status icon and runs bindStatus again; hasError, needsSetup and any click listener
     * set before are not reset here.
     */
    public void refresh() {
        this.statusIcon.setVisibility(View.GONE);

        this.bindStatus();
    }
}

/*
 * Lets the user choose which units belong to a named group and sends that choice to each unit.
 * onCreateView lists every unit that is ungrouped or already carries originalName as a checkbox
 * row, pre-checks the current members, and keeps selectedUnits, deselectedUnits and
 * originalSelected in step with the checkboxes. The toolbar confirm button sends a DKGroupSetting
 * request to each selected unit with the typed name and en_grp "1", and to each deselected unit
 * with an empty name and "0". The apply button sends "0" to every original member. Each request
 * carries a GroupSettingCallback that bumps completedCount and may add to failedUnits, while a
 * background thread polls that count and then, on the UI thread, either lists the failures or pops
 * the back stack. originalName must be non-null and, with existingNames and readOnly, set before
 * onCreateView runs.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class GroupEditFragment extends Fragment implements TextWatcher, View.OnTouchListener {
    /**
     * Group name being edited; when it is an empty string no unit is pre-checked, and the name
     * field starts with this text.
     */
    String originalName;
    boolean readOnly;
    /**
     * Set only after every row is built, so the checkbox listener ignores the setChecked calls
     * made during setup.
     */
    private boolean initialized = false;
    /**
     * Units currently checked; on confirm each is sent the typed name with en_grp "1", and confirm
     * is enabled only while this list is non-empty.
     */
    private ArrayList<DeviceNode> selectedUnits = new ArrayList<>();
    /**
     * Paired units the user unchecked; on confirm each is sent an empty name with en_grp "0".
     * Unpaired units never enter this list.
     */
    private ArrayList<DeviceNode> deselectedUnits = new ArrayList<>();
    /**
     * Tracks whether no unit is checked, read by afterTextChanged to decide whether confirm may be
     * enabled.
     */
    private boolean noneSelected = true;
    /**
     * Rows shown, sorted by display name: units whose first endpoint node name equals
     * originalName, plus every unpaired unit.
     */
    private ArrayList<DeviceNode> units = new ArrayList<>();
    /**
     * Names the confirm button rejects as taken; originalName is removed in onCreateView so saving
     * under the same name passes.
     */
    ArrayList<String> existingNames = new ArrayList<>();
    /**
     * Responses received for the current batch; callbacks raise it through incrementCompleted, and
     * the polling thread reads it and resets it to 0.
     */
    private volatile int completedCount = 0;
    /**
     * Display names of units whose response had a status the callback does not otherwise handle;
     * filled by GroupSettingCallback and cleared once shown.
     */
    ArrayList<String> failedUnits = new ArrayList<>();
    /**
     * Units that were members when the screen opened; the apply button sends en_grp "0" to each of
     * them.
     */
    private ArrayList<DeviceNode> originalSelected = new ArrayList<>();
    private EditText nameField;
    /**
     * True while the name field is empty, read by the checkbox listener so ticking a unit cannot
     * enable confirm without a name.
     */
    private boolean nameEmpty;
    private Button applyButton;
    private ImageButton confirmButton;
    private Dialog progressDialog;
    private MainActivity activity;
    private FragmentManager fragmentManager;
    private LinearLayout focusLayout;
    /**
     * Blocks a second confirm or apply tap until the polling thread has finished the current
     * batch.
     */
    private boolean busy = false;
    /**
     * Set when the name field gains focus, so a tap elsewhere knows to move focus to focusLayout.
     */
    private boolean nameFocused = false;

    /**
     * Synchronized because completedCount++ on a volatile field is a separate read and write; if
     * callbacks run on different threads, two increments could otherwise count as one and the wait
     * loop would never reach its target.
     */
    final synchronized void incrementCompleted() {
        completedCount++;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (nameField.getText().length() == 0) {
            confirmButton.setEnabled(false);
            nameEmpty = true;
        } else if (noneSelected) {
            confirmButton.setEnabled(false);
            nameEmpty = false;
        } else {
            confirmButton.setEnabled(true);
            nameEmpty = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_title_menu, menu);
        MenuItem item = menu.findItem(R.id.tab_title_item_icon);
        confirmButton = (ImageButton) item.getActionView();
        confirmButton.setImageResource(R.drawable.fragment_climate_list_icon3_3);
        boolean textNotEmpty;
        if (nameField.getText().toString().length() != 0) {
            textNotEmpty = true;
        } else {
            textNotEmpty = false;
        }
        if (!textNotEmpty || selectedUnits.size() == 0) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
        // Alpha 0 makes the background fully transparent, so only the icon shows.
        confirmButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // A tap with nothing checked or an empty name does nothing beyond hiding the
                // keyboard.
                if (selectedUnits.size() != 0 && nameField.getText().length() != 0) {
                    // Exact, case-sensitive match against existingNames; a name already taken goes
                    // to the error dialog below.
                    if (!existingNames.contains(nameField.getText().toString())) {
                        busy = true;
                        progressDialog.show();

                        // Every checked unit, including ones already in the group, is sent the
                        // name again with en_grp "1".
                        for (DeviceNode unit : selectedUnits) {

                            Envelope envelope = new ModeHolder();
                            envelope.id = RequestMode.GROUP;
                            envelope.callback = new GroupSettingCallback(GroupEditFragment.this, "1", unit, nameField.getText().toString());
                            HashMap<String, String> params = new HashMap<>();
                            params.put("grp_name", nameField.getText().toString());
                            params.put("en_grp", "1");
                            Message2 message = new Message2();
                            message.setType(MessageType.DKGroupSetting);
                            message.setParams(params);

                            envelope.result = message;

                            // Each request's outcome is reported to the GroupSettingCallback set
                            // on its envelope, and that callback is what the counting thread below
                            // waits on.
                            DeviceSession.getTransport().handleRequestRetry(unit, envelope);
                        }

                        for (DeviceNode unit : deselectedUnits) {

                            Envelope envelope = new ModeHolder();
                            envelope.id = RequestMode.GROUP;
                            envelope.callback = new GroupSettingCallback(GroupEditFragment.this, "0", unit, "");
                            HashMap<String, String> params = new HashMap<>();
                            params.put("grp_name", "");
                            params.put("en_grp", "0");
                            Message2 message = new Message2();
                            message.setType(MessageType.DKGroupSetting);
                            message.setParams(params);

                            envelope.result = message;

                            DeviceSession.getTransport().handleRequestRetry(unit, envelope);
                        }

                        // After a further 1000 ms this thread releases busy and posts the result
                        // handling to the UI thread. The wait runs on this thread, not the UI thread.
                        Thread thread = new Thread() {
                            public void run() {
                                // Polls every 100 ms until there is one response per request sent;
                                // for example 3 checked and 1 unchecked unit wait for
                                // completedCount to reach 4. If a response never arrives, the loop
                                // never ends and busy stays true.
                                while (completedCount < selectedUnits.size() + deselectedUnits.size()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // Reset before the next batch so this batch's count does not carry
                                // over.
                                completedCount = 0;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                busy = false;

                               MainActivity.uiHandler.post(new Runnable() {
                                   public void run() {
                                       progressDialog.dismiss();
                                       // With failures, the screen stays open until the user
                                       // presses OK, which then pops the back stack.
                                       if (failedUnits.size() > 0) {
                                           StringBuilder unitList = new StringBuilder();
                                           for (String unitName : failedUnits) {
                                               unitList.append(unitName).append("\n");
                                           }
                                           final String units = unitList.toString();
                                           AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                           final AlertDialog.Builder finalBuilder = builder;
                                           // Not cancelable, so the OK button is the only way to
                                           // close it.
                                           builder.setCancelable(false);
                                           builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   if (fragmentManager.getBackStackEntryCount() > 0) {
                                                       try {
                                                           fragmentManager.popBackStack();
                                                       } catch (IllegalStateException ex) {
                                                       }
                                                   }
                                               }
                                           });

                                           builder.setTitle(R.string.error_dialog_title);
                                           // Each failed unit's display name goes on its own line,
                                           // after a blank line that follows the message.
                                           builder.setMessage(getResources().getString(R.string.unit_control_fail_msg) + "\n\n" + units);
                                           // The dialog is shown through a further post instead of
                                           // directly from this runnable.
                                           MainActivity.uiHandler.post(new Runnable() {
                                               public void run() {
                                                   finalBuilder.show();
                                               }
                                           });
                                           // Cleared right after the message is built, so a later
                                           // attempt starts with an empty list.
                                           failedUnits.clear();
                                           return;
                                       }
                                       // Without failures the screen closes at once; an
                                       // IllegalStateException from popBackStack is swallowed and
                                       // the screen stays in place.
                                       if (fragmentManager.getBackStackEntryCount() > 0) {
                                           try {
                                               fragmentManager.popBackStack();
                                           } catch (IllegalStateException e) {

                                           }
                                       }
                                   }
                                });
                            }
                        };
                        thread.start();
                    } else {
                        // the entered name is already used by another group
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error_dialog_title);
                        builder.setMessage(2131623978);
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lists, selections and originalSelected are cleared first, then rows are added, sorted
        // and pre-checked, and initialized is set last.
        View view = inflater.inflate(R.layout.fragment_lock_group_edit, container, false);
        activity = (MainActivity) getActivity();

        focusLayout = (LinearLayout) view.findViewById(R.id.focus_layout);
        focusLayout.setOnTouchListener(this);

        fragmentManager = getFragmentManager();
        // The fragment's fields outlive its view, so without this clearing a re-created view would
        // append duplicate entries to these lists.
        selectedUnits.clear();
        deselectedUnits.clear();
        originalSelected.clear();
        units.clear();

        setHasOptionsMenu(true);

        // Removes the current name so that keeping the group's own name is not treated as a clash.
        existingNames.remove(originalName);

        // Not cancelable, so it stays up until the polling thread dismisses it.
        progressDialog = new Dialog(this.activity, R.style.ProgressDialogTheme);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(false);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.name_scroll_view);
        LinearLayout unitsLayout = new LinearLayout(this.activity);
        unitsLayout.setOrientation(LinearLayout.VERTICAL);


        applyButton = (Button) view.findViewById(R.id.button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                // busy is set before any request is sent, so a double tap sends only one batch.
                busy = true;
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                progressDialog.show();

                for (DeviceNode unit : originalSelected) {

                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.GROUP;
                    // Each original member is sent its own current node name with en_grp "0", and
                    // the callback stores that name on success.
                    envelope.callback = new GroupSettingCallback(GroupEditFragment.this, "0", unit, unit.endpoints.get(0).node.getName());
                    HashMap<String, String> params = new HashMap<>();
                    params.put("grp_name", unit.endpoints.get(0).node.getName());
                    params.put("en_grp", "0");
                    Message2 message = new Message2();
                    message.setType(MessageType.DKGroupSetting);
                    message.setParams(params);

                    envelope.result = message;

                    DeviceSession.getTransport().handleRequestRetry(unit, envelope);
                }

                Thread thread = new Thread() {
                    public void run() {
                        // Waits for one response per original member; with no members the loop
                        // exits at once, and the screen closes after the 1000 ms pause.
                        while (completedCount < originalSelected.size()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        completedCount = 0;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        busy = false;

                        MainActivity.uiHandler.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                if (failedUnits.size() > 0) {
                                    StringBuilder unitList = new StringBuilder();
                                    for (String unitName : failedUnits) {
                                        unitList.append(unitName).append("\n");
                                    }
                                    final String units = unitList.toString();
                                    MainActivity.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogManager dialogManager = DialogManager.getInstance();
                                            // Failures here go to DialogManager instead of a local
                                            // dialog, and this path does not pop the back stack
                                            // itself.
                                            dialogManager.showMessageDialog(1, units);
                                        }
                                    });
                                    failedUnits.clear();
                                    return;
                                }
                                if (fragmentManager.getBackStackEntryCount() > 0) {
                                    try {
                                        fragmentManager.popBackStack();
                                    } catch (IllegalStateException e) {

                                    }
                                }
                            }
                        });
                    }
                };
                thread.start();
            }
        });
        applyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores the normal colour once the finger leaves the button, on cancel and on
                // release, and shows the pressed colour on ACTION_DOWN. Returning false lets the
                // click listener still fire.
                if (!ControlUtils.isTouchInside(event, v)) {
                    applyButton.setBackgroundColor(getActivity().getResources().getColor(R.color.layout_framelayout_apply_button));
                }
                if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                    applyButton.setBackgroundColor(getActivity().getResources().getColor(R.color.layout_framelayout_apply_button));
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    applyButton.setBackgroundColor(getActivity().getResources().getColor(R.color.layout_framelayout_apply_button_press));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    applyButton.setBackgroundColor(getActivity().getResources().getColor(R.color.layout_framelayout_apply_button));
                }
                return false;
            }
        });
        // readOnly must be set before the view is built, because it is read only here and in the
        // focus listener.
        if (readOnly) {
            activity.setTitleAndNavMode(getString(R.string.control_unit), 2);
            applyButton.setVisibility(View.GONE);
        } else {
            activity.setTitleAndNavMode(getString(R.string.group_control_decide_btn), 2);
            applyButton.setVisibility(View.VISIBLE);
        }

        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean isAlphaNum = false;
                for (int i = 0; i < source.toString().length(); i++) {
                    if (Character.isHighSurrogate(source.toString().charAt(i)) || Character.isLowSurrogate(source.toString().charAt(i))) {
                        isAlphaNum = false;
                        break;
                    }
                    String ch = String.valueOf(source.toString().charAt(i));
                    if (ch.matches("^[ -~]+$") || ch.matches("^[\u00a1-\u00ac]+$") || ch.matches("^[\u00ae-\u00af]+$") || ch.matches("^[\u00b0-\u00ff]+$") || ch.matches("^[\u0100-\udfff]+$") || ch.matches("^[\uf900-\uffef]+$")) {
                        isAlphaNum = true;
                        continue;
                    } else {
                        isAlphaNum = false;
                        break;
                    }
                }
                if (isAlphaNum)
                    return source;
                return "";
            }
        };
        // Runs the character filter first, then caps the field at 16 chars.
        InputFilter[] nameFilters = {filter, new InputFilter.LengthFilter(16)};

        nameField = (EditText) view.findViewById(R.id.name_field);
        // The initial text is set before the watcher is added, so afterTextChanged, which touches
        // confirmButton, is not triggered by it.
        nameField.setText(originalName);
        nameField.addTextChangedListener(this);
        nameField.setFilters(nameFilters);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // While the field is being edited the apply button is hidden. On losing focus the
                // keyboard is closed and, unless readOnly, the button returns after a 150 ms sleep
                // inside the posted runnable.
                if (hasFocus) {
                    nameFocused = true;
                    applyButton.setVisibility(View.GONE);
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if (!readOnly) {
                        MainActivity.uiHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(150);
                                } catch (InterruptedException e) {
                                }
                                applyButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });

        // Apart from this starting value, nameEmpty is only updated by afterTextChanged.
        if (originalName.length() == 0) nameEmpty = true;
        final IconSelector ci = new IconSelector();

        // collect units that belong to this group or to no group
        for (DeviceNode unit : DeviceSession.getDispatcher().accounts) {
            // Expects every unit to have at least one endpoint. A unit qualifies if it already
            // carries this group's name or is unpaired, so units in other groups are not listed.
            if (originalName.equals(unit.endpoints.get(0).node.getName()) || !unit.config.paired) {
                units.add(unit);
            }
        }

        // sort units array
        Collections.sort(units, new Comparator() {
            // Ordered by display name with String.compareTo, so the order is case-sensitive and
            // goes by UTF-16 code unit.
            public int compare(Object lhs, Object rhs) {
                DeviceNode unitLeft = (DeviceNode) lhs;
                DeviceNode unitRight = (DeviceNode) rhs;
                String left = ControlUtils.getDisplayName(unitLeft);
                String right = ControlUtils.getDisplayName(unitRight);
                return left.compareTo(right);
            }
        });

        // for each unit
        for (final DeviceNode unit : units) {

            final LinearLayout unitLayout = (LinearLayout) inflater.inflate(R.layout.common_climate_panel_layout4_3, null);
            final CheckBox checkBox = (CheckBox) unitLayout.findViewById(R.id.common_climate_panel_3_7);
            // Same pressed-colour feedback as the apply button; on ACTION_UP it also moves focus
            // off the name field if the field had it.
            unitLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!ControlUtils.isTouchInside(event, v)) {
                        unitLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.common_climate_panel_3_1));
                    }
                    if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                        unitLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.common_climate_panel_3_1));
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        unitLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.common_climate_panel_3_press));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        unitLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.common_climate_panel_3_1));
                        if (nameFocused) {
                            focusLayout.requestFocus();
                            nameFocused = false;
                        }
                    }
                    return false;
                }
            });
            unitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a row with a disabled checkbox are ignored. Checking sets
                    // noneSelected at once, and the checkbox listener then updates the lists.
                    if (checkBox.isEnabled()) {
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                            noneSelected = false;
                        }
                    }
                }
            });
            TextView nameView = (TextView) unitLayout.findViewById(R.id.unit_control_device_name);
            nameView.setText(ControlUtils.getDisplayName(unit));

            // Latest basic-info values for the unit. The "icon" entry picks the icon, and a
            // missing or non-numeric value falls back to 0 because Integer.parseInt throws
            // NumberFormatException in both cases.
            HashMap<String, String> basicInfoValues = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo).getValues();

            // only reachable aircons stay selectable; all other units are shown disabled
            int altIcon;
            ImageView icon = (ImageView) unitLayout.findViewById(R.id.unit_control_device_icon);
            if (unit.config.address.category == DeviceType.Aircon) {
                int initIcon;
                try {
                    initIcon = Integer.parseInt(basicInfoValues.get("icon"));
                } catch (NumberFormatException e) {
                    initIcon = 0;
                }

                // NETWORK_ERROR, UNIT_UNAUTHENTICATED and UNIT_LOCKED get the alternate icon. Any
                // other state gets the normal icon, the enabled text colour and -1 as the
                // selectable marker.
                switch(UnitState.resolveWithDemand(unit, false)) {
                    case NETWORK_ERROR:
                    case UNIT_UNAUTHENTICATED:
                    case UNIT_LOCKED:
                        altIcon = ci.altIconFor(initIcon, unit);
                        break;
                    default:
                        icon.setImageResource(ci.iconFor(initIcon, unit));
                        nameView.setTextColor(getResources().getColor(R.color.selectable_text_enabled));
                        altIcon = -1;
                        break;
                }
            } else {
                altIcon = ci.altIconFor(0, unit);
            }
            // Any value other than -1 disables the row: dimmed text and an invisible, disabled
            // checkbox, which also keeps the row out of the pre-check below.
            if (altIcon != -1) {
                icon.setImageResource(altIcon);
                nameView.setTextColor(getResources().getColor(R.color.unit_control_disabled_text));
                checkBox.setVisibility(View.INVISIBLE);
                checkBox.setEnabled(false);
            }
            // track selection changes
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking moves the unit from deselectedUnits to selectedUnits. Unchecking
                    // removes it from selectedUnits and, only for paired units, records it in
                    // deselectedUnits so confirm can clear its group. For example, unchecking a
                    // pre-checked member and then checking it again leaves it only in
                    // selectedUnits.
                    if (isChecked) {
                        if (deselectedUnits.contains(unit)) {
                            deselectedUnits.remove(unit);
                        }
                        selectedUnits.add(unit);
                    } else {
                        if (selectedUnits.contains(unit)) {
                            selectedUnits.remove(unit);
                        }
                        if (unit.config.paired) {
                            deselectedUnits.add(unit);
                        }
                    }
                    // Before initialized is set, confirmButton is left alone; afterwards confirm
                    // follows the afterTextChanged rule, using nameEmpty for the name.
                    if (initialized) {
                        if (selectedUnits.size() == 0) {
                            confirmButton.setEnabled(false);
                            noneSelected = true;
                        } else {
                            if (nameEmpty) {
                                confirmButton.setEnabled(false);
                            } else {
                                confirmButton.setEnabled(true);
                            }
                            noneSelected = false;
                        }
                    }

                }
            });
            // pre-check units that already belong to this group
            if (checkBox.getVisibility() == View.VISIBLE && !originalName.equals("") && unit.config.paired) {
                if (!unit.endpoints.get(0).node.getName().equals("")) {
                    // setChecked(true) fires the listener, which already adds the unit to
                    // selectedUnits, so the contains check below prevents a second entry.
                    checkBox.setChecked(true);
                    noneSelected = false;
                    if (!originalSelected.contains(unit)) {
                        // originalSelected keeps the starting membership for the apply button;
                        // later ticks do not change it.
                        originalSelected.add(unit);
                    }
                    if (!selectedUnits.contains(unit)) {
                        selectedUnits.add(unit);
                    }
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                checkBox.setChecked(false);
            }
            unitsLayout.addView(unitLayout);
        }
        scrollView.addView(unitsLayout);
        // From here on, checkbox changes update the confirm button.
        initialized = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any keyboard still tied to the name field when the view is torn down.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP && nameFocused) {
            focusLayout.requestFocus();
            nameFocused = false;
        }
        // otherwise do nothing
        return true;
    }
}

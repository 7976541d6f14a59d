/*
 * Handles touches on a popup list of ten fixed rows used to pick a stored login entry. Each row's
 * touch events go to onTouch, which uses updateHighlight to paint pressed and released colors and
 * to detect a release inside the row. On such a release the row's label text is looked up in the
 * login history, the DeviceSlot at that index in items goes to the listener, the row's id is
 * recorded as selected, and the popup is dismissed. The constructor does not set listener, and
 * while it stays null a pick only closes the popup.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class OptionPicker implements View.OnTouchListener {
    MainActivity activity;
    /**
     * Receives the chosen DeviceSlot; it is assigned from outside after construction and skipped
     * while null.
     */
    LoginFragment.OnIdSelectedListener listener;
    private PopupWindow popup;
    View root;
    ArrayList<DeviceSlot> items;
    EditText input;


    /**
     * Index i of rows, labels and icons holds the views with ids row(i+1), text(i+1) and
     * check(i+1), so labels[2] is the text shown in the row whose id is row3.
     */
    LinearLayout[] rows = new LinearLayout[10];
    TextView[] labels = new TextView[10];
    ImageView[] icons = new ImageView[10];
    /**
     * Keyed by row view id. The value is always true and only its presence matters; selectId keeps
     * at most one entry, which marks the last row picked.
     */
    HashMap<Integer, Boolean> selected = new HashMap<>();

    public OptionPicker(MainActivity activity, PopupWindow popup, View root, ArrayList<DeviceSlot> items, EditText input) {
        this.activity = activity;
        this.popup = popup;
        this.root = root;
        this.items = items;
        this.input = input;

        // Each of the ten row ids must exist under root, or setOnTouchListener throws
        // NullPointerException here.
        rows[0] = this.root.findViewById(R.id.row1);
        rows[0].setOnTouchListener(this);
        rows[1] = this.root.findViewById(R.id.row2);
        rows[1].setOnTouchListener(this);
        rows[2] = this.root.findViewById(R.id.row3);
        rows[2].setOnTouchListener(this);
        rows[3] = this.root.findViewById(R.id.row4);
        rows[3].setOnTouchListener(this);
        rows[4] = this.root.findViewById(R.id.row5);
        rows[4].setOnTouchListener(this);
        rows[5] = this.root.findViewById(R.id.row6);
        rows[5].setOnTouchListener(this);
        rows[6] = this.root.findViewById(R.id.row7);
        rows[6].setOnTouchListener(this);
        rows[7] = this.root.findViewById(R.id.row8);
        rows[7].setOnTouchListener(this);
        rows[8] = this.root.findViewById(R.id.row9);
        rows[8].setOnTouchListener(this);
        rows[9] = this.root.findViewById(R.id.row10);
        rows[9].setOnTouchListener(this);

        labels[0] = this.root.findViewById(R.id.text1);
        labels[1] = this.root.findViewById(R.id.text2);
        labels[2] = this.root.findViewById(R.id.text3);
        labels[3] = this.root.findViewById(R.id.text4);
        labels[4] = this.root.findViewById(R.id.text5);
        labels[5] = this.root.findViewById(R.id.text6);
        labels[6] = this.root.findViewById(R.id.text7);
        labels[7] = this.root.findViewById(R.id.text8);
        labels[8] = this.root.findViewById(R.id.text9);
        labels[9] = this.root.findViewById(R.id.text10);

        icons[0] = this.root.findViewById(R.id.check1);
        icons[1] = this.root.findViewById(R.id.check2);
        icons[2] = this.root.findViewById(R.id.check3);
        icons[3] = this.root.findViewById(R.id.check4);
        icons[4] = this.root.findViewById(R.id.check5);
        icons[5] = this.root.findViewById(R.id.check6);
        icons[6] = this.root.findViewById(R.id.check7);
        icons[7] = this.root.findViewById(R.id.check8);
        icons[8] = this.root.findViewById(R.id.check9);
        icons[9] = this.root.findViewById(R.id.check10);
    }

    private void selectId(int i) {
        // Clearing first removes the mark from whichever row was picked before.
        selected.clear();
        selected.put(i, true);
    }

    private void selectByLabel(String string) {
        // The label's position in loginStore is used as the index into items, so both lists must
        // be in the same order. A label missing from loginStore gives indexOfHistory -1, and get(-1)
        // throws IndexOutOfBoundsException.
        DeviceSlot selected = items.get(MainActivity.getNetController().loginStore.indexOfHistory(string));
        // Even with no listener set the lookup above still runs, so a label missing from
        // loginStore still throws.
        if(listener != null)
            listener.onIdSelected(selected);
    }

    // 行内で指を離した場合にtrueを返す
    private boolean updateHighlight(View v, MotionEvent event, boolean defVal) {
        // The hit-test is done once up front, although only the ACTION_UP branch uses it.
        boolean inside = ControlUtils.isTouchInside(event, v);
        // DOWN always paints the pressed color; MOVE and other actions change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(activity.getResources().getColor(R.color.dropdownitem_down));
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // defVal tells whether this row is the selected one. It chooses between the selected
            // and the plain background when the press is abandoned.
            v.setBackgroundColor(defVal ? activity.getResources().getColor(R.color.dropdownitem_bgcolor_down) : activity.getResources().getColor(R.color.dropdownitem_bgcolor));
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On a release inside the row the pressed color stays, and true tells onTouch to
            // commit the pick.
            if(inside)
                return true;
            // A release outside the row acts like a cancel and restores the resting color.
            v.setBackgroundColor(defVal ? activity.getResources().getColor(R.color.dropdownitem_bgcolor_down) : activity.getResources().getColor(R.color.dropdownitem_bgcolor));
        }
        return false;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Example: a finger goes down on row3 and lifts inside it. The DOWN event makes
        // updateHighlight return false, so onTouch returns at once. The UP event then returns
        // true, labels[2]'s text is looked up, row3 becomes the selected id, and the popup closes.
        switch (v.getId()) {
            case R.id.row1:
                // Returning true for every event, even one that selects nothing, keeps this row
                // receiving the rest of the gesture up to ACTION_UP.
                if (!updateHighlight(v, event,
                        selected.get(R.id.row1) != null ? true : false))
                    return true;
                // The lookup runs before selectId, so if it throws, the previous selection is kept
                // and the popup stays open.
                selectByLabel(labels[0].getText().toString());
                selectId(R.id.row1);
                break;
            case R.id.row2:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row2) != null ? true : false))
                    return true;
                selectByLabel(labels[1].getText().toString());
                selectId(R.id.row2);
                break;
            case R.id.row3:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row3) != null ? true : false))
                    return true;
                selectByLabel(labels[2].getText().toString());
                selectId(R.id.row3);
                break;
            case R.id.row4:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row4) != null ? true : false))
                    return true;
                selectByLabel(labels[3].getText().toString());
                selectId(R.id.row4);
                break;
            case R.id.row5:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row5) != null ? true : false))
                    return true;
                selectByLabel(labels[4].getText().toString());
                selectId(R.id.row5);
                break;
            case R.id.row6:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row6) != null ? true : false))
                    return true;
                selectByLabel(labels[5].getText().toString());
                selectId(R.id.row6);
                break;
            case R.id.row7:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row7) != null ? true : false))
                    return true;
                selectByLabel(labels[6].getText().toString());
                selectId(R.id.row7);
                break;
            case R.id.row8:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row8) != null ? true : false))
                    return true;
                selectByLabel(labels[7].getText().toString());
                selectId(R.id.row8);
                break;
            case R.id.row9:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row9) != null ? true : false))
                    return true;
                selectByLabel(labels[8].getText().toString());
                selectId(R.id.row9);
                break;
            case R.id.row10:
                if (!updateHighlight(v, event,
                        selected.get(R.id.row10) != null ? true : false))
                    return true;
                selectByLabel(labels[9].getText().toString());
                selectId(R.id.row10);
                break;
            default:
                // Touches on any other view are consumed without closing the popup.
                return true;
        }
        // Reached only through a break, that is, only after a row was picked.
        popup.dismiss();
        return true;
    }
}

/*
 * Collects a new user id, limits what can be typed into it, and hands the id on to
 * ChangeIdFragment. onCreateView builds the field, installs a character filter and a 16-character
 * cap, and requests an options menu. onCreateOptionsMenu then wires the menu's OK button, whose
 * enabled state follows the id length through a text watcher. Whatever accountInfo holds at the OK
 * tap is passed on as the next screen's device.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.convert.DeviceNode;

/**
 * Screen for entering a new user id.
 */

public final class IdEntryFragment extends Fragment
{

    private EditText idField;
    /**
     * Never assigned in this class; it is package-visible so the creating code can fill it, and
     * its value is copied into ChangeIdFragment on a successful OK tap.
     */
    DeviceNode accountInfo;
    private MainActivity activity;

    /**
     * True for four or more characters; both the menu setup and the text watcher use it, so the OK
     * button follows one threshold.
     */
    private boolean hasValidIdLength()
    {
        return idField.getText().length() >= 4;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_id_entry, menu);

        // The OK item uses an ImageButton action view, so taps go to the click listener set on
        // that button below.
        final ImageButton okButton = (ImageButton) menu.findItem(R.id.idEntryMenuOk).getActionView();
        okButton.setEnabled(hasValidIdLength());
        okButton.setImageResource(R.drawable.nav_next);
        okButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Rechecks the length at tap time and silently ignores ids starting with DEMO; for
                // example "DEMO1" does nothing while "DEMA1" moves on.
                if (idField.getText().toString().length() >= 4 && !idField.getText().toString().startsWith("DEMO"))
                {
                    // The keyboard is hidden before switching screens; a null service simply skips
                    // that step.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(idField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    ChangeIdFragment changeIdFragment = new ChangeIdFragment();
                    changeIdFragment.device = accountInfo;
                    changeIdFragment.userId = idField.getText().toString();
                    activity.showFragmentWithBack(changeIdFragment, true);
                }
            }
        });

        // Re-evaluates the OK button after every edit; deleting from "abcd" to "abc" disables it.
        idField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                okButton.setEnabled(hasValidIdLength());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_id_entry, container, false);

        activity = (MainActivity) getActivity();

        idField = (EditText) rootView.findViewById(R.id.idEntryTextField);

        InputFilter userIdPolicyFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // The pattern lists the allowed characters (digits, ASCII letters and a few
                // symbols such as @ and the dot), and each inserted chunk must match as a whole,
                // so pasting "ab#c" drops the entire paste rather than just the #. A deletion has
                // an empty source, which fails the pattern, but returning "" still deletes.
                String unwantedChars = "^[0-9a-zA-Z@\\.\\_\\\\-]+$";
                String s = source.toString();
                if (s.matches(unwantedChars))
                {
                    return source;
                }
                else
                {
                    return "";
                }
            }
        };

        // Runs after the character filter, in array order, capping the id at 16 characters.
        InputFilter idLengthFilter = new InputFilter.LengthFilter(16);

        InputFilter[] filters = {userIdPolicyFilter, idLengthFilter};

        idField.setFilters(filters);

        // onCreateOptionsMenu reads idField, so the field is looked up before this request.
        setHasOptionsMenu(true);

        activity.setTitleAndNavMode(getString(R.string.loginIdHint), 2);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Hides any keyboard still attached to the id field once the view is torn down.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(idField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

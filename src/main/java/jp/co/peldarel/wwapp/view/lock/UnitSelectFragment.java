/*
 * Lets the user choose Celsius or Fahrenheit with two radio buttons and saves the choice through
 * the net controller's setTempUnit. onCreateView checks the button that matches
 * loginStore.tempUnit. Each check event then stores its unit and unchecks the other button.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;

public final class UnitSelectFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private RadioButton unitRadioA;
    private RadioButton unitRadioB;
    /**
     * The unit read from the login store when the view is built. It is used only to choose which
     * button starts checked.
     */
    private int selectedUnit;

    /**
     * Uncheck events are ignored. That is why unchecking the partner button does not trigger a
     * second setTempUnit call.
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.RadioButtonC:
                if (isChecked) {
                    MainActivity.getNetController().setTempUnit(TemperatureCodec.UNIT_CELSIUS);
                    // Unchecking the Fahrenheit button here by hand keeps exactly one of the pair
                    // checked. Its uncheck event is then ignored by the isChecked test.
                    this.unitRadioB.setChecked(false);
                    return;
                }
                return;
            case R.id.RadioButtonF:
                if (isChecked) {
                    MainActivity.getNetController().setTempUnit(TemperatureCodec.UNIT_FAHRENHEIT);
                    this.unitRadioA.setChecked(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_temp_mode_list, viewGroup, false);
        this.unitRadioA = (RadioButton)inflate.findViewById(R.id.RadioButtonC);
        // The listeners are registered before the initial setChecked below, so that call runs
        // onCheckedChanged and calls setTempUnit again with the stored unit.
        this.unitRadioA.setOnCheckedChangeListener(this);
        this.unitRadioB = (RadioButton)inflate.findViewById(R.id.RadioButtonF);
        this.unitRadioB.setOnCheckedChangeListener(this);
        this.selectedUnit = MainActivity.getNetController().loginStore.tempUnit;
        // Only UNIT_FAHRENHEIT checks the Fahrenheit button. Any other stored value, including one
        // outside the two constants, starts on Celsius.
        if (this.selectedUnit == TemperatureCodec.UNIT_FAHRENHEIT) {
            this.unitRadioB.setChecked(true);
        } else {
            this.unitRadioA.setChecked(true);
        }
        ((MainActivity)getActivity()).setTitleAndNavMode(getString(R.string.temperature_unit), 2);
        return inflate;
    }
}

package com.renverex.mobilebanking.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renverex.mobilebanking.virgin.R;

/**
 * Dialog to pick a string from a list.
 */
public class StringPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        StringPicker.OnStringChangeListener {

    private static final String VALUES = "values";
    private static final String CURRENT_VALUE = "current_value";

    /**
     * The callback interface used to indicate the user has confirmed the selected string.
     */
    public interface OnStringSelectedListener {

        /**
         * @param view The view associated with this listener.
         * @param value The selected string.
         */
        void onStringSelected(StringPicker view, String value);
    }
    protected OnStringSelectedListener mCallback;
	
    private final StringPicker mStringPicker;

    String[] mValues;

    /**
     * Leaves the picker null for subclasses that supply their own view. Methods that touch
     * mStringPicker must not run on such instances.
     */
    public StringPickerDialog(Context context, int theme) {
        super(context, theme);
        mStringPicker = null;
    }
    
    /**
     * @param context Parent.
     * @param values The list of values
     * @param title The title to display.
     * @param callBack How parent is notified.
     */
    public StringPickerDialog(
            Context context, String[] values, int title,
            OnStringSelectedListener callBack) {
        this(context, 0, values, title, callBack);
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param values The list of values
     * @param title The title to display.
     * @param callBack How parent is notified.
     */
    public StringPickerDialog(Context context,
            int theme,
            String[] values, int title,
            OnStringSelectedListener callBack) {
        super(context, theme);
        mCallback = callBack;
        mValues = values;

        setIcon(0);
        setTitle(title);

        // This dialog's only button. Confirming is what reports the choice.
        setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), this);

        mStringPicker = new StringPicker(context);

        setView(mStringPicker);
        // Values are loaded before the listener is attached, so loading them does not fire a
        // change.
        mStringPicker.setValues(mValues);
        mStringPicker.setOnStringChangeListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tryNotifyStringSelected();
    }

    /**
     * Sets the current value.
     */
    public void updateValue(String value) {
        mStringPicker.setCurrentValue(value);
    }

    @Override
    public void onStringChange(StringPicker view, String value) {
    }

    private void tryNotifyStringSelected() {
        if (mCallback != null) {
            // Clearing focus first lets the picker finish any in-progress edit before the value is
            // read.
            mStringPicker.clearFocus();
            mCallback.onStringSelected(mStringPicker, mStringPicker.getCurrentValue());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stored under keys shared with StringPickerDialogCompat, which overwrites them after this
        // runs.
        state.putStringArray(VALUES, mValues);
        // subclasses built with the (context, theme) constructor have no picker
        if (mStringPicker != null) {
            state.putString(CURRENT_VALUE, mStringPicker.getCurrentValue());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mValues = savedInstanceState.getStringArray(VALUES);
        if (mStringPicker != null) {
            // The selection is restored by string match, so a saved value missing from the list
            // leaves index 0.
            mStringPicker.setCurrentValue(savedInstanceState.getString(CURRENT_VALUE));
        }
    }
    
}

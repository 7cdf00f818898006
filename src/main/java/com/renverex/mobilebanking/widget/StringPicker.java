package com.renverex.mobilebanking.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.renverex.mobilebanking.virgin.R;

/**
 * A view for selecting a string from a list.
 * 
 * For a dialog using this view, see {@link StringPickerDialog}.
 */
public class StringPicker extends FrameLayout {

    /**
     * The callback interface used to indicate the selected string has changed.
     */
    public interface OnStringChangeListener {

        /**
         * @param picker The StringPicker associated with this listener.
         * @param value The current value.
         */
        void onStringChange(StringPicker picker, String value);
    }

    private OnStringChangeListener mListener;

    /**
     * Null until setValues runs. The layout must contain a NumberPicker with id value.
     */
    private NumberPicker mValueSpinner;
    
    private String[] mValues;
    /**
     * Index into mValues. Starts at 0, matching the spinner's first position.
     */
    private int mSelectedValue;
    
    /**
     * Keeps the selected index in step with the spinner and notifies the listener.
     */
    private NumberPicker.OnValueChangeListener mOnChangeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Applies the step by which the spinner moved. Wrapping is off, so this stays equal to
			// newVal as long as setCurrentValue keeps the two in step.
			mSelectedValue += newVal - oldVal;
			notifyValueChanged();
		}
    	
    };

    public StringPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.string_picker, this, true);
    }

    public StringPicker(Context context) {
        this(context, null);
    }

    public StringPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    

    /**
     * Reports the string at the tracked index, not the spinner's raw value.
     */
    private void notifyValueChanged() {
        if (mListener != null) {
            mListener.onStringChange(this, mValues[mSelectedValue]);
        }
    }

    
    /**
     * Sets the strings represented by this spinner. All selectable
     * strings must be loaded before showing the picker dialog.
     * 
     * @param values List of string values
     */
    public void setValues(String[] values) {
    	
        mValues = values;
    	
        // The picker layout is inflated in the constructor, so the spinner can be looked up only
        // from here on.
        mValueSpinner = (NumberPicker) findViewById(R.id.value);
  
        mValueSpinner.setMinValue(0);
        // An empty array gives a max of -1, which NumberPicker rejects. At least one value is
        // required.
        mValueSpinner.setMaxValue(mValues.length - 1);
        // Without wrapping, moves from last to first never happen, so the delta in onValueChange
        // never jumps by length - 1.
        mValueSpinner.setWrapSelectorWheel(false);
        mValueSpinner.setDisplayedValues(mValues);
        mValueSpinner.setOnValueChangedListener(mOnChangeListener);
    }

    
    /**
     * Gets the values set by setValues
     * 
     * @return string array of values
     */
    public String[] getValues() {
    	return mValues;
    }
    
    
    /**
     * Gets the current value.
     * 
     * @return current value
     */
    public String getCurrentValue() {
    	// Throws if setValues was never called or the array is empty.
    	return mValues[mSelectedValue];
    }
    
    /**
     * Sets the current value of the picker without notifying the listener.
     * 
     * @param value String value to set
     */
    public void setCurrentValue(String value) {

    	// find the matching value
    	for (int i=0; i < mValues.length; i++) {
    		// Exact, case-sensitive match. A null or unknown value leaves both the spinner and the
    		// index unchanged; the first duplicate wins.
    		if (mValues[i].equals(value)) {
    			mValueSpinner.setValue(i);
    			// setValue does not fire the change listener, so track the index here
    			mSelectedValue = i;
    			break;
    		}
    	}
    }

    /**
     * Sets the listener notified when the selected string changes.
     * @param listener the listener, if null nothing is notified
     */
    public void setOnStringChangeListener(OnStringChangeListener listener) {
        mListener = listener;
    }

}

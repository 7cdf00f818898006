package com.renverex.mobilebanking.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.virgin.R;

/**
 * Dialog to pick a string from a plain list; picking an item confirms it.
 */
public class StringPickerDialogCompat extends StringPickerDialog {
	
	/**
	 * Same keys as the parent, so the writes here replace the parent's entries.
	 */
	private static final String VALUES = "values";
    private static final String CURRENT_VALUE = "current_value";
    
    private final ListView mListView;

    /**
     * Hides StringPickerDialog.mValues. The parent's copy stays null, because the (context, theme)
     * constructor is used.
     */
    String[] mValues;


    /**
     * @param context Parent.
     * @param values The list of values
     * @param title The title to display.
     * @param callBack How parent is notified.
     */
    public StringPickerDialogCompat(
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
    public StringPickerDialogCompat(Context context,
            int theme,
            String[] values, int title,
            OnStringSelectedListener callBack) {
        // Uses the constructor that builds no StringPicker. The ListView below is the only
        // content.
        super(context, theme);
        mCallback = callBack;
        mValues = values;

        setIcon(0);
        setTitle(title);

        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<String>(context, R.layout.row_transfer_spinner,  android.R.id.text1, values));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("Item selected: " + position);
		        // Tapping an item confirms it at once; there is no confirm button.
		        tryNotifyStringSelected(position);						
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        setView(mListView);
    }

    /**
     * Does nothing; the list keeps no selection to update.
     */
    @Override
    public void updateValue(String value) {
    }

    private void tryNotifyStringSelected(int position) {
        if (mCallback != null) {
        	Log.v("Notifying listener: " + mListView.getItemAtPosition(position));
            // There is no StringPicker here, so the callback gets null for the view.
            mCallback.onStringSelected(null, (String)mListView.getItemAtPosition(position));
        }
        
        // Dismisses even without a callback, so every tap closes the dialog.
        dismiss();
    }
    

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Runs after super, so this class's array replaces the null one the parent stored.
        state.putStringArray(VALUES, mValues);
        state.putString(CURRENT_VALUE, (String)mListView.getSelectedItem());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mValues = savedInstanceState.getStringArray(VALUES);
        updateValue(savedInstanceState.getString(CURRENT_VALUE));
    }
    
}

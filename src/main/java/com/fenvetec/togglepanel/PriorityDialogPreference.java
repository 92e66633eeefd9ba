/*
 * Edits a priority stored as "prefPriority" in ToggleGlobals through a five-step NumberPicker
 * labelled MIN to MAX. Picker index 0–4 maps to stored values -2 to 2 by subtracting 2 on save,
 * and binding adds 2 back; with no stored value the picker starts at index 2, DEFAULT, which
 * stores 0.
 */
package com.fenvetec.togglepanel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class PriorityDialogPreference extends DialogPreference {
	
	private Context mContext;
	private NumberPicker mNumPicker;
	private TextView mDialogDesc;
	
	public PriorityDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override 
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		String[] labels = {"MIN", "LOW", "DEFAULT", "HIGH","MAX"};
		
		mNumPicker = (NumberPicker) view.findViewById(R.id.npPriority);
		// Blocking descendant focus keeps the picker's inner text field from taking focus and
		// being typed into.
		mNumPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mNumPicker.setMinValue(0);
		// The five labels match the 0–4 range, one label per index.
		mNumPicker.setDisplayedValues(labels);
		mNumPicker.setMaxValue(4);
		mNumPicker.setWrapSelectorWheel(false);
		
		// Any exception while reading or setting the stored value is printed and the picker keeps
		// its current value.
		try {	
			SharedPreferences globalPrefs = mContext.getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE);
			if(globalPrefs.contains("prefPriority"))
				mNumPicker.setValue(globalPrefs.getInt("prefPriority", 0) + 2);
			else
				mNumPicker.setValue(2);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		mDialogDesc = (TextView) view.findViewById(R.id.tvDialogDesc);
		mDialogDesc.setText(R.string.prefPrioritySummary);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Only OK stores the picked value; Cancel leaves the stored priority as it was.
		if (which != DialogInterface.BUTTON_POSITIVE) return;
		
		SharedPreferences.Editor prefEdit  = mContext.getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE).edit();
		// Worked example: choosing HIGH (index 3) stores 1, and MIN (index 0) stores -2.
		prefEdit.putInt("prefPriority", mNumPicker.getValue() - 2);
		prefEdit.commit();
		
	}
}

/*
 * Turns stored choice indices into the numbers RepeatPlayer uses, and shows the dialogs that
 * change them. Each dialog writes through RepeatParams and then calls the OnChangedListener, if
 * one is set. The static value methods read the RepeatParams they are given, so RepeatPlayer calls
 * them without an instance. Their index mappings must stay in the same order as the dialog item
 * lists.
 */
package com.ixleria.repeat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixleria.tools.ui.DialogBuilder;

public class RepeatSetting {
	private RepeatParams mParams = null;
	private Context mContext = null;
	private OnChangedListener mListener = null;
	private EditText mEditFrom = null, mEditTo = null;
	
public RepeatSetting(Activity activity, RepeatParams params) {
	mContext = activity;
	mParams = params;
}

public static int getRepeatMinLengthValue(RepeatParams params) {
	return params.getRepeatMinLength();
}
/**
 * Integer mean of the two lengths, so 3 and 8 give 5.
 */
public static int getRepeatLengthValue(RepeatParams params) {
	return (getRepeatMaxLengthValue(params) + getRepeatMinLengthValue(params)) / 2;
}

public static int getRepeatMaxLengthValue(RepeatParams params) {
	return params.getRepeatMaxLength();
}

/**
 * Index 0 gives -1, meaning repeat without end. Indices 1 to 3 map to themselves, 4 maps to 5, and
 * any higher index maps to 10.
 */
public static int getRepeatTimesValue(RepeatParams params) {
	int ret = 1;
	int index = params.getRepeatTimes();
	if (index == 0) {
		ret = -1;
	} else if (index == 1) {
		ret = 1;
	} else if (index == 2) {
		ret = 2;
	} else if (index == 3) {
		ret = 3;
	} else if (index == 4) {
		ret = 5;
	} else {
		ret = 10;
	}
	return ret;
}

public void showSetTimesDlg() {
	DialogBuilder build = new DialogBuilder(mContext);
	CharSequence[] items = {
			mContext.getString(R.string.lrepeat_times_cycle),
			"1" + mContext.getString(R.string.lrepeat_times),
			"2" + mContext.getString(R.string.lrepeat_times),
			"3" + mContext.getString(R.string.lrepeat_times),
			"5" + mContext.getString(R.string.lrepeat_times),
			"10" + mContext.getString(R.string.lrepeat_times)};
	// The stored index preselects the radio item, and the clicked index is stored as is.
	build.setItems(items, DialogBuilder.LIST_TYPE_RADIO, mParams.getRepeatTimes(),
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mParams.setRepeatTimes(which);
			if (mListener != null) mListener.onChanged();
		}
	});
	build.setTitle(R.string.lrepeat_set_times);
	build.show();
}

/**
 * Index 0 means no pause. Indices 1 and 2 give -1 and -2, a pause of one or two sentence lengths
 * in RepeatThread. Indices 3 to 7 give 1, 2, 3, 5 and 10 seconds, and any higher index gives 60.
 */
public static int getRepeatBlankValue(RepeatParams params) {
	int ret = 1;
	int index = params.getRepeatBlank();
	if (index == 0) {
		ret = 0;
	} else if (index == 1) {
		ret = -1;
	} else if (index == 2) {
		ret = -2;
	} else if (index == 3) {
		ret = 1; 
	} else if (index == 4) {
		ret = 2;
	} else if (index == 5) {
		ret = 3;
	} else if (index == 6) {
		ret = 5;		
	} else if (index == 7) {
		ret = 10;
	} else {
		ret = 60;
	}
	return ret;		
}

public void showSetBlankDlg() {
	DialogBuilder build = new DialogBuilder(mContext);
	CharSequence[] items = {
			mContext.getString(R.string.lrepeat_blank_none),
			mContext.getString(R.string.lrepeat_blank_same),
			mContext.getString(R.string.lrepeat_blank_same_2),
			mContext.getString(R.string.lrepeat_blank) + " 1" + mContext.getString(R.string.lrepeat_second),
			mContext.getString(R.string.lrepeat_blank) + " 2" + mContext.getString(R.string.lrepeat_second),
			mContext.getString(R.string.lrepeat_blank) + " 3" + mContext.getString(R.string.lrepeat_second),
			mContext.getString(R.string.lrepeat_blank) + " 5" + mContext.getString(R.string.lrepeat_second),
			mContext.getString(R.string.lrepeat_blank) + " 10" + mContext.getString(R.string.lrepeat_second),
			mContext.getString(R.string.lrepeat_blank) + " 60" + mContext.getString(R.string.lrepeat_second),
	 };
	// As with the times dialog, this item order must match getRepeatBlankValue.
	build.setItems(items, DialogBuilder.LIST_TYPE_RADIO, mParams.getRepeatBlank(),
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mParams.setRepeatBlank(which);
			if (mListener != null) mListener.onChanged();
		}
	});
	build.setTitle(R.string.lrepeat_set_blank);
	build.show();
}

protected void showSentenceDlg() {
	DialogBuilder dialog = new DialogBuilder(mContext);
    dialog.setTitle(R.string.lrepeat_set_sentence);

    LinearLayout layout = (LinearLayout)((LayoutInflater)mContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dlg_set_sentence, null);
    // The edit views are kept in fields so the OK handler can read them.
    mEditFrom = (EditText)layout.findViewById(R.id.edit_from);
	mEditFrom.setText(String.valueOf(mParams.getRepeatMinLength()));
    mEditTo = (EditText)layout.findViewById(R.id.edit_to);
	mEditTo.setText(String.valueOf(mParams.getRepeatMaxLength()));
    dialog.setView(layout);
    dialog.setNegativeButton(android.R.string.cancel, null);
    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
    		int from, to;
    		try {
    			from = Integer.valueOf(mEditFrom.getText().toString());
    			to = Integer.valueOf(mEditTo.getText().toString());
    		} catch (NumberFormatException e) {
    			// empty or non-numeric input
    			Toast.makeText(mContext, mContext.getString(R.string.lrepeat_length_less_than_1), Toast.LENGTH_LONG).show();
    			return;
    		}
    		// The checks run in order, so from 25 to 3 reports the reversed range rather than the
    		// 20 limit. Only values from 1 to 20, with to at least from, are saved as seconds.
    		if (to < from) {
    			Toast.makeText(mContext, mContext.getString(R.string.lrepeat_to_less_than_from), Toast.LENGTH_LONG).show();
    		} else if (to < 1 || from < 1) {
    			Toast.makeText(mContext, mContext.getString(R.string.lrepeat_length_less_than_1), Toast.LENGTH_LONG).show();
    		} else if (to > 20 || from > 20) {
    			Toast.makeText(mContext, mContext.getString(R.string.lrepeat_length_more_than_20), Toast.LENGTH_LONG).show();
    		} else {
		mParams.setRepeatMinLength(from);
		mParams.setRepeatMaxLength(to);
		if (mListener != null) mListener.onChanged();
    		}
		}
    });
    dialog.show();
}

public static int getRepeatOverlapValue(RepeatParams params) {
	// Always one second, the overlap getNextStart uses when no gap was found.
	return 1;
}

public String getRepeatBlankString() {
	// The short labels cover the no-pause and sentence-length cases; a positive value shows
	// seconds.
	String ret = "";
	int blank = RepeatSetting.getRepeatBlankValue(mParams);
	if (blank > 0) {
		ret = blank + mContext.getString(R.string.lrepeat_second);
	} else if (blank == 0) {
		ret = "No";
	} else if (blank == -1) {
		ret = "S1";
	} else if (blank == -2) {
		ret = "S2";
	}
	return ret;
}

public String getRepeatTimesString() {
	String ret = "";
	int times = RepeatSetting.getRepeatTimesValue(mParams);
	if (times > 0) {
		ret = times + mContext.getString(R.string.lrepeat_times);
	} else {
		// Only the endless value -1 reaches this branch.
		ret = "C";
	}
	return ret;
}

public void setOnChangedListener(OnChangedListener listener) {
	mListener = listener;
}

/**
 * Called after a setting is saved from any of the dialogs.
 */
public interface OnChangedListener {
	public void onChanged();
} // interface OnChangedListener
}

/*
 * Inflates toast_great, puts the text into its text view and shows it as a short custom toast;
 * nothing is kept, so each call builds a fresh view.
 */
package com.ixleria.repeat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast drawn with the layout toast_great.
 */
public class GreatToast {

	public static void ToastShow(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_great, null);
		((TextView) view.findViewById(R.id.text)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}

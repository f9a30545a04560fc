package com.android.geakmusic.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A time picker dialog that hands the chosen time to its listener at most once each time it is
 * shown, so a second tap on the confirm button while the dialog closes does not set the time
 * twice.
 */
public class MyTimePickerDialog extends TimePickerDialog {
	private boolean timeDelivered = false;

	public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		timeDelivered = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			if (timeDelivered) {
				return;
			}
			timeDelivered = true;
		}
		super.onClick(dialog, which);
	}
}

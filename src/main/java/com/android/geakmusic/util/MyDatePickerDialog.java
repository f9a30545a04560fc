package com.android.geakmusic.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A date picker dialog that hands the chosen date to its listener at most once each time it is
 * shown, so a second tap on the confirm button while the dialog closes does not set the date
 * twice. Callers bound the range through getDatePicker().
 */
public class MyDatePickerDialog extends DatePickerDialog {
	private boolean dateDelivered = false;

	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	@Override
	protected void onStart() {
		super.onStart();
		dateDelivered = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			if (dateDelivered) {
				return;
			}
			dateDelivered = true;
		}
		super.onClick(dialog, which);
	}
}

package com.android.geakmusic.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders artist, album and folder names in the collation order of the default locale, like
 * CollatorComparator does for song titles. A null name sorts first.
 */
public class StringComparator implements Comparator<String> {
	private Collator collator = Collator.getInstance(Locale.getDefault());

	@Override
	public int compare(String lhs, String rhs) {
		if (lhs == null) {
			return (rhs == null) ? 0 : -1;
		}
		if (rhs == null) {
			return 1;
		}
		return collator.compare(lhs, rhs);
	}
}

package com.android.geakmusic.sort;

import com.android.geakmusic.custom.Music;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders songs by title in the collation order of the default locale, so that titles sort as a
 * reader of that language expects rather than by character code. A null song or title sorts
 * first.
 */
public class CollatorComparator implements Comparator<Music> {
	private Collator collator = Collator.getInstance(Locale.getDefault());

	@Override
	public int compare(Music lhs, Music rhs) {
		String left = (lhs == null) ? null : lhs.getTitle();
		String right = (rhs == null) ? null : rhs.getTitle();
		if (left == null) {
			return (right == null) ? 0 : -1;
		}
		if (right == null) {
			return 1;
		}
		return collator.compare(left, right);
	}
}

/*
 * Turns string-array entries of the form number|text into a SparseArray that maps each number to
 * its text.
 */
package cz.caldetix.android.search;

import android.util.SparseArray;

public class Utils {
	public static SparseArray<String> parseStringArray(String[] stringArray) {
		SparseArray<String> outputArray = new SparseArray<String>(
				stringArray.length);
		for (String s : stringArray) {
			// split on the literal '|' separator, the argument is a regex
			String[] splitResult = s.split("\\|", 2);
			// Limit 2 keeps any later bars in the text, so "3|a|b" maps 3 to "a|b"; a repeated
			// number overwrites the earlier entry.
			outputArray.put(Integer.valueOf(splitResult[0]), splitResult[1]);
		}

		return outputArray;
	}
}

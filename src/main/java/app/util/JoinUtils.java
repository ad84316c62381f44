/*
 * Joins list items with a separator placed only between them, so ["1","2"] with ", " gives "1, 2".
 */
package app.util;

import java.util.ArrayList;

public class JoinUtils {
	/*
	 * for example : joins ["1", "2"] into 1, 2 (with not separator at the end)
	 */
	public static String join(ArrayList<String> list, String separator) {
		String result = "";
		// A null list or separator gives an empty string, as does an empty list.
		if (list == null || separator == null) return result;
			
		int size = list.size();
		StringBuilder builder = new StringBuilder(size);
		for (int idx = 0; idx < size; idx++) {
			if (idx > 0) builder.append(separator);
			builder.append(list.get(idx));
		}
		result = builder.toString();
		
		return result;
	}
}

package app.util;

import java.util.ArrayList;

public class JoinUtils {
	/*
	 * for example : joins ["1", "2"] into 1, 2 (with not separator at the end)
	 */
	public static String join(ArrayList<String> list, String join) {
		String result = "";
		// A null list or separator gives "". An empty list also gives "".
		if (list == null || join == null) return result;
			
		int size = list.size();
		StringBuilder b = new StringBuilder(size);
		for (int idx = 0; idx < size; idx++) {
			if (idx > 0) b.append(join);
			b.append(list.get(idx));
		}
		result = b.toString();
		
		return result;
	}
}

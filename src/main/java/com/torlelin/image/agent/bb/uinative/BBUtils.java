/*
 * Flattens a field tree into a list in depth-first pre-order, parents before children; null fields
 * are skipped.
 */
package com.torlelin.image.agent.bb.uinative;

import java.util.ArrayList;

public class BBUtils {

	
	public static void collectFields(BBField field, ArrayList<BBField> array) {
		if(field == null) {
			return;
		}
		array.add(field);
		if(field.SubElements != null) {
			for(BBField subField : field.SubElements) {
				collectFields(subField, array);
			}
		}
		
	}
	
}

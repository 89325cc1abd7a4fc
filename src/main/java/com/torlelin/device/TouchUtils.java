/*
 * Turns lines of input events into sendevent commands, converting the three hex fields of each
 * four-field line to decimal; main applies this to a fixed file and prints the result.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TouchUtils {

	public static void main(String[] args) throws IOException {
		File file = new File("c:\\out.txt");
		String events = FileUtils.read(new FileInputStream(file));
		System.out.println(convert(events));
	}

	public static String convert(String events) {
		String[] split = events.split("[\r|\n]+");
		StringBuffer output = new StringBuffer();
		for (String s : split) {

			if (s.trim().startsWith("sleep ")) {
				output.append(s);
				output.append("\n");
			} else {
				// A line such as "/dev/input/event1: 0003 0035 000001a4" becomes "sendevent
				// /dev/input/event1 3 53 420". Lines with other field counts pass through
				// unchanged, and non-hex fields throw NumberFormatException.
				String[] fields = s.trim().split("\\s+");
				if (fields.length != 4) {
					output.append(s);
					output.append("\n");
				} else {
					output.append("sendevent ");
					String head = fields[0];
					long type = Long.parseLong(stripLeadingZeros(fields[1]), 16);
					long code = Long.parseLong(stripLeadingZeros(fields[2]), 16);
					long value = Long.parseLong(stripLeadingZeros(fields[3]), 16);

					if (head.endsWith(":")) {
						head = head.substring(0, head.length() - 1);
					}
					output.append(head);
					output.append(" ");
					output.append(type);
					output.append(" ");
					output.append(code);
					output.append(" ");
					output.append(value);
					output.append("\n");
				}

			}
		}
		return output.toString();
	}

	/**
	 * An empty or all-zero string yields "0".
	 */
	private static String stripLeadingZeros(String str) {
		while (str.length() != 0) {
			if (str.charAt(0) != '0')
				return str;
			str = str.substring(1);
		}
		return "0";
	}

}

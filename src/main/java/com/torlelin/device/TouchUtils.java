package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TouchUtils {

	public static void main(String[] args) throws IOException {
		File file = new File("c:\\out.txt");
		String readLRU = FileUtils.read(new FileInputStream(file));
		System.out.println(convert(readLRU));
	}

	/**
	 * Turns lines of "device: hex hex hex" into sendevent commands with decimal values, e.g.
	 * "/dev/input/event1: 0003 0035 000001a4" becomes "sendevent /dev/input/event1 3 53 420".
	 * Lines starting with "sleep ", or without exactly four fields, pass through unchanged.
	 * Non-hex fields throw NumberFormatException.
	 */
	public static String convert(String readLRU) {
		// The character class also splits on '|'.
		String[] split = readLRU.split("[\r|\n]+");
		StringBuffer output = new StringBuffer();
		for (String s : split) {

			if (s.trim().startsWith("sleep ")) {
				output.append(s);
				output.append("\n");
			} else {
				String[] split1 = s.trim().split("\\s+");
				if (split1.length != 4) {
					output.append(s);
					output.append("\n");
				} else {
					output.append("sendevent ");
					String head = split1[0];
					long param1 = Long.parseLong(stripLeadingZeros(split1[1]), 16);
					long param2 = Long.parseLong(stripLeadingZeros(split1[2]), 16);
					long param3 = Long.parseLong(stripLeadingZeros(split1[3]), 16);

					if (head.endsWith(":")) {
						head = head.substring(0, head.length() - 1);
					}
					output.append(head);
					output.append(" ");
					output.append(param1);
					output.append(" ");
					output.append(param2);
					output.append(" ");
					output.append(param3);
					output.append("\n");
				}

			}
		}
		return output.toString();
	}

	/**
	 * All-zero or empty input yields "0".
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

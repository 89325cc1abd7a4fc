package com.torlelin.image.agent.android.adb.screen.injector;

/**
 * Decodes 16-bit little-endian words with run-length repeats: a word equal to the previous one is
 * followed by a repeat count.
 */
class PacketReader {
	byte[] buffer = null;

	/**
	 * Assigns the byte buffer that the class will read
	 */
	public PacketReader(byte[] buf) {
		buffer = buf;
	}

	int position = 0;
	boolean repeating = false;
	int repeatCount = 0;
	int repeatIndex = 0;
	int lastValue = Integer.MAX_VALUE;

	/**
	 * Reads the next word from the buffer, returns integer the represent the
	 * next value (the reader take into account the repetition counters) if the
	 * buffer is less then a compressed byte then the method returns max value
	 */
	public int getNext() {
		// Fewer than two bytes left outside a run returns MAX_VALUE, which acts as the end marker
		// and also resets lastValue.
		if (!repeating && position + 1 >= buffer.length) {
			return Integer.MAX_VALUE;
		}

		if (!repeating) {
			// Little-endian. For example, the bytes 0x34 0x12 give 0x1234.
			int nextValue = (((buffer[position + 1] << 8) & 0xFF00) | (buffer[position] & 0xff));
			position += 2;
			// A repeated word is followed by a count. With a count of 0, the word is returned only
			// once more, with no extra repeats.
			if (lastValue == nextValue) {
				if (position < buffer.length) {
					if (position + 1 < buffer.length) {
						repeatCount = (((buffer[position + 1] << 8) & 0xFF00) | (buffer[position] & 0xff));
						position += 2;
						if (repeatCount != 0) {
							repeating = true;
						}
						repeatIndex = 1;
						lastValue = Integer.MAX_VALUE;
					}
				} else {
					return lastValue;
				}
			}
			lastValue = nextValue;
		} else {
			if (repeatIndex < repeatCount) {

				repeatIndex++;

			} else {
				// After the run ends, one more copy of the value is returned and then lastValue is
				// reset, so the next word cannot start a new run.
				repeating = false;
				int rValue = lastValue;
				lastValue = Integer.MAX_VALUE;
				return rValue;
			}
		}
		return lastValue;
	}
}

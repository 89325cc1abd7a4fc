package com.torlelin.device.instrumentation.ios;

/**
 * Chooses the 32-bit or 64-bit header layout, which decides whether MachHeader reads the reserved
 * field.
 */
enum MachBitness {
	OBJ32, OBJ64
}

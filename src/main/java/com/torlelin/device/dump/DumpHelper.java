/*
 * Package-private class with no fields, methods or constructors.
 */
package com.torlelin.device.dump;

class DumpHelper {
}

/*
 * Declares an empty public class with no members or behavior.
 */
package com.torlelin.device;

public class EmptyPlaceholder {

}

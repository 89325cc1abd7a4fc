/*
 * Declares a package-private class with no fields or methods.
 */
package com.torlelin.image.locator;

class EmptyMarker
{
}

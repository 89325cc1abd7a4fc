/*
 * Empty package-private class declaring no fields or methods.
 */
package com.torlelin.image.agent;

class ReservedMarker {
}

/*
 * Empty package-private class declaring no fields or methods at all.
 */
package com.torlelin.image.agent;

class AgentMarker {
}

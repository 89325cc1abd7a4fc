/*
 * Type with no members, used as the parameter type of fetch.
 */
package com.torlelin.lcmt.tool;

public class ToolSupport {
}

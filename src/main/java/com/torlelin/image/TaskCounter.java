/*
 * Mutable count shared by search tasks; each finishing task decrements it.
 */
package com.torlelin.image;

class TaskCounter
{
	public int count = 0;
}

/*
 * Package-private class with no members, holding no state and no behaviour.
 */
package com.torlelin.device.android;

class ButtonSwitchMap 
{
}

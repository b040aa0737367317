/*
 * Holds one compile-time boolean flag, set to false.
 */
package com.landadex.r4;

public class Constants {
	public static final boolean IS_SERVICERED = false;
}

/*
 * Integer identifiers for where a login came from; the nonzero values are distinct single bits.
 */
package com.melvoto.android.core.interfaces;

public interface AuthSource {
	public static final int NoSource = 0;
	public static final int Facebook = 1;
	public static final int SportsService = 0x00010000;
	public static final int Anonymous = 0x40000000;
}

/*
 * Ad interaction kinds, each carrying a fixed integer code returned by getValue.
 */
package com.melvoto.android.core.interfaces;

public enum AdAction {
	Click(1), View(2), Close(3);
	private final int id;
	
	AdAction(int id) {
		this.id = id;
	}
	
	public int getValue() {
		return id;
	}
}

/*
 * States of a data load: idle, in progress or failed.
 */
package com.melvoto.android.core.interfaces;

public enum LoadStatus {
	Idle,
	Loading,
	Error
}

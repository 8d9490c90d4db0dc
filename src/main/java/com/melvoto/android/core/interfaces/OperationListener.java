package com.melvoto.android.core.interfaces;

/**
 * Completion callback of an operation that returns no data. errorCode 0 means success; any other
 * value is one of the AppError codes, with errorMsg giving the server's or the caller's text.
 */
public interface OperationListener {
	void onOperationComplete(int errorCode, String errorMsg);
}

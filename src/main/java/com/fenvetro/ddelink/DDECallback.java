package com.fenvetro.ddelink;

/**
 * Internal interface for callback.
 */
public interface DDECallback {
	/**
	 * Parameters follow the DDEML callback in the same order, with handles passed as ints.
	 */
	int callback(int uType, int uFMT, int hconv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2);
}

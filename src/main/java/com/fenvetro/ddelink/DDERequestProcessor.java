package com.fenvetro.ddelink;

/**
 * Specifies methods that are invoked by Dynamic Data Exchange Management Library (DDEML).
 */
public interface DDERequestProcessor {
	/**
	 * onAdviseRequest - Called in response to an XTYP_ADVREQ transaction
	 */
	void onAdviseRequest(DataEvent data_event);

	/**
	 * onRequest - Called in response to an XTYP_REQUEST transaction
	 */
	void onRequest(DataEvent data_event);

	/**
	 * onAdviseStart - Called in response to an XTYP_ADVSTART transaction
	 */
	boolean onAdviseStart(DataEvent data_event);

	/**
	 * onAdviseStop - Called in response to an XTYP_ADVSTOP transaction
	 */
	void onAdviseStop(DataEvent data_event);

	/**
	 * onExecute - Called in response to an XTYP_EXECUTE transaction
	 */
	boolean onExecute(DataEvent data_event);
}

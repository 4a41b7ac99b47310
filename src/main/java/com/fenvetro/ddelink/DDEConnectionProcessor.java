/*
 * Callbacks for DDE conversation setup and teardown; onConnect decides whether to accept.
 */
package com.fenvetro.ddelink;

public interface DDEConnectionProcessor {
	boolean onConnect(ConnectionEvent connection_event);

	void onConnectConfirm(ConnectionEvent connection_event);

	void onDisconnect(ConnectionEvent connection_event);
}

/*
 * Value object for a DDE connection event: the service and topic names, plus the conversation
 * handle when one is known.
 */
package com.fenvetro.ddelink;

public class ConnectionEvent {
	private String service;
	private String topic;
	private int conversation_handle;

	/**
	 * Leaves the conversation handle at 0; DDEServer uses this form for XTYP_CONNECT.
	 */
	ConnectionEvent(String service, String topic) {
		this.service = service;
		this.topic = topic;
	}

	ConnectionEvent(String service, String topic, int conversation_handle) {
		this.service = service;
		this.topic = topic;
		this.conversation_handle = conversation_handle;
	}

	public String getService() {
		return service;
	}

	public String getTopic() {
		return topic;
	}

	public int getConversationHandle() {
		return conversation_handle;
	}
}

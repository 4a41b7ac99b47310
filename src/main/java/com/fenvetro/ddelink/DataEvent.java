package com.fenvetro.ddelink;

import java.util.List;

public class DataEvent {
	private int conversation_handle;
	private String service;
	private String topic;
	private String item;
	private int format;
	private String command;
	private List<String> command_params;
	private boolean data_set;
	private byte[] data;

	/**
	 * Request and advise constructor. command stays null, so isExecuteEvent is false.
	 */
	DataEvent(int conversation_handle, String service, String topic, String item, int format) {
		this.conversation_handle = conversation_handle;
		this.service = service;
		this.topic = topic;
		this.item = item;
		this.format = format;
	}

	/**
	 * Execute constructor. item stays null and format stays 0.
	 */
	DataEvent(int conversation_handle, String service, String topic, String command, List<String> command_params) {
		this.conversation_handle = conversation_handle;
		this.service = service;
		this.topic = topic;
		this.command = command;
		this.command_params = command_params;
	}

    /**
     * @return true if this data event isn't regular but is Excute one
     */
    public boolean isExecuteEvent() {
       return null != command;
    }

    public boolean isDataSet() {
		return data_set;
	}

	public int getConversationHandle() {
		return conversation_handle;
	}

    /**
     * Set reply data. If do not set any data then error will occur.
     *
     * @param data byte array with information
     */
    public void setData(byte[] data) {
		// data_set tells "not answered" apart from "answered with null". Both give a 0 reply, but
		// any non-null array, even an empty one, becomes a data handle.
		data_set = true;
		this.data = data;
	}

    /**
     * Set reply data as string. If do not set any data then error will occur.
     *
     * @param data string data
     */
    public void setData(String data) {
		if (null != data) {
			// getBytes uses the platform default charset.
			setData(data.getBytes());
		} else {
			setData((byte[]) null);
		}
	}

	byte[] getData() {
		return data;
	}

	public String getItem() {
		return item;
	}

    /**
     * @return Service Name
     */
    public String getService() {
       return service;
    }

    /**
     * @return Topic Name
     */
    public String getTopic() {
       return topic;
    }

    /**
     * @return Clipboard format
     */
    public int getFormat() {
       return format;
    }

    /**
     * @return EXECUTE Command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return EXECUTE Command Parameters
     */
    public List<String> getCommandParameters() {
        return command_params;
    }
}

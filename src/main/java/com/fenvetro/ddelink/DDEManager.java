package com.fenvetro.ddelink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains mapping between threads, dde-instances, and its callbacks
 */
public class DDEManager {
	public static boolean isDDEAvailable() {
		return WinAPI.isWinApiAvailable();
	}

	/**
	 * Win32 thread id to DDE instance, one entry per dispatcher thread.
	 */
	private static Map<Integer, Long> thread_to_instance_map = Collections.synchronizedMap(new HashMap<Integer, Long>());
	/**
	 * DDE instance to the callback that handles its transactions.
	 */
	private static Map<Long, DDECallback> instance_to_callback_map = Collections.synchronizedMap(new HashMap<Long, DDECallback>());

    /**
     * The STDTOPIC string specifies the topic name for Dynamic Data Exchange (DDE) connections to system data.
     */
    public static final String SYSTEM_TOPIC_NAME = "System"; // NON-NLS

    //
	//        System Topic Item Names
	//
	//        If a DDE client connects to the DDEML-based server's System topic, it can
	//        track the state of the server with the following item names. The client
	//        may also request (retrieve) the value of any of these items. Unless
	//        otherwise noted, the formats are in the form of strings with "Tab"
	//        delimited fields. When a list occurs, "\r\n" occurs between items of
	//        the list.

    /**
     * Whenever a new service is started within an instance of the server or a service is stopped,
     * an advise loop on this item will reflect these changes.
     * The Topics item has the format:
     * <pre>
     * service_name1<TAB>service_name2<TAB> ... service_nameN
     * </pre>
     */
    public static final String SYSTEM_ITEM_TOPICS_NAME = "Topics"; // NON-NLS

    /**
     * The status item can be used to turn advise loops on and off by setting its value to Busy,
     * Ready, Advise Stop or other string depending on the implementation. The format of the
     * status item is a single text string.
     */
    public static final String SYSTEM_ITEM_STATUS_NAME = "Status"; // NON-NLS

    /**
     * Requesting the Help item will return a single usage string which describes the formats,
     * items, and item-values supported by this service.
     */
    public static final String SYSTEM_ITEM_HELP_NAME = "Help"; // NON-NLS

    /**
     * Requesting the SysItems item from a server will return a list of items that the server
     * currently supports via the system topic. A string of the format:
     * <pre>
     * SysItem1<TAB>SysItem2<TAB>...<TAB>SysItemN
     * </pre>
     * is returned.
     */
    public static final String SYSTEM_ITEM_SYSITEMS_NAME = "SysItems"; // NON-NLS

    //
	//        Required Items for All DDE Servers
	//
	//        In addition to the system topic items, client applications may assume
	//        the existence of a single required item for they will find on each of
	//        the topics reported from the SysItem item. A topic for which DDE data
	//        is supported must support this item.
	//
	//        The following are the strings used to identify required items.
	//

    /**
     * Each topic which supports data items of a certain format must implement the Formats item
     * that describes the formats that it supports for transferring the topics data items.
     * The format is returned as a string of the format:
     * <pre>
     * Format1<TAB>Format2<TAB>...<TAB>FormatN
     * </pre>
     */
    public static final String ITEM_FORMATS_NAME = "Formats"; // NON-NLS

    /**
     * All topics must support the TopicItemList item which returns a stringlist of items that
     * a client can retrieve through DDE or intiate advises upon. The system only reports items
     * which are likely to be referenced when the topic is active, however, the topic may allow
     * the client to reference other items of its choice which may or may not be included on
     * this list. The format is a string of the form:
     * <pre>
     * Item1<TAB>Item2<TAB>...<TAB>ItemN
     * </pre>
     */
    public static final String ITEM_ITEMLIST_NAME = "TopicItemList"; // NON-NLS

    // ==================== public part ====================

	public static void DDERegistred(int threadID, long dde_inst) {
		// getInstanceForCurrentThread and DDECallback rely on this entry for the calling thread.
		thread_to_instance_map.put(threadID, dde_inst);
	}

	/**
	 * Resolves the thread to its instance, then the instance to its callback. With no callback
	 * found, the answer is 0.
	 */
	public static int DDECallback(int threadID, int uType, int uFMT, int hConv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2) {
		DDECallback ddeCallback = instance_to_callback_map.get(thread_to_instance_map.get(threadID));
		if (null != ddeCallback) {
			return ddeCallback.callback(uType, uFMT, hConv, hsz1, hsz2, hdata, dwData1, dwData2);
		}
		return 0;
	}

	public static long getInstanceForCurrentThread() {
		// Valid only on a thread with a recorded instance. Otherwise unboxing the missing value
		// throws NullPointerException.
		return thread_to_instance_map.get(WinAPI.GetCurrentThreadId());
	}

	public static void registerCallback(long ddeInstance, DDECallback ddeCallback) {
		instance_to_callback_map.put(ddeInstance, ddeCallback);
	}

	public static void removeCallback(long ddeInstance) {
		instance_to_callback_map.remove(ddeInstance);
	}

	/**
	 * Removing the thread entry also makes DDECallback answer 0 for that thread.
	 */
	public static void removeInstance(int thread_ID) {
		thread_to_instance_map.remove(thread_ID);
	}
}

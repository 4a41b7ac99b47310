/*
 * STAND-IN, not Windows. On machines without Windows it replaces Windows' DDEML, the thread message
 * queues of user32 and the thread id of kernel32, and its static client methods play the DDE client
 * (a spreadsheet, on Windows). WinAPI uses it when the system property ddelink.win32 is
 * win32.Win32StandIn. Its state is static, like one machine's, so the instance that WinAPI makes and
 * the client's calls share it.
 */
package win32;

import com.fenvetro.ddelink.WinAPI;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Win32StandIn implements WinAPI.User32, WinAPI.Kernel32 {
	/**
	 * Carries a client's transaction to the thread that owns the server's instance; lParam names it.
	 */
	private static final int WM_DDE_TRANSACTION = 0x8001;
	private static final long TIMEOUT_MS = 2000;

	/**
	 * Source of every nonzero handle and id: instances, conversations, strings, data, transactions.
	 */
	private static final AtomicInteger last_handle = new AtomicInteger();
	private static final Map<Integer, BlockingQueue<long[]>> message_queues = new ConcurrentHashMap<Integer, BlockingQueue<long[]>>();
	private static final Map<Integer, Instance> instances = new ConcurrentHashMap<Integer, Instance>();
	private static final Map<Integer, Conversation> conversations = new ConcurrentHashMap<Integer, Conversation>();
	private static final Map<Long, Transaction> transactions = new ConcurrentHashMap<Long, Transaction>();
	private static final Map<Integer, byte[]> data_handles = new ConcurrentHashMap<Integer, byte[]>();
	/**
	 * Data handles created with HDATA_APPOWNED: the client gets a copy, and only their owner frees them.
	 */
	private static final Set<Integer> app_owned = ConcurrentHashMap.newKeySet();
	/**
	 * String handles, like atoms: one per string regardless of case, with a count of uses. Guarded by
	 * atom_names.
	 */
	private static final Map<Integer, String> atom_names = new HashMap<Integer, String>();
	private static final Map<Integer, Integer> atom_uses = new HashMap<Integer, Integer>();
	private static final BlockingQueue<String> advised = new LinkedBlockingQueue<String>();

	private static class Instance {
		final int thread_id;
		final WinAPI.DdeCallback callback;
		final List<Integer> service_names = new CopyOnWriteArrayList<Integer>();

		Instance(int thread_id, WinAPI.DdeCallback callback) {
			this.thread_id = thread_id;
			this.callback = callback;
		}
	}

	private static class Conversation {
		final Instance instance;
		final int topic;
		/**
		 * Item handle to the format of its advise loop.
		 */
		final Map<Integer, Integer> advise_loops = new ConcurrentHashMap<Integer, Integer>();

		Conversation(Instance instance, int topic) {
			this.instance = instance;
			this.topic = topic;
		}
	}

	private static class Transaction {
		final Instance instance;
		/**
		 * uType, uFmt, hconv, hsz1, hsz2, hdata.
		 */
		final int[] parameters;
		final CompletableFuture<Integer> answer = new CompletableFuture<Integer>();

		Transaction(Instance instance, int[] parameters) {
			this.instance = instance;
			this.parameters = parameters;
		}
	}

	// ========== kernel32 ==========

	public int GetCurrentThreadId() {
		return (int) Thread.currentThread().getId();
	}

	// ========== user32: DDEML ==========

	public int DdeInitializeA(int[] pidInst, WinAPI.DdeCallback pfnCallback, int afCmd, int ulRes) {
		pidInst[0] = last_handle.incrementAndGet();
		instances.put(pidInst[0], new Instance(GetCurrentThreadId(), pfnCallback));
		return WinAPI.DMLERR_NO_ERROR;
	}

	/**
	 * Forgets the instance with its service names and its conversations.
	 */
	public boolean DdeUninitialize(int idInst) {
		final Instance instance = instances.remove(idInst);
		conversations.values().removeIf(conversation -> conversation.instance == instance);
		return null != instance;
	}

	public int DdeCreateStringHandleA(int idInst, String psz, int iCodePage) {
		return atom(psz);
	}

	public boolean DdeFreeStringHandle(int idInst, int hsz) {
		synchronized (atom_names) {
			Integer uses = atom_uses.remove(hsz);
			if (null == uses) {
				return false;
			}
			if (uses > 1) {
				atom_uses.put(hsz, uses - 1);
			} else {
				atom_names.remove(hsz);
			}
			return true;
		}
	}

	public int DdeQueryStringA(int idInst, int hsz, byte[] psz, int cchMax, int iCodePage) {
		byte[] text = name(hsz).getBytes();
		if (null == psz) {
			return text.length;
		}
		int length = Math.min(text.length, cchMax - 1);
		System.arraycopy(text, 0, psz, 0, length);
		psz[length] = 0;
		return length;
	}

	public int DdeCmpStringHandles(int hsz1, int hsz2) {
		return Integer.compare(hsz1, hsz2);
	}

	public int DdeNameService(int idInst, int hsz1, int hsz2, int afCmd) {
		if (0 != (afCmd & WinAPI.DNS_REGISTER)) {
			instances.get(idInst).service_names.add(hsz1);
		}
		return 1;
	}

	/**
	 * Asks the instance's callback for each advise loop on the item in a conversation on the topic,
	 * and queues the answer's text for the client.
	 */
	public boolean DdePostAdvise(int idInst, int hszTopic, int hszItem) {
		Instance instance = instances.get(idInst);
		for (Map.Entry<Integer, Conversation> entry : conversations.entrySet()) {
			Conversation conversation = entry.getValue();
			Integer format = conversation.advise_loops.get(hszItem);
			if (instance == conversation.instance && hszTopic == conversation.topic && null != format) {
				String text = text(call(instance, new int[] {WinAPI.XTYP_ADVREQ, format, entry.getKey(), hszTopic, hszItem, 0}));
				if (null != text) {
					advised.add(text);
				}
			}
		}
		return true;
	}

	public int DdeCreateDataHandle(int idInst, byte[] pSrc, int cb, int cbOff, int hszItem, int wFmt, int afCmd) {
		int hdata = store(Arrays.copyOfRange(pSrc, cbOff, cbOff + cb));
		if (0 != (afCmd & WinAPI.HDATA_APPOWNED)) {
			app_owned.add(hdata);
		}
		return hdata;
	}

	public int DdeGetData(int hData, byte[] pDst, int cbMax, int cbOff) {
		byte[] data = data_handles.get(hData);
		if (null == data) {
			return 0;
		}
		if (null == pDst) {
			return data.length;
		}
		int length = Math.min(cbMax, data.length - cbOff);
		System.arraycopy(data, cbOff, pDst, 0, length);
		return length;
	}

	// ========== user32: thread message queues ==========

	public int GetMessageA(WinUser.MSG lpMsg, WinDef.HWND hWnd, int wMsgFilterMin, int wMsgFilterMax) {
		long[] message;
		try {
			message = queue(GetCurrentThreadId()).take();
		} catch (InterruptedException e) {
			return -1;
		}
		lpMsg.message = (int) message[0];
		lpMsg.wParam = new WinDef.WPARAM(message[1]);
		lpMsg.lParam = new WinDef.LPARAM(message[2]);
		return 1;
	}

	/**
	 * A transaction's message calls the server's callback on this thread and hands the answer to
	 * the waiting client.
	 */
	public WinDef.LRESULT DispatchMessageA(WinUser.MSG lpMsg) {
		Transaction transaction = WM_DDE_TRANSACTION == lpMsg.message ? transactions.remove(lpMsg.lParam.longValue()) : null;
		if (null == transaction) {
			return new WinDef.LRESULT(0);
		}
		int answer = call(transaction.instance, transaction.parameters);
		transaction.answer.complete(answer);
		return new WinDef.LRESULT(answer);
	}

	public boolean PostThreadMessageA(int idThread, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
		queue(idThread).add(new long[] {msg, wParam.longValue(), lParam.longValue()});
		return true;
	}

	// ========== the DDE client ==========

	/**
	 * @return the conversation handle, or 0 when refused or when no instance registered the service
	 */
	public static int connect(String service, String topic) {
		int hsz_service = atom(service);
		int hsz_topic = atom(topic);
		Instance server = null;
		for (Instance instance : instances.values()) {
			if (instance.service_names.contains(hsz_service)) {
				server = instance;
			}
		}
		if (null == server || 0 == transact(server, WinAPI.XTYP_CONNECT, 0, 0, hsz_topic, hsz_service, 0)) {
			return 0;
		}
		int hconv = last_handle.incrementAndGet();
		conversations.put(hconv, new Conversation(server, hsz_topic));
		transact(server, WinAPI.XTYP_CONNECT_CONFIRM, 0, hconv, hsz_topic, hsz_service, 0);
		return hconv;
	}

	/**
	 * @param service the service to narrow to, or null for any
	 * @param topic the topic to narrow to, or null for any
	 * @return the answered pairs as {service, topic}
	 */
	public static List<String[]> wildConnect(String service, String topic) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (Instance instance : instances.values()) {
			if (instance.service_names.isEmpty()) {
				continue;
			}
			int hdata = transact(instance, WinAPI.XTYP_WILDCONNECT, 0, 0, null == topic ? 0 : atom(topic), null == service ? 0 : atom(service), 0);
			if (0 == hdata) {
				continue;
			}
			ByteBuffer data = ByteBuffer.wrap(data_handles.remove(hdata)).order(ByteOrder.LITTLE_ENDIAN);
			while (data.remaining() >= 8) {
				int hsz_service = data.getInt();
				int hsz_topic = data.getInt();
				if (0 == hsz_service && 0 == hsz_topic) {
					break;
				}
				pairs.add(new String[] {name(hsz_service), name(hsz_topic)});
			}
		}
		return pairs;
	}

	/**
	 * @return the CF_TEXT text, or null when the server answered nothing
	 */
	public static String request(int hconv, String item) {
		Conversation conversation = conversations.get(hconv);
		return text(transact(conversation.instance, WinAPI.XTYP_REQUEST, WinAPI.CF_TEXT, hconv, conversation.topic, atom(item), 0));
	}

	public static boolean adviseStart(int hconv, String item, int format) {
		Conversation conversation = conversations.get(hconv);
		int hsz_item = atom(item);
		boolean accepted = 0 != transact(conversation.instance, WinAPI.XTYP_ADVSTART, format, hconv, conversation.topic, hsz_item, 0);
		if (accepted) {
			conversation.advise_loops.put(hsz_item, format);
		}
		return accepted;
	}

	/**
	 * @return true when there was an advise loop to stop
	 */
	public static boolean adviseStop(int hconv, String item) {
		Conversation conversation = conversations.get(hconv);
		int hsz_item = atom(item);
		Integer format = conversation.advise_loops.remove(hsz_item);
		if (null != format) {
			transact(conversation.instance, WinAPI.XTYP_ADVSTOP, format, hconv, conversation.topic, hsz_item, 0);
		}
		return null != format;
	}

	/**
	 * @return the next advised text, or null when none came within the timeout
	 */
	public static String nextAdvise() {
		try {
			return advised.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public static boolean execute(int hconv, String command) {
		Conversation conversation = conversations.get(hconv);
		return WinAPI.DDE_FACK == transact(conversation.instance, WinAPI.XTYP_EXECUTE, WinAPI.CF_TEXT, hconv, conversation.topic, 0, store((command + '\0').getBytes()));
	}

	public static boolean poke(int hconv, String item, String value) {
		Conversation conversation = conversations.get(hconv);
		return WinAPI.DDE_FACK == transact(conversation.instance, WinAPI.XTYP_POKE, WinAPI.CF_TEXT, hconv, conversation.topic, atom(item), store((value + '\0').getBytes()));
	}

	/**
	 * @return how many data handles are not freed yet
	 */
	public static int dataHandles() {
		return data_handles.size();
	}

	public static void disconnect(int hconv) {
		transact(conversations.get(hconv).instance, WinAPI.XTYP_DISCONNECT, 0, hconv, 0, 0, 0);
		conversations.remove(hconv);
	}

	// ========== private helpers ==========

	private static BlockingQueue<long[]> queue(int thread_id) {
		return message_queues.computeIfAbsent(thread_id, id -> new LinkedBlockingQueue<long[]>());
	}

	/**
	 * Posts the transaction to the thread that owns the instance and waits for its answer.
	 *
	 * @return the callback's answer, or 0 when none came within the timeout
	 */
	private static int transact(Instance instance, int... parameters) {
		long id = last_handle.incrementAndGet();
		Transaction transaction = new Transaction(instance, parameters);
		transactions.put(id, transaction);
		queue(instance.thread_id).add(new long[] {WM_DDE_TRANSACTION, 0, id});
		try {
			return transaction.answer.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			transactions.remove(id);
			return 0;
		}
	}

	/**
	 * Calls the callback as Windows does through JNA: an exception goes to JNA's handler and the
	 * answer is 0.
	 */
	private static int call(Instance instance, int[] p) {
		try {
			return instance.callback.callback(p[0], p[1], p[2], p[3], p[4], p[5], 0, 0);
		} catch (RuntimeException e) {
			Native.getCallbackExceptionHandler().uncaughtException(instance.callback, e);
			return 0;
		}
	}

	private static int atom(String name) {
		synchronized (atom_names) {
			int hsz = 0;
			for (Map.Entry<Integer, String> atom : atom_names.entrySet()) {
				if (atom.getValue().equalsIgnoreCase(name)) {
					hsz = atom.getKey();
				}
			}
			if (0 == hsz) {
				hsz = last_handle.incrementAndGet();
				atom_names.put(hsz, name);
			}
			atom_uses.merge(hsz, 1, Integer::sum);
			return hsz;
		}
	}

	private static String name(int hsz) {
		synchronized (atom_names) {
			String name = atom_names.get(hsz);
			return null == name ? "" : name;
		}
	}

	private static int store(byte[] data) {
		int hdata = last_handle.incrementAndGet();
		data_handles.put(hdata, data);
		return hdata;
	}

	/**
	 * Takes a data handle that the server answered and frees it, unless the server owns it.
	 *
	 * @return its text up to the terminating zero, or null for no data
	 */
	private static String text(int hdata) {
		byte[] data = 0 == hdata ? null : app_owned.contains(hdata) ? data_handles.get(hdata) : data_handles.remove(hdata);
		return null == data ? null : Native.toString(data);
	}
}

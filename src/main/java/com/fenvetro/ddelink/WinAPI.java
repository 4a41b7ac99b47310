/*
 * Exposes the DDEML and message-queue calls as static methods that take instance ids as long and
 * narrow them to the int the bindings use. The static initializer picks the implementation once.
 * When neither a class name nor Windows is available, both bindings stay null, and callers must
 * check isWinApiAvailable before calling anything else. Every DDEML callback enters through
 * CALLBACK and is forwarded to DDEManager.DDECallback with the current thread id. DdeInitialize
 * records its instance under that same id, which is how the two can be matched.
 */
package com.fenvetro.ddelink;

import com.fenvetro.ddelink.winapi.MSG;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Binding to Windows: DDEML and the thread message queue from user32, the thread id from kernel32.
 * When the system property ddelink.win32 names a class, one instance of it serves as both instead.
 */
public class WinAPI {
	public static final int DMLERR_NO_ERROR = 0;
	public static final int HDATA_APPOWNED = 0x0001;
	public static final int DDE_FACK = 0x8000;

	/**
	 * These are the transaction types DDEML passes to the callback as uType, with the values of
	 * the Windows headers.
	 */
	public static final int XTYP_ADVREQ = 0x2022;
	public static final int XTYP_ADVSTART = 0x1030;
	public static final int XTYP_ADVSTOP = 0x8040;
	public static final int XTYP_EXECUTE = 0x4050;
	public static final int XTYP_CONNECT = 0x1062;
	public static final int XTYP_CONNECT_CONFIRM = 0x8072;
	public static final int XTYP_POKE = 0x4090;
	public static final int XTYP_REQUEST = 0x20B0;
	public static final int XTYP_DISCONNECT = 0x80C2;
	public static final int XTYP_WILDCONNECT = 0x20E2;

	public static final int CF_TEXT = 1;
	public static final int DNS_REGISTER = 0x0001;
	/**
	 * The ANSI code page, passed by every string-handle call so that it agrees with the A entry
	 * points.
	 */
	private static final int CP_WINANSI = 1004;

	/**
	 * ANSI (A) entry points, with handles and instance ids carried as int.
	 */
	public interface User32 extends StdCallLibrary {
		int DdeInitializeA(int[] pidInst, DdeCallback pfnCallback, int afCmd, int ulRes);

		boolean DdeUninitialize(int idInst);

		int DdeCreateStringHandleA(int idInst, String psz, int iCodePage);

		boolean DdeFreeStringHandle(int idInst, int hsz);

		int DdeQueryStringA(int idInst, int hsz, byte[] psz, int cchMax, int iCodePage);

		int DdeCmpStringHandles(int hsz1, int hsz2);

		int DdeNameService(int idInst, int hsz1, int hsz2, int afCmd);

		boolean DdePostAdvise(int idInst, int hszTopic, int hszItem);

		int DdeCreateDataHandle(int idInst, byte[] pSrc, int cb, int cbOff, int hszItem, int wFmt, int afCmd);

		int DdeGetData(int hData, byte[] pDst, int cbMax, int cbOff);

		int GetMessageA(WinUser.MSG lpMsg, WinDef.HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

		WinDef.LRESULT DispatchMessageA(WinUser.MSG lpMsg);

		boolean PostThreadMessageA(int idThread, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
	}

	public interface Kernel32 extends StdCallLibrary {
		int GetCurrentThreadId();
	}

	/**
	 * The DDEML callback signature. StdCallCallback gives it the stdcall convention that DDEML
	 * calls with.
	 */
	public interface DdeCallback extends StdCallLibrary.StdCallCallback {
		int callback(int uType, int uFmt, int hconv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2);
	}

	private static final User32 user32;
	private static final Kernel32 kernel32;

	/**
	 * Held in this field so that the garbage collector keeps it while DDEML may call it.
	 */
	private static final DdeCallback CALLBACK = new DdeCallback() {
		public int callback(int uType, int uFmt, int hconv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2) {
			// The callback runs on the thread that owns the instance, so its thread id is the key
			// DdeInitialize recorded.
			return DDEManager.DDECallback(GetCurrentThreadId(), uType, uFmt, hconv, hsz1, hsz2, hdata, dwData1, dwData2);
		}
	};

	static {
		// The property is checked before the platform, so a named class replaces the real
		// libraries even on Windows.
		String system_class = System.getProperty("ddelink.win32");	// NON-NLS
		if (null != system_class) {
			Object system;
			try {
				// The class needs an accessible no-argument constructor. It must also implement
				// both User32 and Kernel32, or the casts below throw ClassCastException.
				system = Class.forName(system_class).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				// Throwing from a static initializer makes WinAPI fail to initialise, so every
				// later use of it fails too.
				throw new IllegalStateException("Can not create " + system_class, e);	// NON-NLS
			}
			user32 = (User32) system;
			kernel32 = (Kernel32) system;
		} else if (Platform.isWindows()) {
			user32 = Native.load("user32", User32.class);	// NON-NLS
			kernel32 = Native.load("kernel32", Kernel32.class);	// NON-NLS
		} else {
			// Left null so that isWinApiAvailable reports false.
			user32 = null;
			kernel32 = null;
		}
	}

	public static boolean isWinApiAvailable() {
		return null != user32 && null != kernel32;
	}

	public static int GetCurrentThreadId() {
		return kernel32.GetCurrentThreadId();
	}

	/**
	 * Waits for the calling thread's next message and copies it into msg.
	 *
	 * @return 0 on WM_QUIT, -1 on failure, else nonzero
	 */
	public static int GetMessage(MSG msg, long filter_min, long filter_max) {
		// Copies the JNA MSG into the library's MSG. A null window becomes 0, and the window
		// pointer is narrowed to int.
		WinUser.MSG native_msg = new WinUser.MSG();
		// A null window asks for every message posted to the calling thread. The filter bounds are
		// narrowed to int.
		int result = user32.GetMessageA(native_msg, null, (int) filter_min, (int) filter_max);
		msg.hwnd = null == native_msg.hWnd ? 0 : (int) Pointer.nativeValue(native_msg.hWnd.getPointer());
		msg.message = native_msg.message;
		msg.wParam = native_msg.wParam.intValue();
		msg.lParam = native_msg.lParam.longValue();
		msg.time = native_msg.time;
		msg.pt.x = native_msg.pt.x;
		msg.pt.y = native_msg.pt.y;
		return result;
	}

	public static void DispatchMessage(MSG msg) {
		WinUser.MSG native_msg = new WinUser.MSG();
		// Mirrors GetMessage: a window value of 0 goes back to null.
		native_msg.hWnd = 0 == msg.hwnd ? null : new WinDef.HWND(new Pointer(msg.hwnd));
		native_msg.message = msg.message;
		native_msg.wParam = new WinDef.WPARAM(msg.wParam);
		native_msg.lParam = new WinDef.LPARAM(msg.lParam);
		native_msg.time = msg.time;
		native_msg.pt.x = (int) msg.pt.x;
		native_msg.pt.y = (int) msg.pt.y;
		user32.DispatchMessageA(native_msg);
	}

	public static void PostThreadMessage(int thread_id, int message, int w_param, long l_param) {
		// The boolean result of the post is dropped.
		user32.PostThreadMessageA(thread_id, message, new WinDef.WPARAM(w_param), new WinDef.LPARAM(l_param));
	}

	/**
	 * Initialises a DDE instance for the calling thread and records it with DDEManager, whatever
	 * the result.
	 *
	 * @return DMLERR_NO_ERROR or the DMLERR code of the failure
	 */
	public static int DdeInitialize(int af_cmd, int ul_res) {
		// A one-element array serves as the out parameter for the new instance id. It stays 0 if
		// DDEML never writes it.
		int[] dde_instance = new int[1];
		int result = user32.DdeInitializeA(dde_instance, CALLBACK, af_cmd, ul_res);
		// Recorded even when initialisation fails, in which case the id is whatever the array
		// holds, 0 if untouched.
		DDEManager.DDERegistred(GetCurrentThreadId(), dde_instance[0]);
		return result;
	}

	public static void DdeUninitialize(long dde_instance) {
		user32.DdeUninitialize((int) dde_instance);
	}

	public static int DdeCreateStringHandle(long dde_instance, String string) {
		return user32.DdeCreateStringHandleA((int) dde_instance, string, CP_WINANSI);
	}

	public static void DdeFreeStringHandle(long dde_instance, int hsz) {
		user32.DdeFreeStringHandle((int) dde_instance, hsz);
	}

	public static String DdeQueryString(long dde_instance, int hsz) {
		// A null buffer returns the length without the terminator. For "Quotes" that is 6, so the
		// buffer gets 7 bytes to leave room for the zero.
		int length = user32.DdeQueryStringA((int) dde_instance, hsz, null, 0, CP_WINANSI);
		byte[] buffer = new byte[length + 1];
		user32.DdeQueryStringA((int) dde_instance, hsz, buffer, buffer.length, CP_WINANSI);
		// Native.toString stops at the first zero byte.
		return Native.toString(buffer);
	}

	/**
	 * @return true when both handles stand for the same string
	 */
	public static boolean DdeCmpStringHandles(int hsz1, int hsz2) {
		// DDEML reports equal handles as 0.
		return 0 == user32.DdeCmpStringHandles(hsz1, hsz2);
	}

	public static void DdeNameService(long dde_instance, int hsz1, int hsz2, int af_cmd) {
		user32.DdeNameService((int) dde_instance, hsz1, hsz2, af_cmd);
	}

	public static void DdePostAdvise(long dde_instance, int hsz_topic, int hsz_item) {
		user32.DdePostAdvise((int) dde_instance, hsz_topic, hsz_item);
	}

	/**
	 * @return a CF_TEXT data handle holding a copy of data
	 */
	public static int DdeCreateDataHandle(long dde_instance, byte[] data, int hsz_item, int af_cmd) {
		// The whole array from offset 0 goes in as CF_TEXT, so any zero terminator has to be part
		// of data already.
		return user32.DdeCreateDataHandle((int) dde_instance, data, data.length, 0, hsz_item, CF_TEXT, af_cmd);
	}

	/**
	 * @return the text of the data handle up to its terminating zero
	 */
	public static String DdeGetDataAsString(int hdata) {
		// Called first with a null buffer to learn the size, then again to fill a buffer of
		// exactly that size. Native.toString then cuts the text at the first zero, or at the
		// buffer's end when there is none.
		int size = user32.DdeGetData(hdata, null, 0, 0);
		byte[] buffer = new byte[size];
		user32.DdeGetData(hdata, buffer, size, 0);
		return Native.toString(buffer);
	}
}

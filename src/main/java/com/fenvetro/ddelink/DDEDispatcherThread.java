/*
 * Runs DDEML on one daemon thread: it initializes an instance, registers the callback, then pumps
 * this thread's Windows message queue. Other threads hand work over through commands_queue, and a
 * posted WM_USER_COMMAND wakes the loop, which drains the queue and runs each command with the
 * thread's DDE instance. The semaphore is released once the thread id and instance are set, so the
 * creating thread can wait until commands can be posted.
 */
package com.fenvetro.ddelink;

import com.fenvetro.ddelink.impl.StopServerCommand;
import com.fenvetro.ddelink.winapi.MSG;
import com.fenvetro.logging.Logging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * DDE's dispatcher thread. Extracts DDE queued messages, using them to signal events.
 */
class DDEDispatcherThread extends Thread {

	/**
	 * WM_USER + 1, posted to this thread to signal queued commands.
	 */
	private static final int WM_USER_COMMAND = 0x401;
	private static final int OK = 0;
	/**
	 * GetMessage returns -1 on error and 0 on WM_QUIT.
	 */
	private static final int FAILURE = -1;

	private static final Logging log = Logging.getLogging(DDEDispatcherThread.class);

	private Queue<DDECommand> commands_queue = new LinkedList<DDECommand>();
	private DDECallback callback;
	private int event_thread_id;
	/**
	 * When true, other messages are read but not dispatched, so DDE callbacks stop while commands
	 * still run.
	 */
	private boolean paused;
	private static final int SOME_SMALL_DELAY_TO_SLEEP = 20;
	private Semaphore semaphore;

	// ==================== public part ====================

	public DDEDispatcherThread(DDECallback callback, Semaphore semaphore) {
		super("DDEDispatcherThread");	// NON-NLS
		this.callback = callback;
		this.semaphore = semaphore;
		setDaemon(true);
	}

	/**
	 * Main method of dispatcher thread
	 */
	public void run() {
		event_thread_id = WinAPI.GetCurrentThreadId();
		initialize();
		long dde_instance = DDEManager.getInstanceForCurrentThread();

		MSG msg = new MSG();
		semaphore.release(1);
		int result = WinAPI.GetMessage(msg, 0L, 0L);
		paused = false;
		MAIN_FOR:
		while (0 != result) {
			if (FAILURE == result) {
				log.error("Can get next message", null);	// NON-NLS
				break;
			}
			if (msg.message == WM_USER_COMMAND) {
				// Copies and clears under the lock and runs the commands outside it, so other
				// threads can keep queueing. Emptying the queue also makes the next invokeCommand
				// post a fresh wake-up.
				List<DDECommand> commands = new ArrayList<DDECommand>();
				synchronized (commands_queue) {
					commands.addAll(commands_queue);
					commands_queue.clear();
				}
				for (DDECommand command : commands) {
					try {
						if (!command.execute(dde_instance)) {
							// A false result ends the loop and skips the rest of the batch,
							// leading to shutdown.
							break MAIN_FOR;
						}
					} catch (Exception e) {
						// Exceptions are only logged; the next command still runs.
						log.error("Error execute command:", e);//NON-NLS
					}
				}
			} else {
				if (!paused) {
					WinAPI.DispatchMessage(msg);
				}
			}
			result = WinAPI.GetMessage(msg, 0L, 0L);
		}
		shutdown(dde_instance);
	}

	public void stopThread() {
		invokeCommand(new StopServerCommand());
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Add command to commands queue. It will be executing later in dde thread.
	 */
	public void invokeCommand(DDECommand command) {
		synchronized (commands_queue) {
			// Only a command added to an empty queue posts a message. If three commands are added
			// before the loop wakes, one message makes it run all three.
			boolean need_event = commands_queue.size() == 0;
			commands_queue.add(command);
			if (need_event) {
				WinAPI.PostThreadMessage(event_thread_id, WM_USER_COMMAND, 0, 0L);
			}
		}
	}

	/**
	 * Add command to commands queue and wait the completion of command.
	 */
	public void invokeCommandAndWait(DDECommand command) {
		// Waiting on the dispatcher thread itself would never end, so the command runs directly.
		if (WinAPI.GetCurrentThreadId() == event_thread_id) {
			try {
				command.execute(DDEManager.getInstanceForCurrentThread());
			} catch (Exception e) {
				log.error("Error execute command:", e);	// NON-NLS
			}
		} else {
			NotifyCommand lock = new NotifyCommand();
			// The lock is held before queueing so notify cannot happen before wait starts.
			// NotifyCommand is queued after the command, so it runs second. An interrupt ends the
			// wait early.
			synchronized (lock) {
				invokeCommand(command);
				invokeCommand(lock);
				try {
					lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	// ==================== private methods ====================

	private void initialize() {
		int ret = WinAPI.DdeInitialize(65536, 0);
		if (ret != WinAPI.DMLERR_NO_ERROR) {
			log.error(String.format("Can't initialize DDE. Expected return code  %d, actual return code is %d",
					WinAPI.DMLERR_NO_ERROR, ret));    //NON-NLS
		}
		long dde_instance = DDEManager.getInstanceForCurrentThread();
		DDEManager.registerCallback(dde_instance, callback);
	}

	/**
	 * Callback mappings go first, so DDEManager.DDECallback returns 0 rather than calling this
	 * server.
	 */
	private void shutdown(long dde_instance) {
		DDEManager.removeCallback(dde_instance);
		DDEManager.removeInstance(WinAPI.GetCurrentThreadId());
		WinAPI.DdeUninitialize(dde_instance);
	}

	/**
	 * Some action command. Signals DDE to continue.
	 */
	private static class NotifyCommand implements DDECommand {

		public NotifyCommand() {
		}

		/**
		 * Synchronized because notify requires holding the monitor the waiter uses.
		 */
		public synchronized boolean execute(long dde_instance) {
			notify();
			return true;
		}
	}
}

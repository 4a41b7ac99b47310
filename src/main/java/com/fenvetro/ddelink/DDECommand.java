package com.fenvetro.ddelink;

/**
 * Runs on the dispatcher thread. Returning false there ends its message loop.
 */
public interface DDECommand {
	/**
	 * Performs some actions on behalf of the dde thread.
	 *
	 * @param dde_instance handle of DDE instance
	 * @return <code>true</code> if operation succeded, otherwise <code>false</code>
	 */
	boolean execute(long dde_instance);
}

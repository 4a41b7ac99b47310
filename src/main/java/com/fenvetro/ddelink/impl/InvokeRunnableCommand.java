/*
 * Command that runs the given Runnable when executed, ignoring the DDE instance and always
 * returning true.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;

public class InvokeRunnableCommand implements DDECommand {

    private Runnable runnable;

    public InvokeRunnableCommand(Runnable runnable) {
        this.runnable = runnable;
    }

    public boolean execute(long dde_instance) {
        runnable.run();
        return true;
    }

}

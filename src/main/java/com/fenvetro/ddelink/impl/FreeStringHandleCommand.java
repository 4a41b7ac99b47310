/*
 * Command that frees the stored string handle on the DDE instance passed to execute, and always
 * returns true.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;
import com.fenvetro.ddelink.WinAPI;

public class FreeStringHandleCommand implements DDECommand {

    private int hsz;

    public FreeStringHandleCommand(int hsz) {
        this.hsz = hsz;
    }

    public boolean execute(long dde_instance) {
        WinAPI.DdeFreeStringHandle(dde_instance, hsz);
        return true;
    }
}

/*
 * Command that calls DdeCreateStringHandle for the stored string on the instance passed to
 * execute, and keeps the result for getHandle.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;
import com.fenvetro.ddelink.WinAPI;

public class CreateStringHandleCommand implements DDECommand {

    private int hsz;
    private String string;

    public CreateStringHandleCommand(String string) {
        this.string = string;
    }

    public boolean execute(long dde_instance) {
        hsz = WinAPI.DdeCreateStringHandle(
                dde_instance, string);
        return true;
    }

    /**
     * Holds zero until execute has run.
     */
    public int getHandle() {
        return hsz;
    }
}

/*
 * Execute does nothing and returns false, which the other commands never return.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;

public class StopServerCommand implements DDECommand {
    public boolean execute(long dde_instance) {
        return false;
    }
}

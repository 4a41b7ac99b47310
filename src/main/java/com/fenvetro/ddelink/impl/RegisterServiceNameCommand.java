/*
 * Command that registers the stored service name handle through DdeNameService with DNS_REGISTER,
 * and always returns true from execute.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;
import com.fenvetro.ddelink.WinAPI;

public class RegisterServiceNameCommand implements DDECommand {
    private int name_handle;

    public RegisterServiceNameCommand(int name_handle) {
        this.name_handle = name_handle;
    }

    public boolean execute(long dde_instance) {
        WinAPI.DdeNameService(dde_instance, name_handle, 0, WinAPI.DNS_REGISTER);
        return true;
    }
}

/*
 * Command that calls DdePostAdvise with the stored topic and item string handles on the instance
 * passed to execute, and always returns true.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDECommand;
import com.fenvetro.ddelink.WinAPI;

public class PostAdviseCommand implements DDECommand {
    private int hsz_topic;
    private int hsz_item;

    public PostAdviseCommand(int hsz_topic, int hsz_item) {
        this.hsz_topic = hsz_topic;
        this.hsz_item = hsz_item;
    }

    public boolean execute(long dde_instance) {
        WinAPI.DdePostAdvise(dde_instance, hsz_topic, hsz_item);
        return true;
    }
}

/*
 * Holds one window message's fields; the constructor allocates pt, so it starts non-null.
 */
package com.fenvetro.ddelink.winapi;

public class MSG {
    public int hwnd;
    public int message;
    public int wParam;
    public long lParam;
    public int time;
    public POINT pt;

    public MSG() {
        pt = new POINT();
    }
}

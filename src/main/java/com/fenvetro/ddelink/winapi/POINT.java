/*
 * Holds a point's x and y coordinates as two public long fields.
 */
package com.fenvetro.ddelink.winapi;

public class POINT {
    public long x;
    public long y;
}

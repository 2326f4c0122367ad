package com.qihoo.c.a;

/**
 * Stand-in for the 360 SDK's download info: o is the HTTP status, l whether the download is
 * complete, c its kind (1 an installable package), u the URL, t the title and m the local file.
 */
public class a {
    public int o;
    public boolean l;
    public int c;
    public String u;
    public String t;
    public String m;
}

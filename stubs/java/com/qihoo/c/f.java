package com.qihoo.c;

/** Stand-in for the 360 SDK's download listener. */
public interface f {
    void a(com.qihoo.c.a.a info);

    void a(com.qihoo.c.a.a info, boolean changed);
}

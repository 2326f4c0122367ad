package com.qihoo.h;

/** Stand-in for the 360 SDK's update description. */
public class a {
}

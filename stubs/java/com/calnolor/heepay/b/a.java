package com.calnolor.heepay.b;

/** Stand-in for the Heepay SDK's checked exception: no device id could be had. */
public class a extends Exception {
}

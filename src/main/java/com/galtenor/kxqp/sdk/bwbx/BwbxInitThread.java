/*
 * Calls BwbxUtil.getBaseUrl off the calling thread.
 */
package com.galtenor.kxqp.sdk.bwbx;

final class BwbxInitThread extends Thread {
    @Override
    public final void run() {
        BwbxUtil.getBaseUrl();
    }
}

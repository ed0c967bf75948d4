/*
 * Thread that runs UDIDUtil.saveUdid while holding the UDIDUtil class lock. It therefore cannot
 * overlap any other code that is synchronized on that class.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;

final class UdidWriteThread extends Thread {
    final Context context;
    final String udid;

    UdidWriteThread(Context context, String udid) {
        this.context = context;
        this.udid = udid;
    }

    @Override
    public void run() {
        synchronized (UDIDUtil.class) {
            UDIDUtil.saveUdid(context, udid);
        }
    }
}

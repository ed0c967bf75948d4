/*
 * Background job that writes a UDID string to a fixed file path, with UDIDUtil's before-write and
 * after-write hooks called on either side. Any exception is printed and swallowed, so the
 * after-write hook runs only when every earlier step succeeded.
 */
package com.brarofen.ads.sdk.legacy.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

final class UdidFileWriteTask implements Runnable {
    final String udid;

    UdidFileWriteTask(String udid) {
        this.udid = udid;
    }

    @Override public void run() {
        try {
            UDIDUtil.beforeWriteUdidFile();
            FileUtil.removePath("/data/local/tmp/.config");
            FileUtil.preparePath("/data/local/tmp/.wdj_config/.udid");
            File file = new File("/data/local/tmp/.wdj_config/.udid");
            // Creates any missing parent directories before the writer opens the file.
            file.getParentFile().mkdirs();
            BufferedWriter fw = new BufferedWriter(new FileWriter(file));
            try {
                fw.write(udid);
            } finally {
                // Runs in finally, so the file is closed even when write throws.
                fw.close();
            }
            UDIDUtil.afterWriteUdidFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

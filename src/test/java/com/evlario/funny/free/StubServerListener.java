package com.evlario.funny.free;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

import stubserver.RingtoneServer;

/**
 * Starts the stand-in server before any test class loads (surefire's listener), and points the
 * app at it through ringtone.host, which MainApplication reads when it is created.
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("ringtone.host") == null) {
            String host = new RingtoneServer(new File(RingtoneServer.DATA_DIR), new File(RingtoneServer.RECORDS_DIR)).start();
            System.setProperty("ringtone.host", host);
        }
    }
}

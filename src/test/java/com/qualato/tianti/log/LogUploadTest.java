package com.qualato.tianti.log;

import static org.junit.Assert.*;

import com.a.a.log.LogManager;
import com.calrilix.util.ByteUtil;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.activity.AboutActivity;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.network.Backend;
import com.qualato.tianti.storage.PersistPaths;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In developer mode, also after a restart, LogWriter writes the daily log file; AboutActivity uploads it as a multipart form. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @After
    public void tearDown() throws Exception {
        Backend.reset();
    }

    @Test
    public void logFileWrittenThenUploaded() throws Exception {
        try (BackendServer server = Backend.start()) {
            byte[] key = Backend.account().getKeyPair().getAddress();
            // The flag is saved before the restart, because onCreate reads it to turn logging on.
            DHTApplication.getApp().getPrefs().setDeveloperModel(true);
            // the app restarts in developer mode: logging, off in a new process, comes on from the saved flag
            LogManager.disable();
            DHTApplication.getApp().onCreate();
            // The log file is named after today's date as java.sql.Date prints it (yyyy-mm-dd),
            // plus ".log".
            File log = new File(PersistPaths.cachePath("dht_log"), new java.sql.Date(System.currentTimeMillis()) + ".log");
            // Writing may lag, so the loop polls up to 100 times, 50 ms apart, about 5 s. "line
            // one" is logged only in the first round.
            for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("line one")); i++) {
                LogManager.getLogger(LogUploadTest.class).debug(i == 0 ? "line one" : "more");
                Thread.sleep(50);
            }
            DHTApplication.getApp().getPrefs().setDeveloperModel(false);
            assertTrue("line not in the log file", log.exists());
            // a caller that hands LogWriter its arguments gets them in the line
            LogWriter writer = new LogWriter("LogUploadTest");
            String text = "";
            for (int i = 0; i < 100 && !text.contains("debug 8"); i++) {
                // Each {} is replaced by the next argument in order.
                writer.info("info {} of {}", 7, "x");
                writer.debug("debug {}", 8);
                Thread.sleep(50);
                text = new String(Files.readAllBytes(log.toPath()));
            }
            assertTrue(text.contains("info 7 of x"));
            assertTrue(text.contains("debug 8"));

            // the About screen's own upload (its layout cannot be created here yet: see the report)
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).get();
            // The activity is built without setup, so its serverConfig field is still empty and
            // must be set by hand.
            java.lang.reflect.Field peers = AboutActivity.class.getDeclaredField("serverConfig");
            peers.setAccessible(true);
            peers.set(about, DHTApplication.getApp().getServerConfig());
            Method upload = AboutActivity.class.getDeclaredMethod("uploadLog", File.class);
            upload.setAccessible(true);
            upload.invoke(about, log);
            for (int i = 0; i < 200 && server.getLogs().isEmpty(); i++) {
                Thread.sleep(50);
            }
            Map<String, String> form = server.getLogs().get(0);
            assertEquals(ByteUtil.toHex(key), form.get("address"));
            // The file's content is sent under a form field named after the file.
            assertTrue(form.get(log.getName()).contains("line one"));
        }
    }
}

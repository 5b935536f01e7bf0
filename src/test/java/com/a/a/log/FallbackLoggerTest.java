/*
 * Checks that a logger from LogManager passes messages to the installed factory's logger only
 * while logging is enabled. Enabled messages arrive with placeholders filled, the thread name in
 * brackets in front, and long lines cut to 512 characters. The factory's logger only records the
 * messages it receives.
 */
package com.a.a.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FallbackLoggerTest {
    private final List<String> lines = new ArrayList<>();

    @After
    public void reset() {
        // Restores the default switch and factory so later tests do not see this test's logger.
        LogManager.disable();
        LogManager.setFactory(null);
    }

    @Test
    public void formatsPlaceholdersCutsLongMessagesAndHonoursTheSwitch() {
        LogManager.setFactory(name -> new Logger() {
            public void info(String msg) { lines.add(msg); }
            public void info(String msg, Throwable t) { lines.add(msg); }
            public void info(String msg, Object... args) { lines.add(msg); }
            public void debug(String msg) { lines.add(msg); }
            public void debug(String msg, Throwable t) { lines.add(msg); }
            public void debug(String msg, Object... args) { lines.add(msg); }
        });
        Logger log = LogManager.getLogger(FallbackLoggerTest.class);
        log.debug("dropped {}", 1);
        assertTrue(lines.isEmpty());

        // The logger made while logging was disabled starts passing messages here, so the switch
        // is read on each call.
        LogManager.enable();
        log.debug("a {} b {}", 1, "x");
        log.info("y".repeat(600));
        String thread = "[" + Thread.currentThread().getName() + "]";
        assertEquals(thread + "a 1 b x", lines.get(0));
        assertEquals(512, lines.get(1).length());
    }
}

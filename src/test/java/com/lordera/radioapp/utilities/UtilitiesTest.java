/*
 * Robolectric tests of LoggingManager's log file, SquareImageView's measuring and the text of
 * Util.stackTrace.
 */
package com.lordera.radioapp.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static List<String> restart(File log) throws Exception {
        // Clearing the cached main instance makes getInstance build it again, as in a new process,
        // so each call writes its start-up lines to the same file before it is read back.
        ReflectionHelpers.setStaticField(LoggingManager.class, "mainInstance", null);
        LoggingManager.getInstance().log("started");
        return Files.readAllLines(log.toPath());
    }

    @Test
    public void logFileStartsWithAHeaderAndMarksANewAppVersion() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), LoggingManager.LOGS_DIR);
        List<String> lines = restart(new File(dir, LoggingManager.FILE_LOGS));
        String sdk = "  Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        assertTrue(lines.get(1).endsWith(sdk));
        assertTrue(lines.get(2).endsWith("  App version 1.0"));
        // The logged entry: month/day, a 12-hour time with AM or PM, two spaces, then the text.
        assertTrue(lines.get(5).matches("\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d:\\d\\d [AP]M  started"));

        // A recorded version other than 1.0 makes the next start append the New App Version marker
        // and a fresh header after the first run's lines, hence indexes 8 and 9.
        Logger.setVersion("0.9");
        lines = restart(new File(dir, LoggingManager.FILE_LOGS));
        assertTrue(lines.get(8).endsWith("  -------New App Version----Code Version:   1"));
        assertTrue(lines.get(9).endsWith("  App version 1.0"));

        // The test expects this logger to write nothing, so no picasso log file appears.
        LoggingManager.getpInstance().log("not written");
        assertFalse(new File(dir, LoggingManager.FILE_LOGS_PICASSO).exists());
    }

    @Test
    public void squareImageViewTakesItsHeightFromItsWidth() {
        SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        // Exact specs of 300 wide and 120 high still give a measured height of 300, taken from the
        // width.
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void stackTracePrintsTheExceptionAndEachCause() {
        String trace = Util.stackTrace(new Exception("outer", new IllegalStateException("inner")));
        assertTrue(trace.startsWith("java.lang.Exception: outer"));
        assertTrue(trace.contains("Caused by: java.lang.IllegalStateException: inner"));
        assertTrue(trace.contains(System.lineSeparator() + "java.lang.IllegalStateException: inner"));
        // The test expects the cause both on a Caused by line and as its own trace starting a new
        // line, and the text to end with two CRLF pairs.
        assertTrue(trace.endsWith("\r\n\r\n"));
    }
}

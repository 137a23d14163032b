/*
 * Turns an exception into one string holding its printed stack trace, followed by the printed
 * trace of each cause in its chain.
 */
package com.lordera.radioapp.utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Util
{

    public static String stackTrace(Exception e)
    {
        StringBuilder trace;
        trace = new StringBuilder();
        Writer buffer = new StringWriter();
        PrintWriter pw = new PrintWriter(buffer);
        e.printStackTrace(pw);
        Throwable throwable = e.getCause();
        // Walks getCause until it returns null, printing each cause's full trace into the same
        // writer.
        while (throwable != null)
        {
            throwable.printStackTrace(pw);
            throwable = throwable.getCause();
        }
        pw.close();
        String stacktraceAsString = buffer.toString();
        try
        {
            buffer.close();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // The builder is empty here, so the result is the trace text plus two CRLF pairs, leaving
        // a blank line after each trace.
        return trace.append(stacktraceAsString).append("\r\n").append("\r\n").toString();
    }
}

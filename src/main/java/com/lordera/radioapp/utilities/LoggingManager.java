package com.lordera.radioapp.utilities;

public class LoggingManager
{
    public static final String LOCK = "lock";
    /**
     * LOGS_ENABLE is passed as the disableLog argument, so the main logger is built with false and
     * writes. The Picasso logger gets true and never writes.
     */
    public static final boolean LOGS_DISABLE = true;
    public final static boolean LOGS_ENABLE = !LOGS_DISABLE;

    public static final String LOGS_DIR = "your_radio_logs";
    public static final String FILE_LOGS = "app_logs.txt";
    public static final String FILE_LOGS_PICASSO = "picaso.txt";

    private static Logger mainInstance;
    private static Logger pInstance;


    /**
     * Creates the main logger on first use; the checked lock keeps a second thread from building
     * another one.
     */
    public static Logger getInstance()
    {
        if (mainInstance == null)
        {
            synchronized (LOCK)
            {
                if (mainInstance == null)
                    mainInstance = new Logger(LOGS_DIR, FILE_LOGS, LOGS_ENABLE);
            }
        }
        return mainInstance;
    }


    public static Logger getpInstance()
    {
        if (pInstance == null)
        {
            synchronized (LOCK)
            {
                if (pInstance == null)
                    pInstance = new Logger(LOGS_DIR, FILE_LOGS_PICASSO, LOGS_DISABLE);
            }
        }
        return pInstance;
    }
}

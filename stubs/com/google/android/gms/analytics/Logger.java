// Stand-in for Google Analytics' Logger: the analytics library is not served here, so the log
// level is only kept; Tracker logs its hits with android.util.Log.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}

/*
 * Handles logging-control intents on the IntentService worker thread. The actions print the
 * current levels, take a log snapshot, set the logcat level, configure native trace logging, or
 * erase logs. Unknown actions are ignored, as is everything received before the app is started.
 */
package hr.zalritro.arthur.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.Natives;

public class LoggingConfiguration extends IntentService {

    /**
     * Maps level numbers 0 to 4 to names for printing; for example 3 gives "DEBUG", and any other
     * value gives "<<UNKNOWN>>".
     */
    private String lvlstr(final int lvl) {
        switch (lvl) {
            case 0:
                return "NONE";
            case 1:
                return "ERROR";
            case 2:
                return "INFO";
            case 3:
                return "DEBUG";
            case 4:
                return "VERBOSE";
        }
        return "<<UNKNOWN>>";
    }

    public LoggingConfiguration() {
        super("LoggingConfiguration");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        // An intent that arrives before the app has started is dropped, not deferred.
        if (!AppClass.getInstance().isStarted())
            return;

        switch (intent.getAction()) {
            // Printing falls through into SNAPSHOT, so a print request also takes a snapshot,
            // honouring any erase_logs extra in the same intent.
            case "zalritroLog.PRINT": {
                final int syslog = Natives.getProfileInt("trace", "syslog_level", 0);
                final int store = Natives.getProfileInt("trace", "file_level", 1);
                final String prefix = Natives.getProfileString("GPS", "Log", "");
                Log.e("navlog", "LoggingConfiguration");
                Log.e("navlog", " logcat: " + lvlstr(DiagnosticLog.getLogLevel()));
                Log.e("navlog", " file level : " + lvlstr(store));
                Log.e("navlog", " syslog_level : " + lvlstr(syslog));
                Log.e("navlog", " gps log prefix : " + prefix);
            }
            /* fall through */

            case "zalritroLog.SNAPSHOT": {
                final boolean removePrevious = intent.getBooleanExtra("erase_logs", false);
                final String prefix = Natives.getProfileString("GPS", "Log", "");
                final String dbfile = DiagnosticLog.makeSnapshot(prefix, removePrevious);
                // A null snapshot path is reported as "FAILED".
                Log.e("navlog", "Make snapshot : " + (dbfile != null ? dbfile : "FAILED"));
            }
            break;

            case "zalritroLog.LOGCAT": {
                // Without a level extra the level becomes 1, which lvlstr names "ERROR".
                final int level = intent.getIntExtra("level", 1);
                DiagnosticLog.setLogLevel(level);
            }
            break;

            case "zalritroLog.NATIVE": {
                final int syslog = intent.getIntExtra("syslog", 0);
                final int store = intent.getIntExtra("file", 1);
                final int traceMaxFiles = intent.getIntExtra("tmc", 1);
                // Unlike ERASE_LOGS, this passes a missing gps_prefix on as null rather than as an
                // empty string.
                final String prefix = intent.getStringExtra("gps_prefix");
                DiagnosticLog.configureLogging(store, syslog, 0, traceMaxFiles, prefix);
            }
            break;

            case "zalritroLog.ERASE_LOGS": {
                // Both flags default to true, so an intent without extras erases both kinds of
                // log.
                final boolean DEBUG = intent.getBooleanExtra("trace", true);
                final boolean TMC = intent.getBooleanExtra("tmc", true);
                final String prefix = intent.getStringExtra("gps_prefix");
                DiagnosticLog.deleteOldLogs(DEBUG, TMC, prefix != null ? prefix : "");
            }
            break;

            default:
                break;
        }
    }
}

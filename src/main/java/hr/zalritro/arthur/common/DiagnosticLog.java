/*
 * Gates Android log output by one static level and packs diagnostic files into zip snapshots. The
 * level filters calls to debug, info, verbose and warn before buildLogMessage joins their
 * arguments under the "navapp" tag. makeSnapshot scans the documents, app and user directories and
 * zips matching files under external storage. It then removes screenshots and, optionally, old
 * logs. makeSnapshotAsync runs it on its own thread and hands the resulting path to a callback.
 */
package hr.zalritro.arthur.common;

import android.util.Log;

import util.BackgroundExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class DiagnosticLog {
    public interface SnapshotCallback {
        void onResult(String zipPath);
    }
	/**
	 * Exact file names that makeSnapshot archives whenever present, besides its pattern matches.
	 */
	final static List snapshotFileNames = Arrays.asList("Arthur.acp", "Arthur.ini", "passport.txt", "nav_route.rt");
	/**
	 * The default of 1 lets only info through; warn needs 2, and debug and verbose need 3 or more.
	 */
	private static int logLevel = 1;

	public static void configureLogging(int fileLevel, int syslogLevel, int reserved, int maxFiles, String gpsLogPrefix) {
		Natives.configure_logging(fileLevel, syslogLevel, reserved, maxFiles, 0, true, true, gpsLogPrefix);
	}

	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	public static void deleteScreenshots() {
		String appDir = AppClass.getInstance().getAppDir();

		File dir = new File(appDir);
		if (!dir.isDirectory()) return;

		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (!file.getName().startsWith("screenshot_")) continue;
			if (!file.delete()) {
                DiagnosticLog.info( "failed to delete", file.getName());
			}
		}
	}

    /**
     * Each file matches at most one branch, and an empty businessLogName turns the business log
     * branch off. For example, the name "biz" deletes "biz_1.log" but not "biz.txt".
     */
    public static void deleteOldLogs(boolean traces, boolean tmca, String businessLogName) {
		String appDir = AppClass.getInstance().getAppDir();

		File dir = new File(appDir);
		if (!dir.isDirectory()) return;

		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			String name = file.getName();
			if (traces && name.contains("trace.txt")) {
				if (!file.delete()) {
					info( "failed to delete", file.getName());
				}
			} else if (tmca && name.startsWith("tmc_response_") && name.endsWith(".bin")) {
				if (!file.delete()) {
					info( "failed to delete", file.getName());
				}
            } else if (!businessLogName.isEmpty() && name.startsWith(businessLogName) && name.endsWith(".log")) {
                if (!file.delete()) {
                    info( "failed to delete", file.getName());
                }
            }
		}
	}

	public static int getLogLevel() {
		return logLevel;
	}

	private static void notifySnapshot(SnapshotCallback callback, String snapshotPath) {
		callback.onResult(snapshotPath);
	}

    /**
     * The callback receives null when makeSnapshot fails. It is run through BackgroundExecutor
     * rather than on the snapshot thread.
     */
    private static void makeSnapshotAndNotify(String businessLogName, boolean deleteOldLogs, SnapshotCallback callback) {
		String path = makeSnapshot(businessLogName, deleteOldLogs);
		if (callback != null) {
			BackgroundExecutor.post(() -> DiagnosticLog.notifySnapshot(callback, path));
		}
	}

	public static void makeSnapshotAsync(String businessLogName, boolean deleteOldLogs, SnapshotCallback callback) {
		// A fresh single-thread executor is made for each call; shutdown lets the queued task
		// finish and then lets the thread end.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> DiagnosticLog.makeSnapshotAndNotify(businessLogName, deleteOldLogs, callback));
		executor.shutdown();
	}

	public static String makeSnapshot(String businessLogName, boolean deleteOldLogs) {
		debug( "Creating snapshot...");

		File work = new File(AppClass.getInstance().getUserDir());

		// The archive name carries the current time in whole seconds since the epoch, so two
		// snapshots taken in the same second share one path.
		String zipPath = DiagnosticLog.format("%s/snapshot_%d.zip", AppClass.getInstance().getExternalFilesDir(null).getAbsolutePath(), System.currentTimeMillis() / 1000);

		// Maps each source directory to the folder name its files get inside the zip; Hashtable
		// gives no fixed folder order.
		Hashtable files = new Hashtable();
		files.put(new File(AppClass.getInstance().getDocDir()), "Documents");
		files.put(new File(AppClass.getInstance().getAppDir()), "App");
		files.put(new File(AppClass.getInstance().getUserDir()), "Work");

		// Runs before the directory scan, so screenshot_ files present by then are archived and
		// later removed by deleteScreenshots.
		Natives.makeScreenshots();

		try (FileOutputStream stream = new FileOutputStream(zipPath)) {
			try (ZipOutputStream stream2 = new ZipOutputStream(new BufferedOutputStream(stream))) {
				for (Map.Entry it : (Set<Map.Entry>)files.entrySet()) {
					String dirName = (String) it.getValue();
					File dir = (File) it.getKey();
					// Only the direct children of each directory are examined; nothing recurses
					// into subdirectories.
					for (File file : dir.listFiles()) {
						String name = file.getName();
						if (name.contains("trace.txt")) {
							addFileToZip(stream2, dirName, file);
						} else if (!businessLogName.isEmpty() && name.startsWith(businessLogName) && name.endsWith(".log")) {
                            addFileToZip(stream2, dirName, file);
                        } else if (name.contains("screenshot_")) {
							addFileToZip(stream2, dirName, file);
						} else if (name.endsWith(".db") || name.endsWith(".bin")) {
							addFileToZip(stream2, dirName, file);
						} else if (snapshotFileNames.contains(name)) {
							addFileToZip(stream2, dirName, file);
						}
					}
				}
				// finish completes the archive before deleteOldLogs removes trace and
				// tmc_response_ files, so those are deleted only after being written to the zip.
				stream2.finish();
				if (deleteOldLogs) {
					deleteOldLogs(true, true, businessLogName);
				}
			}
			deleteScreenshots();
		} catch (Exception e) {
			info( "makeSnapshot failed", e);
			return null;
		}

		return zipPath;
	}

	/**
	 * Each entry is named folder/filename, for example "Work/Arthur.ini". Data is copied in 64 KB
	 * chunks until read signals end of file.
	 */
	private static void addFileToZip(ZipOutputStream stream, String dirName, File file) throws IOException {
		String filename = file.getName();
		try (FileInputStream stream2 = new FileInputStream(file)) {
			stream.putNextEntry(new ZipEntry(dirName + "/" + filename));
			byte[] buffer = new byte[65536];
			int length;
			while ((length = stream2.read(buffer)) > 0) {
				stream.write(buffer, 0, length);
			}
			stream.closeEntry();
		}
	}

	/**
	 * Null arguments are skipped, and a non-String first argument contributes only its simple
	 * class name followed by ": ". The remaining arguments are joined with ", ". For example,
	 * info(task, "Error loading image", e) yields "ImageLoadTask: Error loading image, " followed
	 * by the text of e.
	 */
	private static String buildLogMessage(Object[] args) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			Object item = args[i];
			if (item == null) continue;
			if (i == 0 && !(args[0] instanceof String)) {
				builder.append(args[0].getClass().getSimpleName());
				builder.append(": ");
			} else {
				builder.append(item);
				if (i < args.length - 1) {
					builder.append(", ");
				}
			}
		}
		return builder.toString();
	}

	public static void debug(Object... args) {
		if (logLevel < 3) return;
		Log.d("navapp", DiagnosticLog.buildLogMessage(args));
	}

	public static void info(Object... args) {
		if (logLevel < 1) return;
		Log.i("navapp", DiagnosticLog.buildLogMessage(args));
	}

	public static void verbose(Object... args) {
		if (logLevel < 3) return;
		Log.v("navapp", DiagnosticLog.buildLogMessage(args));
	}

	public static void warn(Object... args) {
		if (logLevel < 2) return;
		Log.w("navapp", DiagnosticLog.buildLogMessage(args));
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}
}

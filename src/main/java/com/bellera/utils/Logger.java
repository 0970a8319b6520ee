/*
 * Holds the logging settings: tags, a timestamp pattern and a log file under external storage. It
 * exposes static entry points for debug lines, error lines, writing to the file and deleting it.
 * DEBUG and WRITE_IN_FILE are both false, and every public entry point has an empty body, so calls
 * cost nothing and produce no output.
 */
package com.bellera.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public class Logger {
	
	public static final boolean DEBUG = false;
	
	private static final boolean WRITE_IN_FILE = false;
	
	private static String TAG = "bellera_WebSocket";
	public static String DEBUG_TAG = "DEBUG/";
	private static String ERROR_TAG = "ERROR/";
	
	/**
	 * The pattern gives day of month, a 12-hour clock and milliseconds, followed by ": ". For
	 * example, 3:07:09.042 PM on the 5th prints as "05 03:07:09:042: ".
	 */
	private final static SimpleDateFormat FORMAT = new SimpleDateFormat("dd hh:mm:ss:SSS: ");
	
	private static File LOG_FILE = new File(Environment.getExternalStorageDirectory(), ".log_file_bellera.txt");
	
	// Logging is disabled in this build: all log methods are no-ops.
	public static void d(String nameOfClass, String nameOfMethod) {
	}
	
	public static void d(String nameOfClass, String nameOfMethod, String parameters) {
	}
	
	public static void e(String nameOfClass, String nameOfMethod) {
	}
	
	public static void e(String nameOfClass, String nameOfMethod, String parameters) {
	}
	
	public static void e(String nameOfClass, String nameOfMethod, Throwable throwable) {
	}
	
	public static void writeToFile(String log) {
	}
	
	private static String convertLongToDateTime() {
		return FORMAT.format(System.currentTimeMillis());
	}
	
	public static void deleteLogFile() {
	}
	
}

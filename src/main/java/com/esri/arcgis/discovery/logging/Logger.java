/*
 * Appends entries to one log file, one line each: the time, the level and the text, where the log
 * methods put the code number and formatted message first. Every public method ends in the
 * synchronized write, so threads sharing one Logger do not interleave their lines.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

/**
 * Appends one line an entry (time, level, code, message) to the server log file.
 */
public class Logger {

	private final File logFile;

	public Logger(File logFile) {

		this.logFile = logFile;
	}

	public void debug(String message) {

		write(Level.DEBUG, message);
	}

	public void debug(Throwable t) {

		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		// Line breaks of the stack trace become " | " so a whole trace stays on one log line.
		write(Level.DEBUG, trace.toString().replace(System.lineSeparator(), " | "));
	}

	public void log(Level level, LogCode code, String... details) {

		write(level, code + (details.length == 0 ? "" : " " + String.join(" ", details)));
	}

	public void log(Level level, LogCode code, Throwable t) {

		write(level, code + " " + t);
	}

	private synchronized void write(Level level, String entry) {

		logFile.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(logFile, true)) {
			out.write(LocalDateTime.now() + " " + level + " " + entry + System.lineSeparator());
		} catch (IOException e) {
			// When the file cannot be opened or written, the entry goes to standard error instead
			// and the caller sees no exception.
			System.err.println(level + " " + entry);
		}
	}
}

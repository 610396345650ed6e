package com.esri.arcgis.discovery.logging;

import java.text.MessageFormat;

/**
 * A numbered log message with its pattern and, once given, its parameters.
 */
public class LogCode {

	private final int code;

	private final String pattern;

	private final Object[] params;

	public LogCode(int code, String pattern) {

		this(code, pattern, new Object[0]);
	}

	private LogCode(int code, String pattern, Object[] params) {

		this.code = code;
		this.pattern = pattern;
		this.params = params;
	}

	/**
	 * Returns a copy of this code that carries the given parameters.
	 */
	public LogCode params(Object... params) {

		// This code stays unchanged, so the shared constants can be given parameters freely.
		return new LogCode(code, pattern, params);
	}

	public String message() {

		return MessageFormat.format(pattern, params);
	}

	@Override
	public String toString() {

		// Example: 8013 Operation 'X' is not supported.
		return code + " " + message();
	}
}

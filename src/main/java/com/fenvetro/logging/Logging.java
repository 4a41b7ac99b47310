package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade over java.util.logging, one per class.
 */
public class Logging {
	private final Logger logger;

	private Logging(Logger logger) {
		this.logger = logger;
	}

	public static Logging getLogging(Class<?> owner) {
		return new Logging(Logger.getLogger(owner.getName()));
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	/**
	 * @param thrown the cause, may be null
	 */
	public void error(String message, Throwable thrown) {
		logger.log(Level.SEVERE, message, thrown);
	}
}

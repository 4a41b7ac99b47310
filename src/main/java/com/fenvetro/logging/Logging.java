package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade over java.util.logging, one per class. Records name that class as their source.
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
		logger.logp(Level.INFO, logger.getName(), null, message);
	}

	public void warn(String message) {
		logger.logp(Level.WARNING, logger.getName(), null, message);
	}

	public void error(String message) {
		error(message, null);
	}

	/**
	 * @param thrown the cause, may be null
	 */
	public void error(String message, Throwable thrown) {
		logger.logp(Level.SEVERE, logger.getName(), null, message, thrown);
	}
}

// Stand-in for the platform library com.bellerex.core.logger: named loggers over slf4j.
package com.bellerex.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBox {

    public static final LoggerBox EXCEPTION_LOGGER = new LoggerBox("EXCEPTION_LOGGER");

    private final Logger logger;

    private LoggerBox(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public void record(String msg, Throwable e) {
        logger.error(msg, e);
    }
}

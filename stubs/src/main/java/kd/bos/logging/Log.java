// Stand-in for the platform's logger, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    public Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Each "{}" takes the next argument.
     */
    public void debug(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder message = new StringBuilder(format);
            for (Object arg : args) {
                int at = message.indexOf("{}");
                if (at < 0) {
                    message.append(' ').append(arg);
                } else {
                    message.replace(at, at + 2, String.valueOf(arg));
                }
            }
            logger.fine(message.toString());
        }
    }

    public void warn(String message, Throwable e) {
        logger.log(Level.WARNING, message, e);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }
}

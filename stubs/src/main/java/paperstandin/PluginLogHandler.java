// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package paperstandin;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/** Prints a plugin's log lines with its name: info to stdout, warnings and errors to stderr. */
final class PluginLogHandler extends Handler {
    private final String prefix;

    PluginLogHandler(String pluginName) {
        this.prefix = "[" + pluginName + "] ";
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        boolean warning = record.getLevel().intValue() >= Level.WARNING.intValue();
        PrintStream out = warning ? System.err : System.out;
        String level = warning ? record.getLevel().getName() + ": " : "";
        out.println(prefix + level + getFormatter().formatMessage(record));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(out);
        }
    }

    @Override
    public void flush() {
        System.out.flush();
        System.err.flush();
    }

    @Override
    public void close() {
    }
}

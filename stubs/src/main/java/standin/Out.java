// Stand-in for the Paper server: where everything the server prints goes.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Prints lines to stdout and, while a test call runs, also into a capture that the call returns.
 * Lines from any thread are captured, since async tasks log too.
 */
public final class Out {

    private static StringBuilder capture;

    private Out() {
    }

    public static synchronized void println(String line) {
        System.out.println(line);
        if (capture != null) {
            capture.append(line).append('\n');
        }
    }

    /** Plain text of a component, as a client without formatting would show it. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A log line: {@code [LEVEL] [source] message}, then the throwable's first line. */
    public static void log(Level level, String source, String message, Throwable thrown) {
        println("[" + level.getName() + "] " + (source == null ? "" : "[" + source + "] ") + message);
        if (thrown != null) {
            println("  " + thrown);
            // The full trace goes to stderr only, so tests keep short output but a failure can
            // still be traced.
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            System.err.print(trace);
        }
    }

    /** Runs {@code action} and returns what was printed meanwhile, lines joined with "\n". */
    public static String capture(Runnable action) {
        StringBuilder mine;
        synchronized (Out.class) {
            // A nested call (a command run from a tick) leaves the collecting to the outer one.
            mine = capture == null ? new StringBuilder() : null;
            if (mine != null) {
                capture = mine;
            }
        }
        if (mine == null) {
            action.run();
            return "";
        }
        try {
            action.run();
        } finally {
            synchronized (Out.class) {
                capture = null;
            }
        }
        String text = mine.toString();
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }
}

// Stand-in for the Paper server: the console main, run inside a server folder.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the server in the working folder, enables every plug-in jar in plugins/, then ticks 20
 * times a second on this thread and runs typed lines between ticks. {@code stop} (or the end of
 * input) disables the plug-ins and exits.
 */
public final class Console {

    private static final long TICK_NANOS = 50_000_000L;
    /** Put on the queue when input ends. */
    private static final String END = "stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = Server.start(Path.of("."));
        File[] jars = new File("plugins").listFiles(file -> file.getName().endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(server, jar);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // Input gone: stop as at its end.
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Out.println("Done. Type a verb or a command; stop to end.");

        long next = System.nanoTime();
        while (Bukkit.getServer() != null) {
            for (String line; Bukkit.getServer() != null && (line = lines.poll()) != null; ) {
                Verbs.run(server, line);
            }
            if (Bukkit.getServer() == null) {
                break;
            }
            server.getScheduler().tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                // Behind (a slow command): carry on from now instead of racing to catch up.
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    /** Reads the jar's plugin.yml for its main class and loads it in a loader of its own. */
    private static void load(Server server, File jar) {
        try {
            String main;
            try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                Map<?, ?> description = new Yaml().load(in);
                main = String.valueOf(description.get("main"));
            }
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
            server.loadPlugin(loader.loadClass(main).asSubclass(JavaPlugin.class));
        } catch (Exception e) {
            Out.log(Level.SEVERE, null, "Could not load " + jar.getName(), e);
        }
    }
}

package com.pelterio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder and enables the plug-in from the classpath, as the
 * server's loader does with the jar.
 */
public abstract class ServerTest {

    @TempDir
    protected Path folder;
    protected Server server;
    protected PelteRioPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        beforeStart();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs before the first start, for files the plug-in must find at enable. */
    protected void beforeStart() throws IOException {
    }

    protected void start() {
        server = Server.start(folder);
        plugin = server.loadPlugin(PelteRioPlugin.class);
    }

    protected void restart() {
        server.stop();
        start();
    }

    /** A console line, as typed at the stand-in's console; returns what was printed. */
    protected String run(String line) {
        return server.execute(line);
    }

    protected String tick(long ticks) {
        return server.tick(ticks);
    }

    /** Writes a file under the server folder, such as plugins/PelteRio/resets.yml. */
    protected void write(String path, String content) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}

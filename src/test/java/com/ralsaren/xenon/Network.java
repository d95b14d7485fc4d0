package com.ralsaren.xenon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A real redis-server on a free loopback port, and stand-in proxies (stubs/proxy) that load the
 * packaged plug-in jar against it, driven by lines typed on their standard input.
 */
class Network implements AutoCloseable {
    final int port;
    final Jedis redis;
    private final Process server;
    private final List<Proxy> proxies = new ArrayList<>();

    Network() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port), "--save", "", "--appendonly", "no")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        redis = new Jedis("127.0.0.1", port);
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try {
                redis.ping();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                redis.disconnect();
            }
        }
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A proxy "dead" whose last heartbeat is 60 s old, with these players on lobby in its online set. */
    void deadProxy(String... names) {
        redis.hset("heartbeats", "dead", String.valueOf(Long.parseLong(redis.time().get(0)) - 60));
        for (String name : names) {
            redis.sadd("proxy:dead:online", uuid(name));
            redis.hset("player:" + uuid(name), Map.of("proxy", "dead", "server", "lobby"));
            redis.hset("uuids-names", uuid(name), name);
            redis.hset("names-uuids", name, uuid(name));
        }
    }

    /** Starts a proxy with this id and these backend servers, and waits until Xenon is enabled. */
    Proxy proxy(String id, String... servers) throws Exception {
        final Proxy proxy = start(id, servers);
        proxy.await("Enabled plugin Xenon");
        return proxy;
    }

    /** Starts a proxy whose config.yml points at this Redis server; a null id writes none. */
    Proxy start(String id, String... servers) throws Exception {
        final Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "it")), "proxy");
        final Path plugins = Files.createDirectories(dir.resolve("plugins/Xenon")).getParent();
        Files.copy(Path.of("target", "Xenon.jar"), plugins.resolve("Xenon.jar"));
        if (id != null) {
            Files.writeString(plugins.resolve("Xenon/config.yml"), "proxy:\n  id: " + id + "\n  settings:\n    server: lobby\n"
                    + "redis:\n  server: 127.0.0.1\n  port: " + port + "\n  password: ''\n");
        }
        final List<String> command = new ArrayList<>(List.of("java", "-cp",
                "target/test-classes" + java.io.File.pathSeparator + Files.readString(Path.of("target", "classpath.txt")).trim(),
                "standin.StandInProxy", plugins.toString()));
        command.addAll(List.of(servers));
        final Proxy proxy = new Proxy(dir, new ProcessBuilder(command).redirectErrorStream(true).start());
        proxies.add(proxy);
        return proxy;
    }

    @Override
    public void close() {
        proxies.forEach(proxy -> proxy.process.destroyForcibly());
        redis.close();
        server.destroy();
    }

    static class Proxy {
        final Path dir;
        final Process process;
        private final Writer in;
        private final StringBuffer output = new StringBuffer();
        private int read;

        Proxy(Path dir, Process process) {
            this.dir = dir;
            this.process = process;
            this.in = process.outputWriter(StandardCharsets.UTF_8);
            final Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        System.out.println(dir.getFileName() + "| " + line);
                        output.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void type(String line) throws IOException {
            in.write(line + "\n");
            in.flush();
        }

        /** Waits up to 40 s for the text to be printed after what earlier calls have found. */
        void await(String text) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                final int at = output.indexOf(text, read);
                if (at >= 0) {
                    read = at + text.length();
                    return;
                }
            }
            fail("No \"" + text + "\" in:\n" + output.substring(read));
        }

        /** Types the line and waits for its answer. */
        void expect(String line, String answer) throws Exception {
            type(line);
            await(answer);
        }

        /** Types the line every second until its answer is printed, for counts refreshed on a schedule. */
        void until(String line, String answer) throws Exception {
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
                type(line);
                if (output.indexOf(answer, read) >= 0) {
                    break;
                }
            }
            await(answer);
        }

        /** Ends the input, so the proxy disables its plug-ins and exits. */
        void stop() throws Exception {
            in.close();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                fail("The proxy did not stop");
            }
        }

        String output() {
            return output.toString();
        }
    }
}

package com.ixlefen.meeting.video;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The other phone of a video test: a second JVM that runs PeerDevice under Robolectric, so that it
 * is its own app with its own logged-in user, on the same API and chat servers. It tells how far it
 * got by printing "PEER <word> ..." lines; its whole output goes to target/peer-ROLE.log.
 */
class Peer {
    private final Process process;
    private final List<String> lines = new ArrayList<>();
    private final String role;

    private Peer(String role, String... args) throws Exception {
        this.role = role;
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // this JVM's flags (the pom's argLine), and the settings surefire gives it
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("everytalk.") || key.startsWith("javax.net.ssl.") || key.startsWith("robolectric."))
                cmd.add("-D" + key + "=" + System.getProperty(key));
        cmd.add("-Dvideo.peer.role=" + role);
        cmd.add("-Dvideo.peer.args=" + String.join(",", args));
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(PeerDevice.class.getName());
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final PrintWriter log = new PrintWriter(new FileWriter("target/peer-" + role + ".log"), true);
        new Thread() {
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        log.println(line);
                        // JUnit's progress dot may stand before it
                        if (line.contains("PEER "))
                            synchronized (lines) {
                                lines.add(line.substring(line.indexOf("PEER ")));
                            }
                    }
                } catch (Exception e) {
                    log.println(e);
                }
                log.close();
            }
        }.start();
    }

    /** Starts the peer phone with a role that PeerDevice plays. */
    static Peer start(String role, String... args) throws Exception {
        return new Peer(role, args);
    }

    /**
     * Idles this phone's main looper until the peer prints "PEER word ..." (2 min: a new JVM boots
     * Robolectric first); returns the rest of that line.
     */
    String await(String word) throws Exception {
        String prefix = "PEER " + word;
        for (int i = 0; i < 12000; i++) {
            synchronized (lines) {
                for (int j = 0; j < lines.size(); j++)
                    if (lines.get(j).startsWith(prefix)) {
                        String line = lines.remove(j);
                        return line.substring(prefix.length()).trim();
                    }
            }
            if (!process.isAlive() && i % 100 == 99)
                throw new AssertionError("the peer phone stopped before '" + word + "': see target/peer-" + role + ".log");
            Device.idle();
        }
        throw new AssertionError("the peer phone did not get to '" + word + "': see target/peer-" + role + ".log");
    }

    /** Waits for the peer's end; its own checks must have passed. */
    void done() throws Exception {
        await("DONE");
        process.waitFor(30, TimeUnit.SECONDS);
        assertEquals("the peer phone's checks (target/peer-" + role + ".log)", 0, process.exitValue());
    }

    void stop() {
        process.destroyForcibly();
    }
}

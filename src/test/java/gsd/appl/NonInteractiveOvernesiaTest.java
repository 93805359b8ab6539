/*
 * Runs two command-line nodes in one JVM and checks the effects of typed commands in their log
 * files and in captured System.out. The primary reads commands from a pipe that replaces
 * System.in, and the second node joins it. Logs are found by a file name built from the host name
 * and a kind, and are polled with regular expressions until a line appears. The test goes through
 * joining, a broadcast, statistics and parameter commands, then malformed commands.
 */
package gsd.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gsd.TestNodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A primary node that reads typed commands, and a node that joins it.
 */
public class NonInteractiveOvernesiaTest {

    private static String log(InetSocketAddress node, String kind) {
        // Files are named only by host name and kind, which is why the two nodes run on different
        // loopback hosts.
        File f = new File(node.getHostName() + "_" + kind + ".log");
        try {
            // A log not yet created reads as empty, so polling just continues.
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void execute(final NonInteractiveOvernesia node) {
        // Runs on a daemon thread so the test can keep typing commands and the JVM can still exit.
        Thread t = new Thread(() -> node.execute());
        t.setDaemon(true);
        t.start();
    }

    private static boolean appears(InetSocketAddress node, String kind, String regex) throws InterruptedException {
        return TestNodes.await(() -> Pattern.compile(regex, Pattern.MULTILINE).matcher(log(node, kind)).find(), 10000);
    }

    @Test
    public void primaryRunsTypedCommandsOnAJoinedNode() throws Exception {
        InetSocketAddress primaryAddr = TestNodes.freeAddress("127.0.0.1");
        InetSocketAddress nodeAddr = TestNodes.freeAddress("127.0.0.2");
        PipedOutputStream typed = new PipedOutputStream();
        PrintStream commands = new PrintStream(typed, true);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Replaced before the nodes start so the primary reads the typed commands; System.out is
        // captured for the error messages checked at the end.
        System.setIn(new PipedInputStream(typed));
        System.setOut(new PrintStream(printed, true));
        try {
            execute(new NonInteractiveOvernesia(primaryAddr));
            execute(new NonInteractiveOvernesia(nodeAddr, primaryAddr));
            assertTrue(appears(primaryAddr, "alive", "^ACTIV "));

            // The node has joined once a filiation request finds the primary in its views.
            String primary = Pattern.quote("/127.0.0.1:" + primaryAddr.getPort());
            assertTrue(TestNodes.await(() -> {
                // Typed again on every poll until the node's overlay log shows an OVFIL line,
                // followed possibly over several lines by one ending in the primary's address.
                commands.println("bcast");
                return Pattern.compile("^OVFIL (.*\\n)*\\S+" + primary + "$", Pattern.MULTILINE).matcher(log(nodeAddr, "overlay")).find();
            }, 10000));
            // The node also logs the broadcast as a Filiation Request naming the primary.
            assertTrue(appears(nodeAddr, "alive", "^BCRCV \\S+ Filiation Request \\S+" + primary));

            commands.println("test overnesia");
            assertTrue(appears(nodeAddr, "overlay", "^STATS \\S+ 1$"));

            commands.println("set parameter bogus 2");
            commands.println("set parameter ttl 2");
            commands.println("flush");
            assertTrue(appears(nodeAddr, "query", "^QSTAT "));
            String alive = log(nodeAddr, "alive");
            // Splitting on the phrase gives one more part than it has occurrences, so there is
            // exactly one Set Parameter line: ttl 2 was logged and the bogus name left no trace.
            assertEquals(1, alive.split("Set Parameter").length - 1);
            assertTrue(alive.contains("Received Set Parameter Request ttl 2"));

            // Commands with a missing word or a non-numeric value are not run, and later ones still are.
            commands.println("");
            commands.println("test");
            commands.println("set parameter ttl x");
            commands.println("test bogus");
            commands.println("hello");
            // hello was typed last, so once its message is printed the earlier lines have been
            // handled too.
            assertTrue(TestNodes.await(() -> printed.toString().contains("Unrecognized command: hello"), 10000));
            assertTrue(printed.toString().contains("Unrecognized command: test bogus"));
            assertTrue(printed.toString().contains("Unrecognized command: set parameter ttl x"));
        } finally {
            // Restores the streams even when an assertion fails, so later tests print normally.
            System.setOut(out);
            System.setErr(err);
        }
    }
}

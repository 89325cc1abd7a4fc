package com.torlelin.device.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.ios.cycript.CycriptServer;

@Timeout(60)
class CycriptClientTest {

    /** The console: each line goes to the evaluator and its answer is printed; "quit" ends it. */
    @Test
    void consoleEvaluatesLinesUntilQuit() throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        CycriptServer server = new CycriptServer(0);
        int port = server.start();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // The "\r\n" ending checks that CRLF input works. The "x" after "quit" must never be
            // evaluated.
            System.setIn(new ByteArrayInputStream("var x = 6 * 7\r\n\nx + 1\nquit\nx\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            CycriptClient.main(new String[] { "127.0.0.1", String.valueOf(port) });
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
            server.stop();
        }
        // The -1 limit keeps the empty string after the final newline, which the length check
        // counts.
        String[] lines = printed.toString().split("\\R", -1);
        // "var x = e" goes as "var x; x = e", so its answer is the value; the empty line is answered locally.
        assertEquals("42", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("", lines[2]);
        assertEquals("43", lines[3]);
        // Exactly five pieces are expected, the last one empty. An answer printed for the "x"
        // after quit would add another.
        assertTrue(lines.length == 5 && lines[4].isEmpty(), printed.toString());
    }
}

/*
 * Starts a local share server on port 80, runs the LaunchApp tests through JUnitCore, and prints
 * each failure's trace and a one-line summary.
 */
package me.targa.iptvbr;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs LaunchApp under Robolectric through JUnitCore, with the share stand-in on port 80. */
public class AppMain {
    public static void main(String[] args) throws Exception {
        shareserver.ShareServer server = new shareserver.ShareServer(80);
        server.start();
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.out.println("AppMain: " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        server.stop();
        // The server is stopped before exit, and the exit code is 0 on success or 1 on failure, so
        // a calling script can read the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

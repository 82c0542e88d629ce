/*
 * Runs printservice.Main in a separate JVM with the test class path, and checks start, daemon mode
 * and shutdown through its console output, its log file, a pid file and the label files. main()
 * starts the child and copies its merged output into a StringBuffer on a daemon thread, and the
 * tests poll that buffer with await. The last test checks how Config lays the custom settings file
 * over the base file.
 */
package printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start, in a child JVM as a user runs it, and the settings.
 */
public class MainTest extends ServiceTest
{
    /**
     * The path is relative to the working directory shared by both JVMs; the daemon test deletes
     * the file first so that lines from earlier runs cannot satisfy its checks.
     */
    private static final Path LOG = Paths.get("PrintService.log");

    /** Starts Main in a child JVM; its output is gathered into out. */
    private static Process main(StringBuffer out, String... args) throws Exception
    {
        // Uses the running JVM's java binary and class path, so the child loads the same compiled
        // classes and drivers.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "printservice.Main"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one reader drain both streams; a pipe that is never
        // drained can block the child once its buffer fills.
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(child.getInputStream()))
                .lines().forEach(line -> out.append(line).append('\n')));
        // As a daemon thread, the reader cannot keep the test JVM alive while the child's stream
        // stays open.
        reader.setDaemon(true);
        reader.start();
        return child;
    }

    private void printerAndLabel() throws Exception
    {
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('Zebra1', 'label1', 'Zebra', 'Order Printer')");
        // Only two columns are given; the type-4 label queued next needs canister 7.
        sql(MAIN, "dosis", "INSERT INTO canisters (canister_view_id, canister_number) VALUES (7, 'C-07')");
        queue(4, "Zebra1", 0, 7, 0, 0);
    }

    @Test
    public void startWaitsForTheDatabaseThenPrintsUntilStopped() throws Exception
    {
        printerAndLabel();
        StringBuffer out = new StringBuffer();
        Process child;
        // While connections to dosis are refused, the child must keep waiting; the finally block
        // allows connections again even if an assertion fails, so later tests can connect.
        sql(MAIN, "postgres", "ALTER DATABASE dosis ALLOW_CONNECTIONS false");
        try
        {
            child = main(out, "-cfgdir", CFG);
            await("the start", () -> out.toString().contains("Starting Print Service"));
            // Three seconds gives the child time to connect if it were able to, so the missing
            // "Printer List Loaded." shows that it is still waiting.
            Thread.sleep(3000);
            assertFalse(out.toString().contains("Printer List Loaded."));
        }
        finally
        {
            sql(MAIN, "postgres", "ALTER DATABASE dosis ALLOW_CONNECTIONS true");
        }
        await("the connect", () -> out.toString().contains("Printer List Loaded."));
        await("the label", () -> files("label1").size() == 1);
        // destroy() asks for a normal end (SIGTERM on Unix), which runs shutdown hooks; a forced
        // kill would skip them.
        child.toHandle().destroy();
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        await("the shutdown hook", () -> out.toString().contains("Shutdown complete!"));
    }

    @Test
    public void daemonRunsDetachedAndRecordsItsPid() throws Exception
    {
        Path pidFile = Paths.get("printservice.pid");
        Files.deleteIfExists(pidFile);
        Files.deleteIfExists(LOG);
        // -d is expected to let the launcher exit while a detached process keeps running and logs
        // to the file; the fresh StringBuffer only drains the launcher's output.
        Process launcher = main(new StringBuffer(), "-d", "-cfgdir", CFG);
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        await("the pid file", () -> Files.exists(pidFile) && Files.size(pidFile) > 0);
        // get() throws if the pid in the file no longer names a live process.
        ProcessHandle daemon = ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim())).get();
        try
        {
            printerAndLabel();
            await("the label", () -> files("label1").size() == 1);
            assertTrue(daemon.isAlive());
            assertTrue(Files.readString(LOG).contains("Starting Print Service"));
        }
        finally
        {
            daemon.destroy();
            // Waits for the daemon to end so that its shutdown lines are written before the log is
            // read for the last time.
            daemon.onExit().get(30, TimeUnit.SECONDS);
        }
        await("the shutdown", () -> Files.readString(LOG).contains("Shutdown complete!"));
    }

    @Test
    public void customSettingsWinAndAreTheOnlyOnesStored() throws Exception
    {
        // The bytes are kept to show that storeProperties leaves the base file unchanged.
        byte[] base = Files.readAllBytes(Paths.get(CFG + "labeller.xml"));
        Config cfg = new Config(CFG);
        // "300" comes from the custom file that reset() wrote, and "etc/shelf.lbl" comes from the
        // base file.
        assertEquals("300", cfg.getDbPollInterval());
        assertEquals("etc/shelf.lbl", cfg.getShelfLabelFormatPath());
        cfg.setDbPollInterval("700");
        cfg.storeProperties();
        assertArrayEquals(base, Files.readAllBytes(Paths.get(CFG + "labeller.xml")));
        assertEquals("700", new Config(CFG).getDbPollInterval());
        // Once the custom file is deleted and the settings reloaded, only the base file's value,
        // 2000, is left.
        new File(CFG + "custom/labeller.xml").delete();
        cfg.reloadProperties();
        assertEquals("2000", cfg.getDbPollInterval());
    }
}

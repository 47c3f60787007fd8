/*
 * Tests TinyUpdater both in a separate JVM and in-process. The relaunch test passes updater and
 * working directories as system properties and a java command running Recorder. It then checks
 * that the new api jar replaced the old one, that the .new file is gone, and that the command ran
 * in the working directory. The refusal test calls main on a thread, reads the Swing error dialog,
 * closes it, and checks that the updater directory was left as it was.
 */
package com.midetix.tinyupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TinyUpdaterTest {

    /**
     * The two contents differ in bytes and length, so the assertions can tell which jar survived.
     */
    private static final byte[] OLD_API = {1, 2, 3};
    private static final byte[] NEW_API = {4, 5, 6, 7};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void replacesApiJarAndRelaunchesCommand() throws Exception {
        File updater = temp.newFolder("updater");
        File working = temp.newFolder("working");
        File record = new File(temp.getRoot(), "record.txt");
        Files.write(new File(updater, "honcho-api.jar").toPath(), OLD_API);
        Files.write(new File(updater, "honcho-api.jar.new").toPath(), NEW_API);
        String javaBin = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();

        // The relative target paths resolve against the test's working directory, the project root
        // in a Maven layout.
        ProcessBuilder builder = new ProcessBuilder(javaBin,
                "-DupdaterDirectory=" + updater, "-DworkingDirectory=" + working,
                "-cp", new File("target/classes").getAbsolutePath(), TinyUpdater.class.getName(),
                "java", "-cp", new File("target/test-classes").getAbsolutePath(), Recorder.class.getName(), record.getPath(), "relaunched");
        // No java on PATH: the relaunch only starts when "java" is swapped for this JVM's binary
        builder.environment().put("PATH", temp.newFolder("bin").getPath());
        Process process = builder.inheritIO().start();

        // This waits only for the updater JVM, which must exit with 0.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertArrayEquals(NEW_API, Files.readAllBytes(new File(updater, "honcho-api.jar").toPath()));
        assertFalse(new File(updater, "honcho-api.jar.new").exists());
        // The relaunched Recorder may still be running after the updater exits, so this polls for
        // up to 30 s. Recorder writes a .tmp file and then moves it, so an existing record is
        // complete.
        for (long end = System.currentTimeMillis() + 30000; !record.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // The first line is Recorder's user.dir, compared against the working directory's
        // canonical path.
        assertEquals(Arrays.asList(working.getCanonicalPath(), record.getPath(), "relaunched"),
                Files.readAllLines(record.toPath()));
    }

    @Test
    public void refusesWithoutArgumentsOrNewApi() throws Exception {
        File updater = temp.newFolder("updater");
        Files.write(new File(updater, "honcho-api.jar").toPath(), OLD_API);
        // This is set in the test JVM itself, because main runs in-process here, and nothing
        // clears it afterwards.
        System.setProperty("updaterDirectory", updater.getPath());

        assertRefused(new String[0], "Fatal Error", "Unable to start TinyUpdater.\nReason: Standalone not supported.");
        assertRefused(new String[]{"java", "-version"}, "Failed To Update API",
                "New API not present.\nIf this is your first time seeing this error please try again.");

        // Listing the whole directory shows that neither refusal added, renamed or removed a file.
        assertArrayEquals(new String[]{"honcho-api.jar"}, updater.list());
        assertArrayEquals(OLD_API, Files.readAllBytes(new File(updater, "honcho-api.jar").toPath()));
    }

    /**
     * Runs TinyUpdater.main on a thread, checks the error dialog it shows, closes it and waits for
     * main to return
     */
    private static void assertRefused(String[] args, String title, String message) throws Exception {
        // main runs off the test thread because it returns only after its dialog is closed.
        Thread main = new Thread(() -> TinyUpdater.main(args));
        main.start();
        JDialog dialog = waitForDialog();
        assertEquals(title, dialog.getTitle());
        // The test expects the JOptionPane to be the content pane's first component and reads its
        // message from there.
        assertEquals(message, ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        // Disposing the dialog on the event thread lets main return.
        SwingUtilities.invokeAndWait(dialog::dispose);
        main.join(10000);
        assertFalse(main.isAlive());
    }

    /**
     * Polls every 100 ms for up to 20 s and returns the first showing JDialog it finds.
     */
    private static JDialog waitForDialog() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }
}

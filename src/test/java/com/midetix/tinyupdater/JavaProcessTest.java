/*
 * Tests JavaProcess by starting child JVMs that run the Recorder helper. One test packs Recorder
 * into its own jar and checks the exit value of runJar. The other runs a nested class through exec
 * and checks both the exit value and the arguments Recorder wrote to its record file.
 */
package com.midetix.tinyupdater;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaProcessTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void runJarPassesPropsBeforeJarAndReturnsExitValue() throws Exception {
        // A jar holding the helper alone, with the helper as its Main-Class
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Recorder.class.getName());
        File jar = temp.newFile("recorder.jar");
        String entry = Recorder.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(entry));
            // The compiled class is copied from the test classpath, so the jar holds nothing but
            // Recorder and its Main-Class.
            Files.copy(Paths.get(Recorder.class.getResource("Recorder.class").toURI()), out);
        }

        // With no program arguments Recorder would exit 0. Exit 7 shows -Dcode reached the child
        // as a system property. Placed after the jar, the launcher would pass it on as an
        // argument, and the child would exit 1.
        assertEquals(7, JavaProcess.runJar(jar, new String[]{"-Dcode=7"}, true));
    }

    /**
     * A nested class, which the java launcher finds only by its binary name
     */
    public static class Nested {
        public static void main(String[] args) throws Exception {
            Recorder.main(args);
        }
    }

    @Test(timeout = 60000)
    public void execRunsNestedClassWithArgumentsInOrder() throws Exception {
        File record = new File(temp.getRoot(), "record.txt");

        // The six strings after the class become Recorder's arguments, and the first names its
        // record file.
        int exit = JavaProcess.exec(Nested.class, record.getPath(), "2.0", "/work", "8080", "a", "b");

        // No -Dcode is set, so Recorder exits with its argument count.
        assertEquals(6, exit);
        // The first recorded line is the child's user.dir, so subList(1, 7) keeps only the six
        // arguments.
        assertEquals(Arrays.asList(record.getPath(), "2.0", "/work", "8080", "a", "b"),
                Files.readAllLines(record.toPath()).subList(1, 7));
    }
}

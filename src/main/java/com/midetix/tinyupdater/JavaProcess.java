package com.midetix.tinyupdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for interacting with java processes
 *
 */
public final class JavaProcess {
    /**
     * Runs the given commands in the working directory, replacing a leading "java" with the current JVM binary
     */
    public static void runCommands(String workingDirectory, String[] commands) throws IOException, InterruptedException {
        // java.home is the running JVM's directory, so the child runs as <java.home>/bin/java on
        // the same JVM as this one.
        String javaHome = System.getProperty("java.home");
        String javaBin = String.format("%s%sbin%sjava", javaHome, File.separator, File.separator);
        ArrayList<String> commandList = new ArrayList<>();
        commandList.addAll(Arrays.asList(commands));

        // Throws IndexOutOfBoundsException when commands is empty. Only an exact "java" is swapped
        // out; any other first entry is run as given.
        if(commandList.get(0).equals("java")) {
            // With an empty java.home the plain "java" is kept and resolved from PATH.
            if(!javaHome.isEmpty()) {
                commandList.set(0, javaBin);
            }
        }

        ProcessBuilder builder = new ProcessBuilder(commandList.toArray(new String[commandList.size()]));
        builder.directory(new File(workingDirectory));
        // The child's output goes to this process's own, so no unread pipe can fill and block it.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Returns as soon as the process starts, without waiting and without reading its exit
        // status.
        builder.start();
    }

    /**
     * Runs the provided Jar file as a java process
     *
     * @param jarFile Jar file to run
     * @param props   jvm arguments
     * @param wait    if you want it to wait for the new process to finish before returning
     * @return the process exit value if waiting, otherwise 0
     */
    public static int runJar(File jarFile, String[] props, boolean wait) throws IOException, InterruptedException {
        String javaHome = System.getProperty("java.home");
        String javaBin = String.format("%s%sbin%sjava", javaHome, File.separator, File.separator);
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(javaBin);
        // A null or empty props array adds nothing. The entries go before -jar, so they act as JVM
        // options, not program arguments.
        if (props != null && props.length != 0) {
            commandList.addAll(Arrays.asList(props));
        }
        commandList.add("-jar");
        // An absolute path keeps the jar resolvable whatever directory the child starts in.
        commandList.add(jarFile.getAbsolutePath());

        ProcessBuilder builder = new ProcessBuilder(commandList.toArray(new String[commandList.size()]));
        // The child's output goes to this process's own, so no unread pipe can fill and block it.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        if (wait) {
            process.waitFor();
            return process.exitValue();
        }
        // Without waiting, 0 only means the process started.
        return 0;
    }

    /**
     * Executes a class in a new JVM with the current classpath and waits for it to finish
     *
     * @param klass            class to be executed
     * @param currentVUI       first argument passed to the class
     * @param updateVUI        second argument passed to the class
     * @param workingDirectory third argument passed to the class
     * @param port             fourth argument passed to the class
     * @param commands         further arguments to pass to the class
     * @return the process exit value
     */
    public static int exec(Class klass, String currentVUI, String updateVUI, String workingDirectory, String port, String... commands) throws IOException, InterruptedException {
        String javaHome = System.getProperty("java.home");
        String javaBin = String.format("%s%sbin%sjava", javaHome, File.separator, File.separator);
        // The child gets this JVM's classpath, so klass can be loaded there.
        String classpath = System.getProperty("java.class.path");
        String className = klass.getName();

        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(javaBin);
        commandList.add("-cp");
        commandList.add(classpath);
        commandList.add(className);
        commandList.add(currentVUI);
        commandList.add(updateVUI);
        commandList.add(workingDirectory);
        commandList.add(port);
        commandList.addAll(Arrays.asList(commands));

        ProcessBuilder builder = new ProcessBuilder(commandList.toArray(new String[commandList.size()]));
        // The child's output goes to this process's own, so no unread pipe can fill and block it.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        process.waitFor();
        return process.exitValue();
    }
}

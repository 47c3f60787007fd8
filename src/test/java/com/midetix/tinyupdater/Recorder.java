package com.midetix.tinyupdater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test helper run in a child JVM: writes more to stderr than a pipe holds, then, if that went
 * through, writes its working directory and arguments to the file named by its first argument, and
 * exits with the code given as -Dcode, else with its argument count
 */
public class Recorder {

    public static void main(String[] args) throws IOException {
        System.err.println(String.format("%131072s", ""));
        if (args.length != 0 && !System.err.checkError()) {
            ArrayList<String> lines = new ArrayList<>();
            lines.add(System.getProperty("user.dir"));
            lines.addAll(Arrays.asList(args));
            Files.write(Paths.get(args[0] + ".tmp"), lines);
            Files.move(Paths.get(args[0] + ".tmp"), Paths.get(args[0]));
        }
        System.exit(Integer.getInteger("code", args.length));
    }
}

package com.midetix.tinyupdater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test helper run in a child JVM: writes its working directory and arguments to the file named by
 * its first argument, then exits with the code given as -Dcode, else with its argument count
 */
public class Recorder {

    public static void main(String[] args) throws IOException {
        if (args.length != 0) {
            ArrayList<String> lines = new ArrayList<>();
            lines.add(System.getProperty("user.dir"));
            lines.addAll(Arrays.asList(args));
            Files.write(Paths.get(args[0] + ".tmp"), lines);
            Files.move(Paths.get(args[0] + ".tmp"), Paths.get(args[0]));
        }
        System.exit(Integer.getInteger("code", args.length));
    }
}

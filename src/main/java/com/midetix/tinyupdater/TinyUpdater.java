/*
 * Swaps in a new API jar and then relaunches a program. The updater directory and working
 * directory come from the updaterDirectory and workingDirectory system properties. The program
 * arguments form the command to run afterwards. The old honcho-api.jar is deleted, and
 * honcho-api.jar.new is renamed over it. Any failed step shows an error dialog and returns without
 * launching anything.
 */
package com.midetix.tinyupdater;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TinyUpdater {

    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        }
        //-------------------------------------
        //---------if running as standalone
        //-------------------------------------
        if (args.length == 0) {
            // With no arguments there is no command to relaunch, so nothing else runs.
            JOptionPane.showMessageDialog(null, "Unable to start TinyUpdater.\nReason: Standalone not supported.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // If the property is unset this is null, and the jar names below then resolve against the
        // current directory.
        String updaterDirectory = System.getProperty("updaterDirectory");
        String workingDirectory = System.getProperty("workingDirectory");
        
        //-------------------------------------
        //---------replace old API jar with the new one
        //-------------------------------------
        if (!new File(updaterDirectory, "honcho-api.jar.new").exists()) {
            JOptionPane.showMessageDialog(null, "New API not present.\nIf this is your first time seeing this error please try again.", "Failed To Update API", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Each pass retries the delete and sleeps 250 ms only while the jar still exists, so the
        // old jar gets about 30 seconds (120 × 250 ms) to be released.
        for (int i = 0; i < 120; i++) {
            new File(updaterDirectory, "honcho-api.jar").delete();
            if (new File(updaterDirectory, "honcho-api.jar").exists()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (new File(updaterDirectory, "honcho-api.jar").exists()) {
            JOptionPane.showMessageDialog(null, "Unable to update API.\nIf this is your first time seeing this error please try again.", "Failed To Update API", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The rename runs only after the delete has succeeded, since an existing target can make
        // renameTo fail.
        boolean renamed = new File(updaterDirectory, "honcho-api.jar.new").renameTo(new File(updaterDirectory, "honcho-api.jar"));
        if (!renamed) {
            JOptionPane.showMessageDialog(null, "Unable to rename new API.\nIf this is your first time seeing this error please try again.", "Failed To Update API", JOptionPane.ERROR_MESSAGE);
            return;
        }
        //-------------------------------------
        //---------start process
        //-------------------------------------
        try {
            // A leading "java" argument is replaced with this JVM's own binary.
            JavaProcess.runCommands(workingDirectory, args);
            Thread.sleep(1500);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        //exit
        System.exit(0);
    }

}

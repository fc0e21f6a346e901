/*
 * After Launch.main returns, reads on the Swing event thread the first JComboBox that
 * LaunchTest.find meets depth-first in each showing Launch frame, and prints its items as the line
 * "profiles: a,b" that LaunchTest matches.
 */
package com.taltalix.inhouse.launch;

import java.awt.Frame;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/** Starts Launch through its main in a child JVM, prints the profiles it offers, then exits. */
public class LaunchDriver {
    public static void main(String[] args) throws Exception {
        Launch.main(args);
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Launch && f.isShowing()) {
                    JComboBox<?> box = LaunchTest.find(f, JComboBox.class);
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < box.getItemCount(); i++) {
                        names.append(i == 0 ? "" : ",").append(box.getItemAt(i));
                    }
                    System.out.println("profiles: " + names);
                }
            }
        });
        // Exits directly because the shown window would keep the JVM running.
        System.exit(0);
    }
}

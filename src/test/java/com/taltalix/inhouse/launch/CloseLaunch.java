/*
 * Starts the dev launcher while a watcher thread closes its Launch window. The watcher polls all
 * frames every 200 ms, prints a marker once a showing Launch frame appears, posts a WINDOW_CLOSING
 * event on the event thread and stops; an interrupt also ends it. As a daemon thread it cannot
 * keep the JVM alive after the launcher's main returns.
 */
package com.taltalix.inhouse.launch;

import com.taltalix.DevClientLoader;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;

/** Runs the dev launcher's main and closes the Launch window as soon as it shows. */
public class CloseLaunch {
    public static void main(String[] args) {
        Thread t = new Thread(() -> {
            while (true) {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof Launch && f.isShowing()) {
                        System.out.println("launch window open");
                        SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
                        return;
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        DevClientLoader.main(args);
    }
}

/*
 * Tracks floating windows by integer id in a lazily created singleton, so callers can dismiss a
 * window by id without holding a reference to it. Adding under an id already in use dismisses the
 * old window first, and removing an unknown id does nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup;

import com.tordefen.screenrecorder.screen.recorder.ui.BaseFloatingWindow;

import java.util.HashMap;
import java.util.Map;

public class HeadsUpWindowManager {
    private static HeadsUpWindowManager instance;

    public static HeadsUpWindowManager getInstance() {
        synchronized (HeadsUpWindowManager.class) {
            if (instance == null) {
                instance = new HeadsUpWindowManager();
            }
            return instance;
        }
    }

    public static class WindowEntry {
        public int id;
        public BaseFloatingWindow window;
    }

    private Map<Integer, WindowEntry> windows = new HashMap<>();

    public void add(WindowEntry entry) {
        if (windows.get(entry.id) != null) {
            remove(entry.id);
        }
        windows.put(entry.id, entry);
    }

    public void remove(int id) {
        if (windows.get(id) != null) {
            windows.get(id).window.dismiss();
            windows.remove(id);
        }
    }
}

/*
 * Wraps a lazily created SharedPreferences with typed get and put methods, and subclasses supply
 * the file through createPrefs. Reads go straight to getPrefs. Writes go through getEditor, which
 * outside a batch hands out a new editor and applies it at once. Between beginBatch and endBatch
 * it reuses one shared editor instead, and endBatch applies those changes together. Batched writes
 * are not visible to the get methods until endBatch applies them.
 */
package com.tordefen.screenrecorder.screen.recorder.analytics;

import android.content.SharedPreferences;

public abstract class BasePrefs {
    private SharedPreferences sharedPrefs;
    private boolean batchMode = false;
    private SharedPreferences.Editor batchEditor;

    /**
     * Subclasses return false to reopen the preferences through createPrefs on every access
     * instead of keeping the first instance.
     */
    protected boolean shouldCache() {
        return true;
    }

    private SharedPreferences getPrefs() {
        if (!shouldCache()) {
            // Drops any instance cached before caching was switched off.
            sharedPrefs = null;
            return createPrefs();
        }
        if (sharedPrefs == null) {
            sharedPrefs = createPrefs();
        }
        return sharedPrefs;
    }

    protected abstract SharedPreferences createPrefs();

    public void beginBatch() {
        batchMode = true;
    }

    public void endBatch() {
        batchMode = false;
        // If nothing was written since beginBatch, no editor exists and endBatch only clears the
        // flag.
        if (batchEditor != null) {
            batchEditor.apply();
            batchEditor = null;
        }
    }

    private SharedPreferences.Editor getEditor() {
        if (!batchMode) {
            return getPrefs().edit();
        }
        // In batch mode the first write creates the shared editor, and later writes reuse it until
        // endBatch clears it.
        if (batchEditor == null) {
            batchEditor = getPrefs().edit();
        }
        return batchEditor;
    }

    public String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        // Outside a batch the edit is applied at once; inside one it waits for endBatch.
        if (!batchMode) {
            editor.apply();
        }
    }

    public int getInt(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        if (!batchMode) {
            editor.apply();
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        if (!batchMode) {
            editor.apply();
        }
    }

    public long getLong(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        if (!batchMode) {
            editor.apply();
        }
    }

    public float getFloat(String key, float def) {
        return getPrefs().getFloat(key, def);
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(key, value);
        if (!batchMode) {
            editor.apply();
        }
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        if (!batchMode) {
            editor.apply();
        }
    }
}

/*
 * Holds one folder's media items together with its name, path, cover, date and an int type.
 * Equality and hash code depend on name and cover only, so two folders with the same name and
 * cover match whatever their items.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多媒体文件夹。
 */
public class MediaFolder<T extends MediaItem> implements Typed {

    private String name;
    private String path;
    private String cover;
    private long date;
    /**
     * Protected so SortedFolder can add to and sort it directly; setItems stores the caller's list
     * itself rather than a copy.
     */
    protected List<T> items = new ArrayList<>();
    private int type;

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj instanceof MediaFolder) {
            MediaFolder folder = (MediaFolder) obj;
            boolean thisNamed = !TextUtils.isEmpty(name);
            boolean thatNamed = !TextUtils.isEmpty(folder.name);
            // Both names must be non-empty, so two unnamed folders are equal only when they are
            // the same object.
            if (thisNamed && thatNamed) {
                if (TextUtils.equals(name, folder.name)) {
                    // The names match, so the result rests on the covers; TextUtils.equals treats
                    // two nulls as equal, but null and an empty cover differ.
                    equal = TextUtils.equals(cover, folder.cover);
                }
            }
        }
        return equal;
    }
    @Override
    public int hashCode() {
        int result;
        // When both fields are non-empty the result is 31*name hash + cover hash. An empty field
        // is skipped, and both empty gives 0. Equal folders share name and cover, so they always
        // get the same value.
        if (TextUtils.isEmpty(name)) {
            if(TextUtils.isEmpty(cover)) {
                result = 0;
            } else {
                result = cover.hashCode();
            }
        } else {
            result = name.hashCode();
            if (!TextUtils.isEmpty(cover)) {
                result = 31 * result + cover.hashCode();
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

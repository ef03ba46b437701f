package com.tordefen.screenrecorder.screen.recorder.main.settings.item;

/**
 * One row of a settings list. viewType picks the row's holder and layout: 1 a text row
 * ({@link SettingTextItem}), 2 the version row, 3 a card ({@link SettingCardItem}), 4 a section
 * header.
 */
public class SettingItem {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_VERSION = 2;
    public static final int TYPE_CARD = 3;
    public static final int TYPE_HEADER = 4;

    public int id;
    public int viewType;
    public String title;

    public SettingItem(int id, int viewType) {
        this.id = id;
        this.viewType = viewType;
    }

    /**
     * A text row, filled through its chained setters.
     */
    public static SettingTextItem create(int id) {
        return new SettingTextItem(id);
    }

    public static SettingItem createHeader(int id) {
        return new SettingItem(id, TYPE_HEADER);
    }

    public SettingItem setHeaderTitle(String title) {
        this.title = title;
        return this;
    }
}

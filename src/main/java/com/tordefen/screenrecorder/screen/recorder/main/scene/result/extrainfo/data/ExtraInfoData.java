/*
 * Mutable record for one result-page card entry, filled by ExtraInfoDataParser, filtered and
 * chosen by ExtraInfoLoader, and bound by the ResultCardView subclass that its type selects;
 * toString renders every field for logging.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data;

import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;

public class ExtraInfoData {

    public String type;
    public String name;
    public String icon;
    public String imgSrc;
    /**
     * Read by the loader as a show limit compared against the stored count; negative values mean
     * unlimited.
     */
    public int maxShow;
    /**
     * Lower values sort first, and only one priority group is considered per selection.
     */
    public int priority;
    public boolean forceShow;
    public String title;
    public String shortDesc;
    public String description;
    public boolean showAdMark;
    public String pkgName;
    public Action action;

    @Override
    public String toString() {
        return "ExtraInfoData" +
                " name:" + name +
                " type:" + type +
                " icon:" + icon +
                " imgSrc:" + imgSrc +
                " maxShow:" + maxShow +
                " priority:" + priority +
                " forceShow:" + forceShow +
                " title:" + title +
                " shortDesc:" + shortDesc +
                " description:" + description +
                " showAdMark:" + showAdMark +
                " pkgName:" + pkgName +
                " " + ((action != null) ? action.toString() : "action null");
    }

    public static class Action {
        /**
         * Null when the JSON action had no jump object; the card views check this before opening
         * it.
         */
        public IntentFactory.IntentData jump;

        @Override
        public String toString() {
            return "Action" +
                    " jump:" + ((jump != null) ? jump.toString() : "jump null");
        }
    }
}

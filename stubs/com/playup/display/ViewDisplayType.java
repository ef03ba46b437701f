// Stand-in for the PlayUp update library's display types (not served by any registry).
package com.playup.display;

public enum ViewDisplayType {
    ALERT_DIALOG
}

package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu;

/**
 * OPENING and CLOSING are the animated states; animated open and close requests are ignored while
 * in either of them.
 */
enum MenuState {
    OPENING, OPENED, CLOSING, CLOSED
}

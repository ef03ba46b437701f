package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu;

/**
 * 菜单状态变更事件
 */
public interface MenuStateListener {
    /**
     * Each callback fires after the menu's state field changes; onOpened fires after items reach
     * their final layout.
     */
    void onOpened();

    void onOpening();

    void onClosed();

    void onClosing();
}

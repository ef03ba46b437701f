/*
 * Content-provider query pieces that MediaLoader.configureQuery copies into the loader.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.net.Uri;

public interface QuerySpec {

    Uri getContentUri();

    String[] getProjection();

    String[] getSelectionArgs();

    String getSelection();

    String getSortOrder();

}

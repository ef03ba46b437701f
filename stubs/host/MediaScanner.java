// Stand-in for the device's media scanner service (MediaScannerConnection), which the host
// (Robolectric) has not: Robolectric's keeps the paths asked for and never answers. As a device's
// does, the scanner answers each path's listener once it has scanned it, on a thread of its own;
// the answer carries no content URI (the host's media store, MediaProvider, finds files when asked).
package host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback != null && paths != null) {
            new Thread(() -> {
                for (String path : paths) {
                    callback.onScanCompleted(path, null);
                }
            }, "MediaScanner").start();
        }
    }
}

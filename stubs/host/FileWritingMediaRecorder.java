// Stand-in for the device's media recorder service, which the host (Robolectric) has not:
// Robolectric's MediaRecorder writes nothing, and the app refuses a start that leaves no file. As on
// a device, start() opens (creates) the output file; nothing is recorded into it.
package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class FileWritingMediaRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

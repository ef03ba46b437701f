// Stand-in for the device's cameras, which the host (Robolectric) has not: before each test and the
// start command (a Robolectric plugin, META-INF/services) it declares a phone's two cameras to
// Robolectric's camera (ShadowCamera), a back one (id 0, its sensor turned 90 degrees) and a front
// one (id 1, turned 270 degrees). Robolectric's camera opens either, keeps its parameters and
// preview state, and shows no picture.
package host;

import android.hardware.Camera;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowCamera;

public class DeviceCameras implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        int[][] cameras = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cameras[id][0];
            info.orientation = cameras[id][1];
            ShadowCamera.addCameraInfo(id, info);
        }
    }
}

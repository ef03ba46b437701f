package dbg;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test public void t() {
        Context c = RuntimeEnvironment.getApplication();
        MediaProjectionManager m = (MediaProjectionManager) c.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        System.out.println("DBG mgr=" + m);
        Bundle b = new Bundle(); b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        try { System.out.println("DBG proj=" + m.getMediaProjection(Activity.RESULT_OK, new Intent().putExtras(b))); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}

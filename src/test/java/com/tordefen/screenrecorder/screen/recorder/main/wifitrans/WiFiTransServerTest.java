package com.tordefen.screenrecorder.screen.recorder.main.wifitrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Wi-Fi transfer: the screen serves on the Wi-Fi address; a browser there lists the recordings and downloads them. */
@RunWith(RobolectricTestRunner.class)
public class WiFiTransServerTest {

    @After
    public void stop() {
        WiFiTransServer.getInstance().stopServer();
    }

    private static String base() {
        WiFiTransServer server = WiFiTransServer.getInstance();
        return "http://" + server.getHost() + ":" + server.getPort();
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static File recording(String name, int size) throws Exception {
        File file = new File(StoragePaths.getRecordMasterDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void pageListsRecordingsAndServesThemWhole() throws Exception {
        recording("my clip.mp4", 3000);
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18300);

        HttpURLConnection page = (HttpURLConnection) new URL(base() + "/").openConnection();
        String html = new String(read(page), "UTF-8");
        assertEquals(200, page.getResponseCode());
        assertTrue(html, html.contains("href=\"/my%20clip.mp4\""));
        assertTrue(html, html.contains(WiFiTransServer.getInstance().getHost()));

        HttpURLConnection file = (HttpURLConnection) new URL(base() + "/my%20clip.mp4").openConnection();
        byte[] body = read(file);
        assertEquals(200, file.getResponseCode());
        assertEquals("video/mp4", file.getContentType());
        assertEquals(3000, body.length);
        assertEquals((byte) 2999, body[2999]);
    }

    @Test
    public void rangeRequestGetsOnlyThatPart() throws Exception {
        recording("part.mp4", 1000);
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18310);

        HttpURLConnection file = (HttpURLConnection) new URL(base() + "/part.mp4").openConnection();
        file.setRequestProperty("Range", "bytes=100-199");
        byte[] body = read(file);
        assertEquals(206, file.getResponseCode());
        assertEquals("bytes 100-199/1000", file.getHeaderField("Content-Range"));
        assertEquals(100, body.length);
        assertEquals((byte) 100, body[0]);
    }

    @Test
    public void rangeReachingPastTheEndGetsTheRestOfTheFile() throws Exception {
        recording("tail.mp4", 1000);
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18340);

        HttpURLConnection file = (HttpURLConnection) new URL(base() + "/tail.mp4").openConnection();
        file.setRequestProperty("Range", "bytes=900-1999");
        byte[] body = read(file);
        assertEquals(206, file.getResponseCode());
        assertEquals("bytes 900-999/1000", file.getHeaderField("Content-Range"));
        assertEquals(100, body.length);
    }

    @Test
    public void filesOutsideTheRecordFolderAreNotServed() throws Exception {
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18320);
        HttpURLConnection file = (HttpURLConnection) new URL(base() + "/../../etc/hosts").openConnection();
        assertTrue(file.getResponseCode() >= 400);
    }
    @Test
    public void aReportFromThePageIsRecorded() throws Exception {
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18330);
        HttpURLConnection report = (HttpURLConnection) new URL(base() + "/report?report=download_click").openConnection();
        report.getResponseCode();

        // the statistics service (its stand-in writes to the log) counts the event
        String counted = "count drec_v1/download_click +1";
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("DxStatsService").stream().noneMatch(log -> counted.equals(log.msg))) {
            assertTrue("not recorded", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void screenServesOnTheWifiAddressAndAsksForWifiWithoutIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, as Android stores it
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        WiFiTransActivity screen = Robolectric.buildActivity(WiFiTransActivity.class,
                new Intent(app, WiFiTransActivity.class)).setup().get();

        TextView address = screen.findViewById(R.id.wifi_trans_ipadress);
        assertEquals("http://127.0.0.1:18000", address.getText().toString());
        HttpURLConnection page = (HttpURLConnection) new URL(address.getText() + "/").openConnection();
        assertEquals(200, page.getResponseCode());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, address.getVisibility());
        assertEquals(screen.getString(R.string.durec_wifi_transfer_wifi_needed),
                ((TextView) screen.findViewById(R.id.wifi_trans_tips)).getText().toString());
    }
}

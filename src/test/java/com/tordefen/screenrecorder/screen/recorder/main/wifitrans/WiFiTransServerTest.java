package com.tordefen.screenrecorder.screen.recorder.main.wifitrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Wi-Fi transfer: a browser on the same network lists the recordings and downloads them. */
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
    public void filesOutsideTheRecordFolderAreNotServed() throws Exception {
        WiFiTransServer.getInstance().startServer("127.0.0.1", 18320);
        HttpURLConnection file = (HttpURLConnection) new URL(base() + "/../../etc/hosts").openConnection();
        assertTrue(file.getResponseCode() >= 400);
    }
}

/*
 * Holds the one embedded HTTP server that serves the recording directory over Wi-Fi. startServer
 * starts a server when none is running and replaces it when the address has changed;
 * startServerWithRetry builds the handler chain, starts it and tries other ports on failure. The
 * server field is set only after a successful start, so getHost and getPort report an empty host
 * and port 0 before that and after stopServer.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.AppHttpServer;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.AssetFilesPlugin;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.CssFileHandler;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.FileHandler;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.HostPortPlugin;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.JsFileHandler;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.LogPlugin;
import com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers.ReportRequestHandler;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.io.IOException;

public class WiFiTransServer {

    private AppHttpServer server;
    private static WiFiTransServer instance;

    public static WiFiTransServer getInstance() {
        synchronized (WiFiTransServer.class) {
            if (instance == null) {
                instance = new WiFiTransServer();
            }
        }
        return instance;
    }

    public void startServer(String address, int port) {
        // A null address never forces a restart, and a running server bound to the same host is
        // kept as it is.
        if (server != null && address != null && !address.equals(server.getHostname())) {
            stopServer();
        }
        if (server == null) {
            startServerWithRetry(address, port, 3);
        }
    }

    private void startServerWithRetry(String address, final int port, int retryCount) {
        // Handlers are asked in the order added and the first non-null response wins; the logging
        // and asset-copy handlers always return null, so they see every request before the file
        // handlers.
        AppHttpServer temp = new AppHttpServer(address, port);
        temp.addPlugin(new LogPlugin());
        temp.addPlugin(new AssetFilesPlugin());
        temp.addPlugin(new ReportRequestHandler());
        String dir = null;
        try {
            dir = StoragePaths.getRecordMasterDir();
        } catch (StoragePaths.StorageDirException e) {
            ToastUtils.showLong(R.string.durec_cut_video_no_space);
            // Without the recording directory there is nothing to serve, so no server is kept and
            // the next startServer call tries again.
            return;
        }
        temp.addPlugin(new CssFileHandler(dir));
        temp.addPlugin(new JsFileHandler(dir));
        temp.addPlugin(new FileHandler(dir));

        temp.addPlugin(new HostPortPlugin(address, port));

        try {
            // Socket read timeout of ten seconds, given in milliseconds.
            temp.start(10*1000);
            server = temp;
            ReportHelper.getInstance().reportEvent("wifi_transfer", "wifi_success", null);
        } catch (IOException e) {
            if (retryCount > 0) {
                // Moves up by 100 to 500 in steps of 100: a random value of 0.42 gives (int) 3.1 =
                // 3, so 18000 becomes 18300. With a retry count of 3, at most four ports are
                // tried, each offset adding to the previous port.
                int newPort = port + (int) (Math.random() * 5 + 1) * 100;
                startServerWithRetry(address, newPort, retryCount - 1);
            } else {
                ReportHelper.getInstance().reportCrash("wifi transfer IOException", e);
            }
        }
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    public String getHost() {
        return server != null ? server.getHostname() : "";
    }

    public int getPort() {
        return server != null ? server.getListeningPort() : 0;
    }


}

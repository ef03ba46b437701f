/*
 * Shows the screen for reaching the recorder's files over Wi-Fi: while Wi-Fi is up it starts the
 * shared transfer server and shows its address and the network name, otherwise it shows a hint and
 * hides both. A connectivity receiver re-runs the same check whenever the network changes; it is
 * registered on the application context in onCreate and unregistered in onDestroy. Both the back
 * button and the title bar's back view open a confirmation dialog, and confirming finishes the
 * activity, after which onDestroy stops the server.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

public class WiFiTransActivity extends BaseActivity {

    private TextView tipsView;
    private TextView ipAddressView;
    private TextView wifiNameView;

    /**
     * Runs on every connectivity broadcast; startTransferServer can be called repeatedly because
     * the server is only restarted when the device's address has changed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiAvailable(context)) {
                startTransferServer();
            } else {
                showWifiUnavailable();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_wifi_trans);
        initTitleBar();

        tipsView = findViewById(R.id.wifi_trans_tips);

        ipAddressView = findViewById(R.id.wifi_trans_ipadress);
        wifiNameView = findViewById(R.id.wifi_trans_wifiname);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the unregister call in onDestroy must use that
        // same context.
        getApplicationContext().registerReceiver(networkReceiver, filter);
        // Checks once right away so the screen is filled in before any broadcast arrives.
        if (NetworkUtils.isWifiAvailable(getApplication())) {
            startTransferServer();
        } else {
            showWifiUnavailable();
        }

        ReportHelper.getInstance().reportEvent("wifi_transfer", "wifi_enter", null);

    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_wifi_transfer);

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the singleton server so it does not keep listening after the screen closes;
        // removing the receiver keeps a later broadcast from starting it again.
        WiFiTransServer.getInstance().stopServer();
        getApplicationContext().unregisterReceiver(networkReceiver);
    }

    @Override
    public String getActivityAlias() {
        return "WIFI-Trans";
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * The positive button dismisses the dialog and finishes the activity; the negative button or a
     * touch outside only dismisses it, leaving the server running.
     */
    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_dialog_emoji, null);
        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)customView.findViewById(R.id.emoji_message)).setText(getString(R.string.durec_wifi_transfer_dialog_msg_new, getString(R.string.app_name)));
        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        dialog.show();
    }

    private void startTransferServer() {
        tipsView.setText(R.string.durec_wifi_transfer_msg);

        String address = WiFiHelper.getIpAddress(getApplicationContext());
        wifiNameView.setVisibility(View.VISIBLE);
        wifiNameView.setText(getString(R.string.durec_wifi_transfer_name, WiFiHelper.getSsid(getApplicationContext())));
        WiFiTransServer server = WiFiTransServer.getInstance();
        // Port 18000 is only the first attempt, and on failure the server moves to higher ports,
        // so the shown address comes from the server's own getters. If no server is running, those
        // getters give an empty host and port 0.
        server.startServer(address, 18000);
        ipAddressView.setVisibility(View.VISIBLE);
        ipAddressView.setText("http://" + server.getHost() + ":" + server.getPort());
    }

    /**
     * Hides the address and network name so old values are not left on screen after Wi-Fi drops;
     * the server itself keeps running until onDestroy.
     */
    private void showWifiUnavailable() {
        tipsView.setText(R.string.durec_wifi_transfer_wifi_needed);
        ipAddressView.setVisibility(View.GONE);
        wifiNameView.setVisibility(View.GONE);
    }

}

/*
 * Shows a dialog-styled prompt that invites the user to share a text message about the app, and
 * finishes as soon as that dialog is dismissed, so the activity has no screen of its own. onCreate
 * reads the "form" extra, which later sets the prefix of the reported share event, and then builds
 * the dialog. initDialogViews shows a button for each supported app that is installed, or a
 * generic share button when none is. onClick starts the chosen share path, reports it where it
 * can, and dismisses the dialog, whose dismiss listener ends the activity.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

public class SceneShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created once in showShareDialog. Its dismiss listener finishes this activity, so dismissing
     * it by any path (close, tap outside, any click, back) ends the screen.
     */
    private Dialog dialog;
    private ImageView twitterButton, whatsappButton, facebookButton;

    /**
     * Origin tag from the launching intent. reportShare maps "dialog" and "setting" to event
     * prefixes; any other value, including null when the extra or intent is absent, gives an empty
     * item.
     */
    private String form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            form = intent.getStringExtra("form");
        }
        showShareDialog();
    }

    private void showShareDialog() {
        dialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_scene_share_layout);
        initDialogViews();
        // Tapping outside cancels the dialog, and cancelling also fires the dismiss listener
        // below, so it too finishes the activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ties the activity's lifetime to the dialog, so no empty activity remains after
                // the dialog closes.
                SceneShareActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void initDialogViews() {
        ImageView close = dialog.findViewById(R.id.durec_scene_share_close);
        TextView msg = dialog.findViewById(R.id.durec_scene_share_msg);
        String tips = getString(R.string.durec_scene_share_msg, getString(R.string.app_name));
        msg.setText(tips);
        View moreAppLayout = dialog.findViewById(R.id.durec_scene_share_more_app_layout);
        facebookButton = dialog.findViewById(R.id.durec_scene_share_facebook);
        twitterButton = dialog.findViewById(R.id.durec_scene_share_twitter);
        whatsappButton = dialog.findViewById(R.id.durec_scene_share_whatsapp);
        View moreApp = dialog.findViewById(R.id.durec_scene_share_more_app);
        TextView shareBtn = dialog.findViewById(R.id.durec_scene_share_btn);

        // Must run after the three app buttons are looked up, because it sets their visibility
        // directly.
        boolean hasShareTarget = showInstalledShareTargets();
        // If at least one app button is shown, the "more apps" row is shown beside it; otherwise
        // only the generic share button is made visible.
        if (hasShareTarget) {
            moreAppLayout.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.VISIBLE);
        }

        // One listener serves all six views, and onClick dispatches by view id.
        close.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(this);
        moreApp.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
    }

    private void dismissDialog() {
        // The guard makes a second dismiss a no-op, for example when back is pressed after a click
        // has already closed the dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        String platform;
        // Each app branch sends the text straight to its package. It reports the share only if
        // that package's label resolves to a non-empty string, and the report uses the label
        // rather than the package name.
        if (v.getId() == R.id.durec_scene_share_facebook) {
            shareToApp(this, "com.facebook.katana");
            platform = PackageUtils.getAppLabel(this, "com.facebook.katana");
            if (!TextUtils.isEmpty(platform)) {
                reportShare(platform);
            }
        } else if (v.getId() == R.id.durec_scene_share_twitter) {
            shareToApp(this, "com.twitter.android");
            platform = PackageUtils.getAppLabel(this, "com.twitter.android");
            if (!TextUtils.isEmpty(platform)) {
                reportShare(platform);
            }
        } else if (v.getId() == R.id.durec_scene_share_whatsapp) {
            shareToApp(this, "com.whatsapp");
            platform = PackageUtils.getAppLabel(this, "com.whatsapp");
            if (!TextUtils.isEmpty(platform)) {
                reportShare(platform);
            }
        } else if (v.getId() == R.id.durec_scene_share_more_app) {
            shareApp();
            reportShareMore();
        } else if (v.getId() == R.id.durec_scene_share_btn) {
            shareApp();
        }
        // Runs after every click, including close, so any handled click ends the activity through
        // the dismiss listener.
        dismissDialog();
    }

    /**
     * Formats the share text from the app name and the store link, then hands it to
     * MediaNavigator. The listener's onShared reports the picked app's package name, not its label
     * as the direct buttons do.
     */
    private void shareApp() {
        final String shareText = getString(R.string.durec_share_app_content, getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.tordefen.screenrecorder.editor");
        MediaNavigator.shareFilteredText(getApplicationContext(), shareText, new ShareDialog.ShareDialogListener() {
            @Override
            public void onShared(String packageName, String via) {
                reportShare(packageName);
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * Checks the three packages independently and shows the button of each installed one. Returns
     * true if any of them is installed; for example, with only the second installed, one button is
     * shown and true is returned.
     */
    private boolean showInstalledShareTargets() {
        boolean hasFb = PackageUtils.isPackageInstalled(this, "com.facebook.katana");
        boolean hasTwitter = PackageUtils.isPackageInstalled(this, "com.twitter.android");
        boolean hasWhatsApp = PackageUtils.isPackageInstalled(this, "com.whatsapp");
        if (hasFb) {
            facebookButton.setVisibility(View.VISIBLE);
        }
        if (hasTwitter) {
            twitterButton.setVisibility(View.VISIBLE);
        }
        if (hasWhatsApp) {
            whatsappButton.setVisibility(View.VISIBLE);
        }
        return hasFb || hasTwitter || hasWhatsApp;
    }


    /**
     * Builds an ACTION_SEND text/plain intent pinned to a single package with setPackage, so no
     * chooser appears. If startActivity throws, for example ActivityNotFoundException when the
     * package is gone, the exception is dropped and the click only closes the dialog.
     */
    private void shareToApp(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.durec_share_app_content, getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.tordefen.screenrecorder.editor"));
        intent.setPackage(pkg);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing first fires the listener's finish. super.onBackPressed then also finishes, so
        // either path closes the screen.
        dismissDialog();
        super.onBackPressed();
    }

    /**
     * Prefixes the target with the origin. For example, form "dialog" with via "X" gives
     * "dialog_X", and form "setting" gives "settings_X". Any other form sends an empty item under
     * the same event id.
     */
    private void reportShare(String via) {
        String item = "";
        if (TextUtils.equals(form, "dialog")) {
            item = "dialog_" + via;
        } else if (TextUtils.equals(form, "setting")) {
            item = "settings_" + via;
        }
        ReportHelper.getInstance().reportEvent("settings_details", "share_app", item);
    }

    /**
     * Reports only that "more apps" was tapped, with a null item. The app chosen there is reported
     * separately by shareApp's callback.
     */
    private void reportShareMore() {
        ReportHelper.getInstance().reportEvent("settings_details", "share_moreapps", null);
    }

    @Override
    public String getActivityAlias() {
        return "应用分享弹窗";
    }
}

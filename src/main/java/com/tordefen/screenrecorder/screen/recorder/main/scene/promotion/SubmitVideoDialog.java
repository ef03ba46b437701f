/*
 * submit opens the input dialog, prefilled from the clipboard when it holds a YouTube link. The
 * positive button checks the length, then validateAndSubmit checks the network, the host and the
 * required text. On success, uploadVideo queues a request to portal/upload.do and the success
 * dialog opens. submitDialog is set to null each time this code dismisses it, while successDialog
 * is built once per instance and reused. Outcomes are reported through PromotionReporter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects a video link for a promotion and queues it for upload. Each call builds a new input
 * dialog for that call's promotion, dropping any earlier one.
 */
public class SubmitVideoDialog {

    /**
     * The current input dialog; null after the close view or a successful submit dismisses it.
     */
    private CustomDialog submitDialog;
    /**
     * Built on the first success and shown again for later successes of this instance.
     */
    private CustomDialog successDialog;

    public void submit(Context context, String promotionAlias, int activityId, String mustIncludeText, String locale) {
        showSubmitDialog(context, promotionAlias, activityId, mustIncludeText, locale);

    }

    private void showSubmitDialog(final Context context, final String promotionName, final int activityId, final String mustIncludeText, final String locale) {
        // Any earlier dialog is dropped so the listeners use this call's context, name, id,
        // required text and locale.
        if (submitDialog != null) {
            submitDialog.dismiss();
            submitDialog = null;
        }
        if (submitDialog == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.durec_promotion_submit_dialog, null);
            final EditText editText = contentView.findViewById(R.id.durec_promotion_submit_dialog_edittext);
            CustomDialog.Builder builder = new CustomDialog.Builder(context);

            submitDialog = builder.setCustomView(contentView).setCancelable(true).setPositiveButton(R.string.durec_common_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String text = editText.getText().toString();
                    // Text of 300 characters or more is refused with a toast; 299 characters go on
                    // to validation.
                    if (text.length() >= 300) {
                        ToastUtils.showLong(context, R.string.durec_report_youtube_url_char_max_length);
                    } else {
                        //upload data to server
                        PromotionReporter.reportSubmit(promotionName, locale);
                        validateAndSubmit(context, text, promotionName, activityId, mustIncludeText, locale);
                    }
                }
            }).build();

            contentView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (submitDialog != null) {
                        submitDialog.dismiss();
                        submitDialog = null;
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The button state set with index 1 follows the field: off while it is empty,
                    // on otherwise.
                    if (TextUtils.isEmpty(s)) {
                        submitDialog.setButtonEnabled(1, false);
                    } else {
                        submitDialog.setButtonEnabled(1, true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }

        EditText editText = submitDialog.findViewById(R.id.durec_promotion_submit_dialog_edittext);
        //show auto complete text from clipboard

        if (editText != null) {
            // The field starts empty; the clipboard text below fills it only when that text passes
            // isYoutubeUrl.
            editText.setText("");
        }

        // A matching clipboard link is moved into the field with the cursor at its end, and the
        // clipboard is emptied so the link is used once. Otherwise the field stays empty and the
        // button starts disabled.
        CharSequence clipboardText = ClipboardHelper.getClipboardText();
        if (clipboardText != null && isYoutubeUrl(clipboardText.toString())) {
            if (editText != null) {
                editText.setText(clipboardText);
                editText.setSelection(clipboardText.length());
                ClipboardHelper.clearClipboard();
            }
            submitDialog.setButtonEnabled(1, true);
        } else {
            submitDialog.setButtonEnabled(1, false);
        }
        submitDialog.show();
    }

    /**
     * Checks run in order: network, then YouTube host, then required text. The first two failures
     * report a submit failure; a missing required text only shows a toast and sends no report.
     */
    private void validateAndSubmit(Context context, String text, String promotionName, int activityId, String mustIncludeText, String locale) {

        if (!NetworkUtils.isNetworkConnected(context)) {
            ToastUtils.showLong(R.string.durec_enter_link_no_network);
            PromotionReporter.reportSubmitFail(promotionName, locale);
        } else if (!isYoutubeUrl(text)) {
            ToastUtils.showLong(R.string.durec_enter_link_not_correct);
            PromotionReporter.reportSubmitFail(promotionName, locale);
        } else {

            if (!TextUtils.isEmpty(mustIncludeText)) {
                // Both sides are lowercased, so the required text is matched ignoring case;
                // youtu.be/ABC passes a requirement of abc.
                String lowCaseText = text.toLowerCase();
                String lowCaseInclusion = mustIncludeText.toLowerCase();
                if (BuildFlags.debugEnabled) {
                    Logger.info("psm", "lowCaseText:" + lowCaseText);
                    Logger.info("psm", "lowCaseInclusion:" + lowCaseInclusion);
                }
                if (!lowCaseText.contains(lowCaseInclusion)) {
                    ToastUtils.showLong(context.getString(R.string.durec_report_youtube_url_char_limit, mustIncludeText));
                    return;
                }
            }

            // The upload is queued before the dialog closes. Success is shown and reported without
            // waiting for the server's reply.
            uploadVideo(activityId, promotionName, text);
            if (submitDialog != null) {
                submitDialog.dismiss();
                submitDialog = null;
            }

            showSuccessDialog(context);

            PromotionReporter.reportSubmitSuccess(promotionName, locale);
        }
    }

    private boolean isYoutubeUrl(String url) {
        if (BuildFlags.debugEnabled) {
            Logger.info("SubmitVideo", "You input text is:" + url);
        }
        String low = url.toLowerCase();
        boolean match = low.contains("youtu.be") || low.contains("youtube.com");
        if (BuildFlags.debugEnabled) {
            Logger.info("SubmitVideo", "Match?" + match);
        }
        return match;
    }

    private void showSuccessDialog(Context context) {
        View contentView;
        // Built only once, so it keeps the context from the first success.
        if (successDialog == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.durec_promotion_submit_success, null);
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            successDialog = builder.setCustomView(contentView).setCancelable(true).setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (successDialog != null) {
                        successDialog.dismiss();
                    }
                }
            }).build();
        }
        successDialog.show();
    }

    private void uploadVideo(int activityId, String promotionName, String text) {
        String path = "portal/upload.do";
        // The parameters are built into the URL, so the link travels in the query string.
        String url = UrlBuilder.buildUrl(null, path, buildUploadParams(activityId, promotionName, text));
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("reportSubmitVideo response:", response);
            }
        }, null);
        RequestManager.addToRequestQueue(stringRequest);
    }

    private Map<String, String> buildUploadParams(int activityId, String promotionName, String text) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(activityId));
        params.put("name", promotionName);
        params.put("url", text);

        params.put("token", "YOUR_API_TOKEN");
        // The current time in milliseconds, added as _, makes requests sent at different moments
        // have different URLs.
        params.put("_", String.valueOf(System.currentTimeMillis()));
        return params;
    }

}

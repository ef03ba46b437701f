/*
 * Card announcing a feature with an icon, title and short description; it registers no click
 * listener, so it never calls notifyHandled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;

public class FunctionView extends ResultCardView {

    private ImageView icon;
    private TextView title;
    private TextView desc;

    public FunctionView(Context context) {
        super(context);

        // The layout must be inflated before initViews looks up its child views.
        setContentView(R.layout.durec_record_result_dialog_new_funtion);

        initViews();
    }

    private void initViews() {
        icon = findViewById(R.id.icon_view);
        title = findViewById(R.id.title_tv);
        desc = findViewById(R.id.desc_tv);
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        title.setText(data.title);
        desc.setText(data.shortDesc);

        // The same smile drawable covers both loading and failure, so the icon slot is never
        // empty.
        ImageLoader.with(getContext())
                .load(data.icon)
                .placeholder(R.drawable.durec_emoji_smile)
                .error(R.drawable.durec_emoji_smile)
                .into(icon);
    }

}

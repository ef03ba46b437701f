/*
 * Builds the heads-up guide window that SceneGuideChecker shows at the top of the screen for a
 * detected scene type. The constructor inflates the layout, hides its title, shows the given
 * message and wires both the whole view and the small button to one click handler. That handler
 * opens the recorder's floating window, cancels the scene guide notifications, dismisses the
 * window and reports the click for the stored guide type.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.ui.HeadsUpFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class SceneGuideDialog extends HeadsUpFloatingWindow implements View.OnClickListener{

    private TextView contentText;
    private String message;

    private String guideType;

    public SceneGuideDialog(Context context,String message,String guideType) {
        super(context);
        this.message = message;
        this.guideType = guideType;
        // Sets a 5 * 1000 = 5000 ms auto-dismiss delay on the superclass.
        setAutoDismissDelay(5*1000);
        // message and guideType must be assigned before this call, because bindViews reads message
        // while building the view.
        View contentView = registerWindow();
        setContentView(contentView);
    }

    private View registerWindow(){
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_scene_guide_dialog, null);
        // Top padding is half the status bar height; for example, a 48 px status bar gives 24 px.
        contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_cn_normal_layout).setPadding(0, DeviceUtils.getStatusBarHeight(context) / 2, 0, 0);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOnClickListener(this);
        bindViews(contentView);
        return contentView;
    }



    private void bindViews(View rootView){
        contentText = rootView.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_cn_content);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        contentText.setText(message);

        View fullLoadingLayout = rootView.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_cn_title);
        fullLoadingLayout.setVisibility(View.GONE);

        // 启用场景化
        TextView openLayout = rootView.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_cn_small_button);
        openLayout.setOnClickListener(this);
    }


    @Override
    protected String getReportName() {
        return "进入三方app的场景化弹窗";
    }

    /**
     * A tap on either the root view or the small button lands here. Notifications of type
     * SCENE_GUIDE are cancelled along with the window, so the guide posted beside it goes away
     * too, and the click is reported after dismissing.
     */
    @Override
    public void onClick(View view) {
        DuRecorderApplication appContext = (DuRecorderApplication) DuRecorderApplication.getAppContext();
        appContext.showFloatWindow(true,"scene_guide");
        NotificationHelper2.cancelByType(context.getApplicationContext(),"SCENE_GUIDE");
        dismiss();
        SceneGuideChecker.reportGuideClick(guideType);
    }
}

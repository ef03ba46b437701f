package com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The live bubble that floats over the screen while live, as the user taps it. */
public final class LiveBubble {
    private LiveBubble() {
    }

    /** Ends the live as the user does: the bubble opens its menu, its stop button asks, OK. */
    public static void stopLive(Application app) {
        shown(app, view -> view.getId() == R.id.durec_livefloat_center_iconview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu opens
        shown(app, view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                == R.drawable.durec_livefloat_stoplive_selector).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        while (!dialog.getComponent().getClassName().equals(DialogActivity.class.getName())) {
            dialog = shadowOf(app).getNextStartedActivity();
        }
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
    }

    /** The texts that the floating windows show. */
    public static List<String> shownTexts(Application app) {
        List<String> texts = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            find(root, view -> view instanceof TextView && !texts.add(((TextView) view).getText().toString()));
        }
        return texts;
    }

    /** The first view that a window shows and that matches, or the parent that takes its taps. */
    private static View shown(Application app, Predicate<View> match) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            View view = find(root, match);
            if (view != null) {
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        throw new AssertionError("not shown");
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

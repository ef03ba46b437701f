/*
 * A RelativeLayout that shows a message and a refresh button from a fixed layout. Tapping the
 * button calls the RefreshListener registered with setOnRefreshClickListener.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class DuReTryView extends RelativeLayout {

    private RefreshListener refreshListener;

    private TextView msgView;

    public interface RefreshListener{
        void onRefresh();
    }

    public DuReTryView(Context context) {
        this(context,null);
    }

    /**
     * The one-argument constructor chains here, so inflation happens exactly once per instance.
     */
    public DuReTryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.durec_no_network_view, this);
        TextView refreshView = findViewById(R.id.refresh);
        msgView = findViewById(R.id.msg);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler is attached in the constructor, before any listener can be
                // set, so a tap with no listener does nothing.
                if(refreshListener != null){
                    refreshListener.onRefresh();
                }
            }
        });
    }

    public void setTitle(String title){
        msgView.setText(title);
    }

    public void setOnRefreshClickListener(RefreshListener listener){
        this.refreshListener = listener;
    }



}

/*
 * Inflates the brush panel layout and connects its color strip and size slider. A color preview
 * only recolors the slider thumb. A committed color or size is first saved to BrushSettings and
 * then passed to the optional ConfigChangeListener. After a short delay the slider is loaded with
 * the stored size and color.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.R;

/**
 * Brush settings panel: color picker and brush size seek bar.
 */
public class ConfigView extends FrameLayout {

    private ColorView colorView;
    private ColorfulSeekBar seekBar;

    private ConfigChangeListener changeListener;

    private View closeButton;

    public ConfigView(Context context) {
        super(context);
        initViews(context);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ConfigView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout's views here, so the lookups
        // below search the inflated tree.
        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_brush_config_view_layout, this);

        colorView = group.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_config_colorview);
        seekBar = group.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_config_seekbar);

        closeButton = group.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_config_close);

        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorPreview(int selectedColor) {
                seekBar.setColor(selectedColor);
            }

            @Override
            public void onColorPicked(int selectedColor) {
                // Saving before notifying means the listener can already read the new value back
                // from BrushSettings.
                BrushSettings.setColor(selectedColor);
                if (changeListener != null) {
                    changeListener.onColorPicked(selectedColor);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(ColorfulSeekBar seekBar, int progress) {
                BrushSettings.setSize(progress);
                if (changeListener != null) {
                    changeListener.onSizeChanged(progress);
                }
            }
        });

        // setSize positions the thumb using getWidth, which is 0 before layout; the 100 ms delay
        // gives layout a chance to run first.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setSize(BrushSettings.getSize());
                seekBar.setColor(BrushSettings.getColor());
            }
        }, 100);
    }

    /**
     * If the layout has no close view, the listener is silently ignored.
     */
    public void setOnCloseClickListener(OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface ConfigChangeListener {
        void onSizeChanged(int progress);

        void onColorPicked(int color);
    }

    public void setConfigChangeListener(ConfigChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}

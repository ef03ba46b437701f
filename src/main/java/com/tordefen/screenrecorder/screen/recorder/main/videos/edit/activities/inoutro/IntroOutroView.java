/*
 * Shows one intro or outro clip, either as a plain bitmap or as a template whose background image
 * Glide loads, with editable text panels placed over it by fractional frames. Edits and closes
 * made in a panel are copied to the element of the same name in the other orientation's list and,
 * by name, to the elements of every other template in the shared template list. The display mode
 * decides whether the delete icon and text panels are editable, and setPlayState turns editing off
 * while playing. Call setDisplayMode before setIntroOutroInfo, because panels read the mode when
 * they are built. renderBitmap draws the same layout onto a bitmap of any requested size.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.FontFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroElement;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroTemplate;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.io.File;
import java.util.List;

/**
 * 片头/片尾编辑控件
 *
 */
public class IntroOutroView extends FrameLayout implements View.OnClickListener {

    private ImageView image;
    private ImageView deleteIcon;
    private FrameLayout container;
    private VideoEditInfo.ClipInfo info;
    private List<InOutroTemplate> templateInfoList;
    public OnTemplateViewListener listener;

    private IntroOutroTemplateContainer.DisplayMode displayMode;

    public IntroOutroView(Context context) {
        this(context, null);
    }

    public IntroOutroView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Starts hidden. This class itself only ever hides the view (here, in clear and on a
        // delete click), so showing it is up to the owner.
        setVisibility(View.INVISIBLE);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.durec_video_edit_intro_outro_panel, this);
        image = findViewById(R.id.intro_outro_image);
        container = findViewById(R.id.intro_outro_frame_container);
        deleteIcon = findViewById(R.id.intro_outro_delete_icon);
        deleteIcon.setOnClickListener(this);
    }

    /**
     * Panels are sized and placed from getWidth and getHeight, and addEditTexts gives up at zero
     * size, so the current info is applied again here to rebuild the panels at the new scale.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (info != null) {
            setIntroOutroInfo(info);
        }
    }

    /**
     * Drops the clip and all panels and hides the view. renderBitmap reads info, so
     * setIntroOutroInfo must be called again before rendering.
     */
    public void clear() {
        image.setImageResource(android.R.color.transparent);
        container.removeAllViews();
        info = null;
        setVisibility(GONE);
    }

    public void setDisplayMode(IntroOutroTemplateContainer.DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * Clips with a template name go through showInfo. Other clips show imageBitmap directly, after
     * clearing any pending Glide request so that a late template image cannot replace the bitmap.
     * If displayMode is null, the delete icon's visibility is left as it was.
     */
    public void setIntroOutroInfo(final VideoEditInfo.ClipInfo info) {
        this.info = info;
        if (!TextUtils.isEmpty(info.templateName)) {
            this.showInfo(info);
        } else {
            Glide.with(getContext()).clear(image);
            this.showBitmap(info.imageBitmap);
        }

        if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
            deleteIcon.setVisibility(VISIBLE);
        } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            deleteIcon.setVisibility(GONE);
        }
    }

    /**
     * The list is shared, not copied: text edits and closes in this view write into its elements.
     */
    public void setTemplateInfoList(List<InOutroTemplate> templateInfoList) {
        this.templateInfoList = templateInfoList;
    }

    private void showBitmap(Bitmap bitmap) {
        container.removeAllViews();
        image.setImageBitmap(bitmap);
    }

    /**
     * Glide loads the background asynchronously. The panels are built in a posted runnable, and
     * the clip == info check drops that job if another clip was set in the meantime.
     * syncClosedFlags then copies this clip's deleted flags into the other templates.
     */
    private void showInfo(final VideoEditInfo.ClipInfo clip) {
        Glide.with(getContext()).load(
                clip.vertical ? clip.vImageUrl : clip.hImageUrl)
                .into(image);

        post(new Runnable() {
            @Override
            public void run() {
                if (clip == info) {
                    container.removeAllViews();
                    addEditTexts(clip.templateName, clip.hElements, clip.vElements, clip.vertical);
                    syncClosedFlags(clip);
                }
            }
        });
    }

    /**
     * Builds one closable panel per non-deleted element of the current orientation; it does
     * nothing if either list is null or the view has no size yet. Example: frame left 0.1 and
     * width 0.8, view width 1000, EditText start and end margins 8: the panel width is 800 + 16 =
     * 816 and its left margin is 100 - 8 = 92, so the text box itself starts at 100 and spans 800.
     */
    private void addEditTexts(final String templateName, final List<InOutroElement> hTexts,
            final List<InOutroElement> vtexts, boolean isVertical) {
        if (hTexts == null || vtexts == null ) {
            return;
        }
        if (this.getWidth() <= 0 || this.getHeight() <= 0) {
            return;
        }
        List<InOutroElement> editTexts = isVertical ? vtexts : hTexts;
        // Used to mirror edits and closes onto the element of the same name in the other
        // orientation.
        final List<InOutroElement> otherTexts = isVertical ? hTexts : vtexts;
        for (final InOutroElement text : editTexts) {
            if (text.isDeleted) {
                continue;
            }
            final View panel = LayoutInflater.from(getContext())
                    .inflate(R.layout.durec_video_closable_edit_text_panel, container, false);
            final EditText editText = (EditText) panel
                    .findViewById(R.id.closable_edittext);
            RelativeLayout.LayoutParams etLp = (RelativeLayout.LayoutParams) editText
                    .getLayoutParams();
            int width = Math.round(text.frame.width * getWidth())
                    + etLp.getMarginStart()
                    + etLp.getMarginEnd();

            int marginLeft = Math.round(text.frame.left * getWidth())
                    - etLp.getMarginStart();
            int marginTop = Math.round(text.frame.top * getHeight())
                    - etLp.topMargin;

            FrameLayout.LayoutParams flMarginLp = new FrameLayout.LayoutParams(width,
                    LayoutParams.WRAP_CONTENT);
            flMarginLp.setMargins(marginLeft, marginTop, 0, 0);
            panel.setLayoutParams(flMarginLp);

            // The size is scaled from the template's design canvas to this view and is then
            // applied in dip.
            float textSize = computeTextSize(text.text.size, isVertical);

            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            editText.setGravity(toGravity(text.text.gravity));
            try {
                // A color string that cannot be parsed falls back to white, for both the text and
                // the hint.
                editText.setTextColor(Color.parseColor(text.text.color));
                editText.setHintTextColor(Color.parseColor(text.text.color));
            } catch (Exception e) {
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.WHITE);
            }
            // Keeps the larger of the EditText's current multiplier and the template's
            // lineSpacing.
            editText.setLineSpacing(editText.getLineSpacingExtra(),
                    Math.max(editText.getLineSpacingMultiplier(), text.text.lineSpacing));

            // The tag holds the element name; setPlayState reads it back to choose the hint text.
            editText.setTag(text.name);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The setText calls further down run after this watcher is attached, so
                    // filling in existing content also triggers this sync. Only the first element
                    // with a matching name in the other orientation is updated.
                    text.content = s.toString(); //替换文本
                    //添加到另一个方向的文本上
                    for (InOutroElement other : otherTexts) {
                        if (TextUtils.equals(other.name, text.name)) {
                            other.content = s.toString(); //替换文本
                            break;
                        }
                    }
                    //同步到其他模板中同名的文本
                    updateTemplateText(templateName, text.name, s.toString());
                }
            });

            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus forces the soft keyboard open and reports the element's order
                    // to the listener.
                    if (hasFocus) {
                        final InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                        }
                        if (listener != null) {
                            listener.onTextFocused(text.order);
                        }
                    }
                }
            });

            Typeface typeface = loadTypeface(text.fontName);
            if (typeface != null) {
                editText.setTypeface(typeface);
            }

            ImageButton closeButton =
                    (ImageButton) panel.findViewById(R.id.closable_close_button);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once isDeleted is set, addEditTexts skips the element, so the panel is not
                    // recreated on a rebuild. The flag is also set on the element with the same
                    // name in the other orientation and in other templates.
                    container.removeView(panel);
                    text.isDeleted = true;
                    //添加到另一个方向的文本上
                    for (InOutroElement other : otherTexts) {
                        if (TextUtils.equals(other.name, text.name)) {
                            other.isDeleted = true;
                            break;
                        }
                    }
                    //同步到其他模板中同名的文本
                    markTextClosed(templateName, text.name);
                    if (listener != null) {
                        listener.onTextClosed(text.order);
                    }
                }
            });

            // If displayMode is neither value, the panel keeps the defaults from its layout.
            if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {

                if (TextUtils.isEmpty(text.content)) {
                    editText.setHint(getHintText(text.name));
                } else {
                    editText.setText(text.content);
                }

                editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                editText.setEnabled(true);
                closeButton.setVisibility(VISIBLE);

            } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {

                // In read-only mode an empty element shows no hint, only its background image.
                if (TextUtils.isEmpty(text.content)) {
                    editText.setHint("");
                } else {
                    editText.setText(text.content);
                }

                editText.setBackgroundColor(Color.TRANSPARENT);
                editText.setEnabled(false);

                closeButton.setVisibility(GONE);
            }

            // Panels are added in list order, so later elements sit above earlier ones.
            container.addView(panel, flMarginLp);
        }
    }

    /**
     * Scales a size designed for a 1080x1920 (portrait) or 1920x1080 (landscape) canvas by the
     * smaller axis ratio, with a floor of 6. Example: a landscape view of 960x540 gives ratios 0.5
     * and 0.5, so size 40 becomes 20. A portrait view of 540x1200 gives 0.5 and 0.625, so size 10
     * becomes 5, which is raised to 6.
     */
    private float computeTextSize(float textSizeDp, boolean isVertical) {
        float radioW = getWidth() / (isVertical ? 1080f : 1920f);
        float radioH = getHeight() / (isVertical ? 1920f : 1080f);
        float radio = Math.min(radioW, radioH);
        return Math.max(6, radio * textSizeDp);
    }

    /**
     * Skips the template named currentName, which the caller has already updated, and in each
     * other template sets the content of the first element with a matching name in each
     * orientation.
     */
    private void updateTemplateText(String currentName, String textName, String content) {
        if (this.templateInfoList != null) {
            for (InOutroTemplate template : this.templateInfoList) {
                //同步到其他模板中同名的文本
                if (!TextUtils.equals(template.templateName, currentName)) {
                    for (InOutroElement text : template.hElements) {
                        if (TextUtils.equals(text.name, textName)) {
                            text.content = content;
                            break;
                        }
                    }
                    for (InOutroElement text : template.vElements) {
                        if (TextUtils.equals(text.name, textName)) {
                            text.content = content;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies isDeleted both ways, true or false, from the clip to every element with the same name
     * in each other template. Unlike markTextClosed, it updates all matches, not only the first,
     * and it tolerates null element lists.
     */
    private void syncClosedFlags(VideoEditInfo.ClipInfo clip) {
        if (this.templateInfoList != null) {
            for (InOutroTemplate template : this.templateInfoList) {
                //同步到其他模板中同名的文本
                if (!TextUtils.equals(template.templateName, clip.templateName)) {
                    if (clip.hElements != null && template.hElements != null) {
                        for (InOutroElement hText : clip.hElements) {
                            for (InOutroElement tText : template.hElements) {
                                if (TextUtils.equals(hText.name, tText.name)) {
                                    tText.isDeleted = hText.isDeleted;
                                }
                            }
                        }
                    }
                    if (clip.vElements != null && template.vElements != null) {
                        for (InOutroElement vText : clip.vElements) {
                            for (InOutroElement tText : template.vElements) {
                                if (TextUtils.equals(vText.name, tText.name)) {
                                    tText.isDeleted = vText.isDeleted;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Can only set isDeleted to true; restoring a closed text in other templates happens only
     * through syncClosedFlags.
     */
    private void markTextClosed(String currentName, String textName) {
        if (this.templateInfoList != null) {
            for (InOutroTemplate template : this.templateInfoList) {
                //同步到其他模板中同名的文本
                if (!TextUtils.equals(template.templateName, currentName)) {
                    for (InOutroElement text : template.hElements) {
                        if (TextUtils.equals(text.name, textName)) {
                            text.isDeleted = true;
                            break;
                        }
                    }
                    for (InOutroElement text : template.vElements) {
                        if (TextUtils.equals(text.name, textName)) {
                            text.isDeleted = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 播放状态时（播放器播放），不允许编辑
     */
    public void setPlayState(boolean isPlaying) {
        //只读状态无变化
        if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            return;
        }

        //播放时隐藏删除按钮
        deleteIcon.setVisibility(isPlaying ? GONE : VISIBLE);

        // Panels are recognised by a root id of frame_layout and cast to RelativeLayout, so this
        // must match the panel layout inflated in addEditTexts. An empty field that has focus gets
        // no hint; an unfocused one gets the hint for its tagged name.
        int count = container.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View view = container.getChildAt(i);
                if (view.getId() == R.id.frame_layout) {
                    RelativeLayout rl = (RelativeLayout) view;
                    int subcount = rl.getChildCount();
                    for (int t = 0; t < subcount; t++) {
                        View subView = rl.getChildAt(t);
                        if (!isPlaying) {
                            if (subView.getId() == R.id.closable_edittext) {
                                EditText editText = (EditText) subView;
                                if (TextUtils.isEmpty(editText.getEditableText().toString())) {
                                    if (editText.isFocused()) {
                                        editText.setHint("");
                                    } else {
                                        editText.setHint(
                                                getHintText(String.valueOf(editText.getTag())));
                                    }
                                }
                                editText.setBackgroundResource(
                                        R.drawable.durec_intro_outro_edittext_bg_selector);
                                editText.setEnabled(true);
                            } else if (subView.getId() == R.id.closable_close_button) {
                                subView.setVisibility(VISIBLE);
                            }
                        } else { //播放
                            // While playing, every field loses its hint and background and is
                            // disabled, and every close button is hidden.
                            if (subView.getId() == R.id.closable_edittext) {
                                EditText editText = (EditText) subView;
                                editText.setHint("");
                                editText.setBackgroundColor(Color.TRANSPARENT);
                                editText.setEnabled(false);
                            } else if (subView.getId() == R.id.closable_close_button) {
                                subView.setVisibility(GONE);
                            }

                        }
                    }
                }
            }

        }
    }

    @Override
    public void onClick(View view) {
        // Hides the view and reports it to the listener, but keeps info, so the listener decides
        // whether the clip is removed.
        if (view == deleteIcon) {
            setVisibility(GONE);
            if (listener != null) {
                listener.onDeleteClicked(this);
            }
        }
    }

    /**
     * Looks up the font file path by name in FontFileManager's map and needs the file to exist. If
     * the file cannot be loaded, its map entry and file are removed, so later lookups return null
     * without retrying. A null result leaves the caller's default typeface.
     */
    private Typeface loadTypeface(String fontName){
        String path = FontFileManager.getInstance().getPathMap().get(fontName);
        if (path != null &&
                new File(path).exists()) {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception e) {
                //异常,删除文件
                FontFileManager.getInstance().getPathMap().remove(fontName);
                new File(path).delete();
            }
        }
        return null;
    }

    /**
     * Maps the five known element names to string resources; any other name, including a null tag
     * read as "null", gives a null hint.
     */
    private String getHintText(String name) {
        String hintText = null;
        if ("title".equals(name)) {
            hintText = getResources().getString(R.string.durec_edit_video_title);
        } else if ("description".equals(name)) {
            hintText = getResources().getString(R.string.durec_edit_description);
        } else if ("moreintro".equals(name)) {
            hintText = getResources().getString(R.string.durec_edit_video_maker);
        } else if ("thanks".equals(name)) {
            hintText = getResources().getString(R.string.durec_edit_thanks);
        } else if ("contact".equals(name)) {
            hintText = getResources().getString(R.string.durec_edit_contact);
        }
        return hintText;
    }

    /**
     * 0 gives START and 2 gives END; 1 and any other value give CENTER. This matches the alignment
     * numbering in renderBitmap.
     */
    private int toGravity(int v) {
        switch (v) {
            case 0:
                return Gravity.START;
            case 2:
                return Gravity.END;
            default:
                return Gravity.CENTER;
        }
    }


    /**
     * onDeleteClicked comes from the delete icon; onTextFocused and onTextClosed carry the
     * element's order value.
     */
    public interface OnTemplateViewListener {
        void onDeleteClicked(IntroOutroView view);

        void onTextFocused(int order);

        void onTextClosed(int order);
    }

    public void setOnTemplateViewListener(OnTemplateViewListener listener) {
        this.listener = listener;
    }

    /**
     * 绘制bitmap
     */
    public Bitmap renderBitmap(int width, int height) {

        // Needs info to be set. A clip without a template returns its stored bitmap as-is, not
        // resized to width and height.
        final VideoEditInfo.ClipInfo clip = info;

        if (TextUtils.isEmpty(clip.templateName)) { //无模板直接返回bitmap
            return clip.imageBitmap;
        }

        //根据clip info 和 控件的宽高，输出bitmap
        //绘制照片
        Bitmap source = BitmapUtils.decodeBitmap(clip.vertical ? clip.vImageUrl : clip.hImageUrl, width, height);
        // The source is decoded for the requested size, and the null source rectangle stretches
        // the whole image to fill the output.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect src = null; //原图，这里不裁剪
        RectF dst = new RectF(0, 0, width, height);
        Paint paint = null;
        canvas.drawBitmap(source, src, dst, paint);

        //绘制文本
        float radioW = width / (clip.vertical ? 1080f : 1920f);
        float radioH = height / (clip.vertical ? 1920f : 1080f);

        for (InOutroElement element : clip.vertical ? clip.vElements : clip.hElements) {
            if (!element.isDeleted) {
                TextPaint textpaint = new TextPaint();
                // The text size is scaled by the requested width and height, like the frames, and
                // is then converted from dp to px.
                float size = Math.max(6, Math.min(radioW, radioH) * element.text.size);
                float sizePx = DeviceUtils.dpToPx(getContext(), size);
                textpaint.setTextSize(sizePx);
                try {
                    textpaint.setColor(Color.parseColor(element.text.color));
                } catch (Exception e) {
                    textpaint.setColor(Color.WHITE);
                }
                Typeface typeface = loadTypeface(element.fontName); //字体
                if (typeface != null) {
                    textpaint.setTypeface(typeface);
                }

                InOutroElement.FrameRect frame = element.frame; //边距
                Layout.Alignment align;
                switch (element.text.gravity) { //对齐方式
                    case 0:
                        align = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        align = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        align = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    default:
                        align = Layout.Alignment.ALIGN_CENTER;
                        break;
                }

                // The layout width is the frame's fraction of the output width, and lineSpacing is
                // passed as the extra-spacing argument. Example: frame left 0.1 and top 0.2 on
                // 1920x1080 translates to (192, 216); the casts truncate, whereas the preview
                // rounds.
                StaticLayout myStaticLayout = new StaticLayout(element.content, textpaint,
                        (int) (frame.width * width), align, 1f, //文本行距
                        element.text.lineSpacing, false);
                // save and restore undo each translate, so every element is positioned from the
                // canvas origin.
                canvas.save();
                int left = (int) (frame.left * width);
                int top  = (int) (frame.top * height);
                canvas.translate(left, top);
                myStaticLayout.draw(canvas);
                canvas.restore();
            }
        }

        return bitmap;
    }

}

/*
 * Builds a debug settings screen in code: an inflated toolbar sits above a RecyclerView whose rows
 * come from a fixed list of setting items. Each row's click or switch callback forwards its item
 * id back to this activity through the SettingItemListener methods, which then open dialogs or
 * other screens, start a login, or call the recording notification. The list and an index keyed by
 * id are filled once in onCreate, before the adapter is attached, and the adapter reads the list
 * field directly. The encoder-level row converts between integer levels and display names in both
 * directions, so a choice made in the radio dialog can be stored and its short name shown back on
 * the row.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.WhatIsNewActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.settings.BaseViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingItemViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingItemViewHolder2;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsListBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.settings.VersionViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingTextItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.RadioOptionDialog;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.RecordController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the listener into every item built in buildSettingItems, so all row callbacks end up
 * in onItemClicked or onItemToggled here.
 */
public class DebugActivity extends Activity implements SettingsListBuilder.SettingItemListener {

    /**
     * Holds the same SettingItem objects as items, keyed by their R.id value, so
     * updateItemSubtitle can find a row by id without scanning the list.
     */
    private SparseArray<SettingItem> itemsById = new SparseArray<>();
    /**
     * Replaced, not appended to, in loadSettingItems; the adapter reads this field on every call,
     * so a later reassignment would also need a notify call on the adapter.
     */
    private List<SettingItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The toolbar takes only its own height, and the RecyclerView added below with
        // MATCH_PARENT fills the remaining vertical space.
        linearLayout.addView(createToolbar(), layoutParams);

        recyclerView = new RecyclerView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.addView(recyclerView, layoutParams);
        setContentView(linearLayout);

        // Items are loaded before the adapter is created, so the adapter sees the full list as
        // soon as it is attached.
        loadSettingItems();
        setupRecyclerView();
    }

    private View createToolbar() {
        // It is inflated with a null parent, so the root's XML layout params are dropped and the
        // LayoutParams passed to addView in onCreate are used instead.
        View toolbar = LayoutInflater.from(this).inflate(R.layout.durec_toolbar_layout, null);
        TextView title = toolbar.findViewById(R.id.durec_title);
        title.setText("测试工具");

        // The back arrow simply finishes this activity; it has no other exit path.
        toolbar.findViewById(R.id.durec_back).setOnClickListener(v -> {
            finish();
        });

        return toolbar;
    }

    private void loadSettingItems() {
        items = buildSettingItems(this);
        for (SettingItem item : items) {
            // If two items ever shared an id, the map would keep only the later one, and
            // updateItemSubtitle would then edit that item.
            itemsById.put(item.id, item);
        }
    }

    private void setupRecyclerView() {
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAnimation(null);
    }

    /**
     * Raw adapter whose view type per row comes from the item itself; every holder it creates is a
     * BaseViewHolder, which the binding cast relies on.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        SettingsAdapter() {
            inflater = LayoutInflater.from(DebugActivity.this);
        }

        @Override
        public int getItemViewType(int position) {
            SettingItem item = items.get(position);
            // The item's viewType is what onCreateViewHolder receives, so it must be one of the
            // four types handled in createSettingViewHolder.
            return item.viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createSettingViewHolder(viewGroup, viewType);
        }

        /**
         * Each known type maps to one layout and one holder class. Inflating with the parent and
         * false gives correct layout params without attaching the view. Any other type throws, so
         * a new item type needs its own branch here.
         */
        public BaseViewHolder createSettingViewHolder(ViewGroup viewGroup, int viewType) {
            BaseViewHolder viewHolder;
            if (viewType == SettingItem.TYPE_TEXT) {
                View layout = inflater.inflate(R.layout.durec_setting_item_layout, viewGroup, false);
                viewHolder = new SettingItemViewHolder2(layout);
            } else if (viewType == SettingItem.TYPE_VERSION) {
                View layout = inflater.inflate(R.layout.durec_setting_item_version_layout, viewGroup, false);
                viewHolder = new VersionViewHolder(layout);
            } else if (viewType == SettingItem.TYPE_CARD) {
                View layout = inflater.inflate(R.layout.durec_setting_card_layout, viewGroup, false);
                viewHolder = new SettingItemViewHolder(layout);
            } else if (viewType == SettingItem.TYPE_HEADER) {
                View layout = inflater.inflate(R.layout.durec_setting_title_layout, viewGroup, false);
                viewHolder = new BaseViewHolder(layout);
            } else {
                throw new IllegalArgumentException("Unknown type: " + viewType);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((BaseViewHolder) viewHolder, position);
        }

        public void bindViewHolder(BaseViewHolder viewHolder, int position) {
            final SettingItem item = items.get(position);
            // The holder renders the item itself, so the adapter keeps no per-row state.
            viewHolder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Each click lambda only passes its row's id to the listener, so what a row actually does is
     * decided in onItemClicked, not here.
     */
    private List<SettingItem> buildSettingItems(SettingsListBuilder.SettingItemListener listener) {
        List<SettingItem> items = new ArrayList<>();

        // encode level
        SettingItem encodeLevelItem = SettingItem.create(R.id.setting_item_debug_encodelevel)
                .setIconRes(R.drawable.durec_settings_record_selector)
                .setTitle("Encoder level")
                .setValue(getCurrentEncodeLevelShortName())
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_encodelevel);
                });
        // The value is read once, at build time, from the stored encoder level; for example level
        // 1 shows Stable. After a dialog choice it is refreshed through updateItemSubtitle.
        items.add(encodeLevelItem);

        // gif config
        SettingItem gifConfigItem = SettingItem.create(R.id.setting_item_debug_gifconfig)
                .setIconRes(R.drawable.durec_settings_gifrecord_selector)
                .setTitle("GIF设置")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_gifconfig);
                });
        items.add(gifConfigItem);

        // fps toggle
        SettingItem fpsItem = SettingItem.create(R.id.setting_item_debug_fps)
                .setIconRes(R.drawable.durec_settings_record_selector)
                .setSwitchable(true)
                .setChecked(AppSettings.isShowFloatDialogWindow())
                .setTitle("实时帧率显示")
                .setCheckedChangeListener(new DuSwitchButton.CheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton button, boolean checked) {
                        // The switch starts from AppSettings and reports each new state by id, and
                        // onItemToggled writes that state back to AppSettings.
                        listener.onItemToggled(R.id.setting_item_debug_fps, checked);
                    }
                });
        items.add(fpsItem);

        // notify service null
        SettingItem notifyServiceNullItem = SettingItem.create(R.id.setting_item_debug_notifyservicenull)
                .setIconRes(R.drawable.durec_settings_repair_system_ui_crash_selector)
                .setTitle("通知内部录制服务置空")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_notifyservicenull);
                });
        items.add(notifyServiceNullItem);

        SettingItem youtubeLoginItem = SettingItem.create(R.id.setting_item_debug_ytb_login)
                .setIconRes(R.drawable.durec_icon_youtube_selector)
                .setTitle("YouTube登录")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_ytb_login);
                });
        items.add(youtubeLoginItem);

        SettingItem whatsNewItem = SettingItem.create(R.id.setting_item_debug_whatsnew)
                .setIconRes(R.drawable.durec_settings_repair_system_ui_crash_selector)
                .setTitle("WhatsNew界面")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_whatsnew);
                });
        items.add(whatsNewItem);

        SettingItem firebaseToken = SettingItem.create(R.id.setting_item_debug_firebase_token)
                .setIconRes(R.drawable.durec_settings_repair_system_ui_crash_selector)
                .setTitle("获取Firebase令牌并保存在剪贴板")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_firebase_token);
                });
        items.add(firebaseToken);

        SettingItem settingItemToast = SettingItem.create(R.id.setting_item_debug_show_toast)
                .setIconRes(R.drawable.durec_settings_repair_system_ui_crash_selector)
                .setTitle("输入string_name展示对应Toast")
                .setOnClickListener(view -> {
                    listener.onItemClicked(R.id.setting_item_debug_show_toast);
                });
        items.add(settingItemToast);

        return items;
    }

    @Override
    public void onItemClicked(int itemId) {
        // Ids without a case are ignored.
        switch (itemId) {
            case R.id.setting_item_debug_encodelevel:
                showEncodeLevelDialog();
                break;

            case R.id.setting_item_debug_gifconfig:
                showGifConfigDialog();
                break;

            case R.id.setting_item_debug_notifyservicenull:
                RecordNotification.getInstance(this).notifyServiceNull();
                break;

            case R.id.setting_item_debug_ytb_login:
                loginYoutube();
                break;

            case R.id.setting_item_debug_whatsnew:
                openWhatsNew();
                break;
            case R.id.setting_item_debug_firebase_token:
                fetchFirebaseToken();
                break;
            case R.id.setting_item_debug_show_toast:
                showToastInputDialog();
                break;
        }
    }

    /**
     * Options are labeled with the long level names. The one equal to the current level's long
     * name is marked selected. On a pick, the title is parsed back to a number, stored, and then
     * the row is redrawn. For example, picking Basic parses to 2, setEncoderLevel(2) stores it,
     * and the row shows Basic.
     */
    private void showEncodeLevelDialog() {
        RadioOptionDialog encoderDialog = new RadioOptionDialog(this);
        encoderDialog.setListener(new OptionListDialog.OnItemClickListener<OptionItem>() {
            @Override
            public void onItemClick(View dialog, int which, OptionItem item) {
                setEncodeLevel(item.title);
                updateItemSubtitle(R.id.setting_item_debug_encodelevel, getCurrentEncodeLevelShortName());
            }
        });

        List<OptionItem> optionItems = new ArrayList<>();
        final String[] encodeLevelNames = getEncodeLevelNames();
        if (encodeLevelNames != null) {
            for (String name : encodeLevelNames) {
                OptionItem optionItem = new OptionItem();
                optionItem.title = name;
                // A stored level outside 0 to 2 gives Unknown here, which matches only an option
                // that is itself named Unknown.
                if (TextUtils.equals(name, getCurrentEncodeLevelName())) {
                    optionItem.state = OptionItem.OptionState.STATE_SELECTED;
                } else {
                    optionItem.state = OptionItem.OptionState.STATE_UNSELECTED;
                }
                optionItems.add(optionItem);
            }
        }
        encoderDialog.populate(R.layout.durec_settings_radiobtn, optionItems);
        encoderDialog.setTitleText(getString(R.string.durec_setting_resolution));
        encoderDialog.show();
    }

    private void showGifConfigDialog() {
        new GifDelayDialog().show(this);
    }

    private void loginYoutube() {
        // The callback is set before login so the result is delivered to it. onReset is handled as
        // success and shows the saved live chat token, while onCount is handled as failure and
        // shows its code.
        YouTubeLoginManager.getManager((Context) this)
                .setCallback(new CountCallback() {
                    @Override
                    public void onReset() {
                        String token = YoutubeSettings.getInstance().getLiveChatToken();
                        ToastUtils.showLong("Login success." + token);
                    }

                    @Override
                    public void onCount(int code) {
                        ToastUtils.showLong("Login failed:" + code);
                    }
                }).login(this);
    }

    private void openWhatsNew() {
        Intent intent = new Intent(this, WhatIsNewActivity.class);
        startActivity(intent);
    }

    /**
     * Looks up a string resource by the typed name in this app's package and toasts it.
     * getIdentifier returns 0 when no such name exists. Any exception thrown while doing this is
     * caught and replaced by a fixed toast.
     */
    private void showToastInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.durec_rename_dialog_layout, null);
        final EditText etName = layoutDialog.findViewById(R.id.et_name_editor);
        CustomDialog dialog =
                new CustomDialog.Builder(this).setTitle((String) null)
                        .setCancelable(true).setCustomView(layoutDialog)
                        .setPositiveButton(R.string.durec_common_ok, (dialogInterface, i) -> {
                            try {
                                String name = etName.getText().toString();
                                ToastUtils.showLong(getResources().getIdentifier(name, "string", getPackageName()));
                                // Selects the whole typed name so the next try can overwrite it in
                                // one go.
                                etName.setSelection(0, name.length());
                            } catch (Exception e) {
                                ToastUtils.showLong("好好写,傻啊!");
                            }
                        })
                        .setNegativeButton(R.string.durec_common_cancel, null).build();
        dialog.show();
    }

    @Override
    public void onItemToggled(int itemId, boolean value) {
        switch (itemId) {
            case R.id.setting_item_debug_fps:
                // Persists the new switch state, so the next build of this screen starts with the
                // same checked value.
                AppSettings.setShowFloatDialogWindow(value);
                break;
            case R.id.setting_item_debug_notifyservicenull:
                RecordNotification.getInstance(this).notifyServiceNull();
                break;
        }
    }

    @Override
    public boolean onItemToggleRequested(int itemId, boolean value) {
        return false;
    }

    /**
     * Precondition: itemId was indexed in loadSettingItems and its item is a SettingTextItem.
     * Otherwise the cast or the field write throws. Only that one row is redrawn.
     */
    private void updateItemSubtitle(int itemId, String subtitle) {
        SettingItem item = itemsById.get(itemId);
        ((SettingTextItem) item).subtitle = subtitle;
        // The map stores items, not positions, so the adapter position is found by searching the
        // list for that same object.
        int pos = items.indexOf(item);
        adapter.notifyItemChanged(pos);
    }

    /**
     * Returns one long name per entry of RecordController.supportedLevels, in the same order, and
     * that order is the order of the dialog's options.
     */
    private String[] getEncodeLevelNames() {
        String[] names = new String[RecordController.supportedLevels.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getEncodeLevelName(RecordController.supportedLevels[i]);
        }
        return names;
    }

    private String getCurrentEncodeLevelName() {
        int encodeLevel = MediaRecordParams.getEncoderLevel();
        return getEncodeLevelName(encodeLevel);
    }

    /**
     * These texts must match parseEncodeLevel exactly. Changing one side alone breaks the round
     * trip, and a pick would then store -1.
     */
    private String getEncodeLevelName(int level) {
        if (level == 0) {
            return "Standard (support pause and orientation-adaptable)";
        } else if (level == 1) {
            return "Stable (support pause)";
        } else if (level == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }

    private String getCurrentEncodeLevelShortName() {
        int encodeLevel = MediaRecordParams.getEncoderLevel();
        return getEncodeLevelShortName(encodeLevel);
    }

    /**
     * A name that does not parse is stored as -1 unchanged.
     */
    private void setEncodeLevel(String levelName) {
        int level = parseEncodeLevel(levelName);
        MediaRecordParams.setEncoderLevel(level);
    }

    /**
     * Short forms used only for the row's value text.
     */
    private String getEncodeLevelShortName(int level) {
        if (level == 0) {
            return "Standard";
        } else if (level == 1) {
            return "Stable";
        } else if (level == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }

    /**
     * Inverse of getEncodeLevelName for levels 0 to 2. Any other text, including null, yields -1.
     */
    private int parseEncodeLevel(String levelName) {
        if ("Standard (support pause and orientation-adaptable)".equals(levelName)) {
            return 0;
        } else if ("Stable (support pause)".equals(levelName)) {
            return 1;
        } else if ("Basic".equals(levelName)) {
            return 2;
        } else {
            return -1;
        }
    }

    private void fetchFirebaseToken() {
    }
}

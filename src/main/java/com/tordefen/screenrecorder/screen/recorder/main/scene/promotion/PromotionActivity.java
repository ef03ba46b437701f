/*
 * Shows one promotion page. onCreate checks the network and the promotion_name intent extra, and
 * loadPromotion asks PromotionApi for the page JSON. When the response names the same promotion,
 * bindPromotion fills the list. PromotionAdapter draws position 0 as a PromotionCardView header
 * built from info, and each later position as a PromotionVideoCard from items. The share and
 * submit handlers read info, which is set only by a successful load; submit hands off to
 * SubmitVideoDialog. Each step reports an event through PromotionReporter, keyed by promotion name
 * and locale.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.Promotion;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.VideoCard;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.parser.PromotionParser;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.views.PromotionCardView;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.views.PromotionVideoCard;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionActivity extends BaseActivity implements View.OnClickListener {
    private PromotionApi api;
    private String promotionName;
    private String locale;
    private ImageView shareButton;
    private TextView submitButton;
    private View loadingView;
    private RecyclerView recyclerView;
    private PromotionAdapter adapter;
    /**
     * Parsed page data; null until a load succeeds and its promotion_name matches the requested
     * one.
     */
    private Promotion info;
    /**
     * Video cards shown below the header; adapter position p shows items.get(p - 1).
     */
    private List<VideoCard> items = new ArrayList<>();
    /**
     * Records, per card, whether it has been bound once. Keys are the VideoCard objects
     * themselves, so lookups follow VideoCard's equals and hashCode.
     */
    private Map<VideoCard, Boolean> checkedItems = new HashMap<>();
    private View submitLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("PromotionActivity", "PromotionActivity onCreate");
        // Without a connection the page cannot load, so the activity closes before any layout is
        // inflated.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtils.show(R.string.durec_network_error);
            finish();
            return;
        }
        // The name is both the request key and the value checked in the response, so an absent or
        // empty extra ends the activity here.
        if (isPromotionNameMissing()) {
            finish();
            return;
        }
        setContentView(R.layout.durec_promotion_activity);

        loadingView = findViewById(R.id.durec_promotion_loading);
        recyclerView = findViewById(R.id.durec_promotion_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);

        shareButton = findViewById(R.id.durec_promotion_share_button);
        shareButton.setOnClickListener(this);
        submitLayout = findViewById(R.id.durec_promotion_submit_video_layout);
        submitButton = findViewById(R.id.durec_promotion_submit_video_btn);
        submitButton.setOnClickListener(this);

        // loadPromotion and its callbacks use loadingView and the buttons, so it must run only
        // after they are found above.
        loadPromotion();
    }

    /**
     * Stores the promotion_name extra in promotionName as a side effect. Returns true, after
     * finishing the activity, when the extra is null or empty.
     */
    private boolean isPromotionNameMissing() {
        promotionName = getIntent().getStringExtra("promotion_name");
        if (TextUtils.isEmpty(promotionName)) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            String appName = getString(R.string.app_name);
            // The share text combines the title (with its HTML markup rendered as plain text), the
            // app name and h5Url. The share itself is reported only from onShared, while the click
            // is reported right away.
            MediaNavigator.shareText(this, getString(R.string.durec_promotion_share_text, toHtmlText(info.title).toString(), appName, info.h5Url), new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String socialName, String packageName) {
                    PromotionReporter.reportActivityShare(promotionName, locale, socialName);
                }

                @Override
                public void onDismissed() {
                }
            });
            PromotionReporter.reportActivityShareClick(promotionName, locale);
        } else if (v == submitButton) {
            // A new SubmitVideoDialog is made on each click, so its cached success dialog is never
            // reused across clicks.
            SubmitVideoDialog dialog = new SubmitVideoDialog();
            dialog.submit(this, promotionName, info.id, info.titleInclusion, locale);
            PromotionReporter.reportSubmitClick(promotionName, locale);
        }
    }

    /**
     * Renders the string with Html.fromHtml. If that throws, the raw string is returned unchanged.
     */
    private CharSequence toHtmlText(String htmlStr) {
        CharSequence sequence = htmlStr;
        try {
            sequence = Html.fromHtml(htmlStr);
        } catch (Exception e) {
            // fall back to the raw text
        }
        return sequence;
    }


    @Override
    public String getActivityAlias() {
        return "promotion";
    }

    /**
     * Builds a new PromotionApi for each load, shows the loading view, and sends the language
     * together with the promotion name.
     */
    private void loadPromotion() {
        api = new PromotionApi();
        loadingView.setVisibility(View.VISIBLE);

        // The locale is read from a translated string resource, so it follows whichever language
        // resources the app loaded.
        locale = DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language);
        api.fetchPromotion(locale, promotionName, new PromotionApi.PromotionCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger.info("PromotionActivity", "Load data success");
                loadingView.setVisibility(View.GONE);
                boolean validate = false;
                String originName = json.optString("promotion_name");

                // The response must echo the requested name. For example, a request for summer
                // answered with winter finishes the activity, as does a parse that returns null,
                // instead of showing another promotion's data.
                if (TextUtils.equals(originName, promotionName)) {
                    info = PromotionParser.parsePromotion(json);
                    if (info != null)
                        validate = true;
                }
                if (!validate) {
                    finish();
                } else {
                    bindPromotion();
                }
            }

            @Override
            public void onError() {
                // Any request failure hides the loading view, shows a toast and closes the page.
                Logger.info("PromotionActivity", "Load data onError");
                loadingView.setVisibility(View.GONE);
                ToastUtils.show(R.string.durec_network_status_poor);
                finish();
            }
        });
    }

    /**
     * Attaches the adapter on the first call and only notifies it on later calls. The share button
     * appears only when h5Url is set. The submit bar appears only when submitEnable is true.
     */
    private void bindPromotion() {

        Logger.info("PromotionActivity", "Promotion:" + info);
        if (info == null) {
            finish();
            return;
        }

        if (adapter == null) {
            adapter = new PromotionAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (!TextUtils.isEmpty(info.h5Url)) {
            shareButton.setVisibility(View.VISIBLE);
        }

        if (info.submitEnable) {
            submitLayout.setVisibility(View.VISIBLE);
            // The list's bottom margin is set to the submit bar's height so the last card can
            // scroll clear of the bar. The cast requires the list's parent to be a FrameLayout.
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.durec_promotion_page_submit_layout_height);
            ((FrameLayout.LayoutParams) recyclerView.getLayoutParams()).bottomMargin = bottomPadding;
        }

        PromotionReporter.reportPageShow(promotionName, locale);

        // items is replaced, not appended to, and every card starts as false in checkedItems.
        if (info.cards != null) {
            items.clear();
            items.addAll(info.cards);

            for (VideoCard card : items) {
                checkedItems.put(card, false);
            }
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {


        public VideoViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionVideoCard getVideoItemView() {
            return (PromotionVideoCard) itemView;
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionCardView getHeaderView() {
            return (PromotionCardView) itemView;
        }
    }

    class SpacerViewHolder extends RecyclerView.ViewHolder {


        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View type 1 is the header and 2 is a video card. Any other type would get a zero-size
     * spacer, but getItemViewType returns only 1 or 2.
     */
    class PromotionAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // 1: header, 2: video item
            if (viewType == 1) {
                PromotionCardView headerView = new PromotionCardView(parent.getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new HeaderViewHolder(headerView);
            } else if (viewType == 2) {
                PromotionVideoCard itemView = new PromotionVideoCard(parent.getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new VideoViewHolder(itemView);
            } else {
                View spacerView = new View(parent.getContext());
                spacerView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                holder = new SpacerViewHolder(spacerView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0 is the header, so a video row's index is one less than its position;
            // position 3, for example, shows items.get(2).
            int videoPosition = position - 1;
            if (holder instanceof HeaderViewHolder) {
                PromotionCardView headerView = ((HeaderViewHolder) holder).getHeaderView();
                headerView.bind(info, locale);
                // The header divider is visible only when at least one video follows it.
                if (items.size() > 0) {
                    headerView.setDividerVisible(true);
                } else {
                    headerView.setDividerVisible(false);
                }
            } else if (holder instanceof VideoViewHolder) {

                PromotionVideoCard videoCard = ((VideoViewHolder) holder).getVideoItemView();
                VideoCard card = items.get(videoPosition);
                // The flag passed to bind is false on a card's first bind, or when the card is
                // missing from the map, and true on every later bind, because the card is marked
                // true right after binding.
                Boolean shownItem = checkedItems.get(card);
                if (shownItem == null) {
                    shownItem = false;
                }
                videoCard.bind(promotionName, card, locale, shownItem);
                checkedItems.put(card, true);
            }

        }

        @Override
        public int getItemCount() {
            // One header row plus one row per card; with no cards, only the header shows.
            return 1 + items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }
    }
}

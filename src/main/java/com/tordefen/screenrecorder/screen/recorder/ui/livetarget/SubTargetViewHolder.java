/*
 * Binds a SubTarget into a row with a name, a selector icon and an optional avatar, and marks the
 * row selected when it matches a filter the caller sets. The target's type decides how value is
 * read and whether an avatar is shown. An account or group with no avatar URL is fetched through
 * FacebookApi. The result is applied only if the avatar view's tag still holds the same id,
 * because the holder may have been rebound meanwhile. Taps on the row container go to the listener
 * together with the raw value.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.livetarget;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class SubTargetViewHolder extends ExpandableItemBinder implements View.OnClickListener {

    private SubTarget target;
    private TextView nameView;
    private ImageView selectorView;
    private ImageView avatarView;
    private OnSubTargetClickListener clickListener;
    private LinearLayout container;
    private int type;

    /**
     * Current choice to highlight: a String, FacebookAccount or FacebookLiveUser. It must be set
     * before bind to affect the selector.
     */
    private Object filter;
    private CardView avatarContainer;

    @Override
    public int getLayoutRes() {
        return com.tordefen.screenrecorder.editor.R.layout.durec_live_target_sub_item_layout;
    }

    @Override
    public void initView(View view) {
        nameView = view.findViewById(R.id.item_name);
        selectorView = view.findViewById(R.id.item_selector_icon);
        avatarView = view.findViewById(R.id.item_avatar_icon);
        avatarContainer = view.findViewById(R.id.item_avatar_icon_container);
        container = view.findViewById(R.id.item_container);

        // Only the inner container takes clicks, not the whole item view.
        container.setOnClickListener(this);
    }

    /**
     * Changes only the icon, not the model, so the next bind recomputes it from the filter.
     */
    public void setChecked(boolean isChecked) {
        selectorView.setSelected(isChecked);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // do nothing.
    }

    @Override
    public void onInitialized() {
        // do nothing.
    }

    @Override
    public void bind(Object item, int position) {
        super.bind(item, position);
        // A null item leaves every view and the target field as the previous binding left them.
        if (item == null) {
            return;
        }
        onInitialized();
        setExpanded(getItem().isExpanded());

        target = (SubTarget) item;
        nameView.setText(target.displayName);
        type = target.type;

        if (type == 5) {
            selectorView.setVisibility(View.INVISIBLE);
        } else {
            selectorView.setVisibility(View.VISIBLE);
        }
        // The filter is reduced to one string. Null or any other class leaves it empty.
        String targetLocalStr = "";
        if (filter instanceof String) {
            targetLocalStr = (String) filter;
        } else if (filter instanceof FacebookAccount) {
            targetLocalStr = ((FacebookAccount) filter).id;
        } else if(filter instanceof FacebookLiveUser){
            targetLocalStr = ((FacebookLiveUser) filter).id;
        }
        Logger.info("stitem", "targetLocalStr = " + targetLocalStr);
        if (target.value != null) {
            String varStr = "";
            if (target.type == 1) {
                varStr = (String) target.value;
                avatarContainer.setVisibility(View.GONE);
                // A tag is set in each typed branch so that pending avatar callbacks from an
                // earlier binding find a mismatch and skip.
                avatarView.setTag(R.id.fb_live_target_item_avatar, "privacy_no_avatar");
            } else if (target.type == 2) {
                varStr = ((FacebookAccount) target.value).id;
                avatarContainer.setVisibility(View.VISIBLE);
                avatarView.setTag(R.id.fb_live_target_item_avatar, varStr);
                if (TextUtils.isEmpty(((FacebookAccount) target.value).avatarUrl)) {
                    FacebookApi.newPageRequest(varStr, new FacebookApi.PostCallback() {
                        @Override
                        public void onPostLoaded(FacebookAccount post) {
                            // Example: the holder is bound to account A and requests A's page,
                            // then is rebound to account B. When A's result arrives, the tag holds
                            // B's id, so the result is dropped.
                            if (avatarView != null && avatarView.getTag(R.id.fb_live_target_item_avatar).equals(post.id)) {
                                // Caches the fetched URL on the model, so the next bind of this
                                // item goes straight to loadAvatar.
                                if (target != null && target.value != null) {
                                    ((FacebookAccount) target.value).avatarUrl = post.avatarUrl;
                                }

                                ImageLoader.with(avatarView.getContext()).load(post.avatarUrl).placeholder(R.drawable.durec_live_default_icon_small).error(R.drawable.durec_live_default_icon_small).into(avatarView);
                            }
                        }

                        @Override
                        public void onProgress() {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                } else {
                    loadAvatar(((FacebookAccount) target.value).avatarUrl);
                }
            } else if (target.type == 4) {
                varStr = ((FacebookLiveUser) target.value).id;
                avatarContainer.setVisibility(View.VISIBLE);
                avatarView.setTag(R.id.fb_live_target_item_avatar, varStr);
                if (TextUtils.isEmpty(((FacebookLiveUser) target.value).avatarUrl)) {
                    // Same pattern as type 2, but the avatar comes from a group request for a
                    // FacebookLiveUser.
                    FacebookApi.newGroupRequest(varStr, new FacebookApi.VideoCallback() {
                        @Override
                        public void onVideoLoaded(FacebookLiveUser video) {
                            if (avatarView != null && avatarView.getTag(R.id.fb_live_target_item_avatar).equals(video.id)) {
                                if (target != null && target.value != null) {
                                    ((FacebookLiveUser) target.value).avatarUrl = video.avatarUrl;
                                }

                                ImageLoader.with(avatarView.getContext()).load(video.avatarUrl).placeholder(R.drawable.durec_live_default_icon_small).error(R.drawable.durec_live_default_icon_small).into(avatarView);
                            }
                        }

                        @Override
                        public void onProgress() {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                } else {
                    loadAvatar(((FacebookLiveUser) target.value).avatarUrl);
                }
            } else if (target.type == 5) {
                avatarContainer.setVisibility(View.VISIBLE);
                avatarView.setTag(R.id.fb_live_target_item_avatar, "add_group_sub_target");
                if (avatarView != null) {
                    avatarView.setBackgroundColor(Color.WHITE);
                    avatarView.setImageResource((Integer) target.value);
                }
                // Returning here skips the selection logic, so a type 5 row keeps whatever
                // selected state the icon already had.
                return;
            }
            Logger.info("stitem", "varStr = " + varStr);
            // With an empty filter, only a type 1 row whose value is "EVERYONE" is selected.
            // Otherwise a row is selected when its string or id equals the filter's. A type other
            // than 1, 2, 4 or 5 leaves varStr empty and is never selected.
            if (TextUtils.isEmpty(targetLocalStr)) {
                if (target.type == 1 && target.value.equals("EVERYONE")) {
                    selectorView.setSelected(true);
                } else {
                    selectorView.setSelected(false);
                }
            } else {
                if (targetLocalStr.equals(varStr)) {
                    selectorView.setSelected(true);
                } else {
                    selectorView.setSelected(false);
                }
            }
        } else {
            // A row with no value shows no avatar and is never selected.
            avatarContainer.setVisibility(View.GONE);
            selectorView.setSelected(false);
        }
    }

    /**
     * Shows the default small icon while the image loads and if loading fails.
     */
    private void loadAvatar(String imgUrl) {
        if (avatarView != null) {
            ImageLoader.with(avatarView.getContext()).load(imgUrl).placeholder(R.drawable.durec_live_default_icon_small).error(R.drawable.durec_live_default_icon_small).into(avatarView);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The value is passed raw, so the listener must cast it by type. The target used is
            // the one from the last non-null bind.
            clickListener.onTargetClick(v, target.value, target.displayName, getPosition(), this);
        }
    }

    /**
     * Sub-target rows never expand, so toggling has no effect.
     */
    @Override
    public void toggle() {
        // do nothing.
    }

    public void setFilter(Object showFilter) {
        filter = showFilter;
    }

    public int getType() {
        return type;
    }

    public void setListener(OnSubTargetClickListener listener) {
        clickListener = listener;
    }

    public interface OnSubTargetClickListener {

        void onTargetClick(View view, Object targetValue, String targetDisplayName, int position, SubTargetViewHolder holder);
    }
}

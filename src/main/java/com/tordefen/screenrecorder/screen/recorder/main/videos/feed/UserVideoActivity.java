/*
 * Shows one user's header (a blurred avatar background, a rounded avatar, the name and the
 * published-video count) above a vertical list of feed videos. start writes the user fields as
 * intent extras and readIntent reads them back; if there is no intent, the screen closes.
 * loadVideos asks VideoFeedManager for the first page and merges it into the videos list, which
 * VideoAdapter reads directly, so the adapter is notified after each merge. Tapping a row opens
 * the video in one of two ways chosen by the behavior value, and tapping share sends the video's
 * name and URL as text.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.BlurTransformation;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RoundedCornerTransform;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;

public class UserVideoActivity extends BaseActivity {
    private int userId;
    private String userName;
    private String avatarUrl;
    private int videoCount;
    /**
     * Used only to build the click report string in openVideo.
     */
    private String labelName;

    private ImageView avatarBgView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView videoCountView;
    private RecyclerView recyclerView;
    private FeedEmptyView emptyView;
    private VideoAdapter adapter;
    /**
     * The one list backing the adapter; loadVideos merges into it, retry clears it, and
     * onBindViewHolder and getItemCount read it.
     */
    private ArrayList<FeedVideo> videos = new ArrayList<FeedVideo>();
    /**
     * Set by initImageSize before any view holder is created, because each holder's constructor
     * copies these sizes into its image.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Read from VideoFeedManager in onCreate, before any row can be tapped; the value 1 selects
     * the in-app action in openVideo.
     */
    private int behavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_user);
        // readIntent fails only when getIntent returns null; missing extras do not fail it.
        if (!readIntent()) {
            finish();
        } else {
            initViews();
            // behavior is stored before loadVideos, so it is ready before any row is bound or
            // tapped.
            behavior = VideoFeedManager.getBehavior();
            loadVideos();
        }
    }

    private boolean readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing int extra falls back to 0, and a missing string extra gives null.
            userId = intent.getIntExtra("userId", 0);
            userName = intent.getStringExtra("userName");
            avatarUrl = intent.getStringExtra("avatarUrl");
            videoCount = intent.getIntExtra("videoCount", 0);
            labelName = intent.getStringExtra("labelName");
            return true;
        } else {
            return false;
        }
    }

    private void initViews() {
        avatarBgView = findViewById(R.id.user_avatar_bg);
        avatarView = findViewById(R.id.user_avatar);
        nameView = findViewById(R.id.user_name);
        videoCountView = findViewById(R.id.user_video_count);

        // The same avatar URL is loaded twice: blurred for the background, and rounded with a
        // default icon for the avatar itself.
        ImageLoader.with(this).load(avatarUrl).transform(new BlurTransformation(this, 2, 10)).into(avatarBgView);
        int roundedCornerRadius = getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);
        ImageLoader.with(this).load(avatarUrl).placeholder(R.drawable.durec_live_default_icon_big).
                error(R.drawable.durec_live_default_icon_big).transform(new RoundedCornerTransform(this, roundedCornerRadius)).into(avatarView);
        nameView.setText(userName);
        // The count is passed as a string to fill the format argument of the resource text.
        videoCountView.setText(getString(R.string.durec_user_publish_total_video, "" + videoCount));

        recyclerView = findViewById(R.id.user_video_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        emptyView = findViewById(R.id.user_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first means the page reloaded after an error replaces the list instead
                // of adding to what is left in it.
                videos.clear();
                loadVideos();
            }
        });

        initImageSize();
    }

    private void initImageSize() {
        int screenWidth = DeviceUtils.getScreenWidth(this);
        itemWidth = screenWidth;
        // The height keeps a 16:9 ratio with integer division; for example, a 1080 px screen gives
        // 1080 * 9 / 16 = 607 px.
        itemHeight = screenWidth * 9 / 16;
    }

    private void loadVideos() {
        // Only the first page is requested. The callbacks update the shared list, the adapter and
        // the empty view.
        VideoFeedManager.loadFirstPage(new VideoFeedManager.VideoListCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ArrayList<FeedVideo> newVideos, int totalPages) {
                // 先移除已有的相同视频，再追加到列表末尾
                if (newVideos != null) {
                    // removeAll matches items through FeedVideo.equals; with [A, B] held and [B,
                    // C] arriving, B is moved to the end, giving [A, B, C].
                    videos.removeAll(newVideos);
                    videos.addAll(newVideos);
                }
                // The adapter is created lazily on the first success and reused after that, so
                // later loads only need a notify.
                if (adapter == null) {
                    adapter = new VideoAdapter();
                    recyclerView.setAdapter(adapter);
                }
                // The adapter is always notified, so a list emptied by retry is reflected too. The
                // empty view depends on the whole list, not on this page.
                adapter.notifyDataSetChanged();
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // On error only the retry view is shown; the list and the adapter stay as they
                // were.
                emptyView.showRetry();
            }
        });
    }

    class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params but with attach set to false, because
            // RecyclerView attaches the row itself.
            View view = LayoutInflater.from(UserVideoActivity.this).inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // The position indexes the shared videos list, which is why getItemCount returns its
            // size.
            final FeedVideo feedVideo = videos.get(position);
            holder.bind(feedVideo);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private ImageView shareView;
        /**
         * Set in bind, so the listeners made once in the constructor always act on the video the
         * recycled holder is showing now.
         */
        private FeedVideo feedVideo;

        private VideoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.video_feed_image);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Overrides the layout size with the values from initImageSize, so each image spans
            // the screen width at 16:9.
            params.width = itemWidth;
            params.height = itemHeight;
            imageView.setLayoutParams(params);
            nameView = itemView.findViewById(R.id.video_feed_name);
            shareView = itemView.findViewById(R.id.video_feed_share);

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // feedVideo stays null until the first bind, so a tap before that is ignored.
                    if (feedVideo != null) {
                        String text = feedVideo.name + " " + feedVideo.videoUrl;
                        MediaNavigator.shareText(UserVideoActivity.this, text, null);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedVideo != null) {
                        openVideo(feedVideo);
                    }
                }
            });
        }

        /**
         * Reassigning feedVideo on every bind keeps the click handlers in step as RecyclerView
         * reuses holders.
         */
        public void bind(FeedVideo video) {
            feedVideo = video;
            ImageLoader.with(UserVideoActivity.this).load(feedVideo.imageUrl).placeholder(R.drawable.durec_local_video_placeholder).error(R.drawable.durec_local_video_placeholder).into(imageView);
            nameView.setText(feedVideo.name);
        }

        /**
         * When behavior is 1, the video goes to the in-app VIEW_YOUTUBE_VIDEO action along with
         * the user's extras; any other value sends ACTION_VIEW limited to the YouTube app package.
         * The click report joins the name, the label and "_user"; for example, name Clip and label
         * Games give Clip_Games_user, and a null labelName gives Clip_null_user.
         */
        private void openVideo(FeedVideo video) {
            IntentFactory.IntentData intentData = new IntentFactory.IntentData();
            intentData.data = video.videoUrl;
            if (behavior == 1) {
                intentData.action = "com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO";
            } else {
                intentData.action = Intent.ACTION_VIEW;
                intentData.packageName = "com.google.android.youtube";
            }
            Bundle bundle = new Bundle();
            bundle.putString("title", video.name);
            bundle.putString("description", video.description);
            // The user fields and the from value are added only for the in-app action; the YouTube
            // intent gets just the title and the description.
            if (behavior == 1) {
                bundle.putString("from", "userVideo");
                bundle.putInt("userId", userId);
                bundle.putString("userName", userName);
                bundle.putString("avatarUrl", avatarUrl);
                bundle.putInt("videoCount", videoCount);
            }
            intentData.extras = bundle;
            intentData.startActivity(UserVideoActivity.this);

            // 上报播放视频条目点击
            ReportHelper.getInstance().reportEvent("feed_details", "feed_video_click", video.name + "_" + labelName + "_user");
        }
    }

    @Override
    public String getActivityAlias2() {
        // Alias string returned for this screen.
        return "用户视频界面";
    }

    /**
     * The extra keys must match the ones readIntent reads; a caller that leaves out a value gets 0
     * or null on the other side.
     */
    public static void start(Context context, int userId, String userName, String avatarUrl, int videoCount, String labelName) {
        Intent starter = new Intent(context, UserVideoActivity.class);
        starter.putExtra("userId", userId);
        starter.putExtra("userName", userName);
        starter.putExtra("avatarUrl", avatarUrl);
        starter.putExtra("videoCount", videoCount);
        starter.putExtra("labelName", labelName);
        context.startActivity(starter);
    }
}

/*
 * Shows a header row for the local video list with how many videos match the current filter, and a
 * dropdown of filters that shows each one's count. bindItems takes the PageRange list and picks
 * the count whose index equals the adapter's filter index. The popup adapter reads the same items
 * field, so the header and the dropdown share one list. Clicking the header builds the popup on
 * first use or refreshes it, then toggles it; the divider is visible only while the popup shows.
 * Choosing a row passes that entry's index to the HeaderListener and reports a click event.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.holders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalDetailsReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.PageRange;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

import java.util.ArrayList;

public class VideoCountHolder extends RecyclerView.ViewHolder {
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private VideoAdapter presenter;

    private View divider;
    private TextView countText;

    private ListPopupWindow popup;
    private TitleListAdapter popupAdapter;
    private VideoAdapter.HeaderListener clickListener;
    /**
     * TitleListAdapter reads this field on every call, so replacing it in bindItems changes the
     * popup rows once they are refreshed.
     */
    private ArrayList<PageRange> items;

    public VideoCountHolder(View itemView, VideoAdapter adapter, ArrayList<PageRange> entries) {
        super(itemView);
        context = itemView.getContext();
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        presenter = adapter;
        items = entries;

        View durecListSelectDir = itemView.findViewById(R.id.durec_list_select_dir);
        countText = itemView.findViewById(R.id.durec_list_select_dir_name);
        divider = itemView.findViewById(R.id.durec_list_divider);
        // The divider is also the popup's anchor and is shown only while the popup is open; the
        // dismiss listener hides it again.
        divider.setAlpha(0f);
        durecListSelectDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup on the first click and refreshes its rows on later ones, so the
                // items set by the latest bindItems show before it is toggled.
                showPopup();
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.show();
                    divider.setAlpha(1);
                }
            }
        });
    }

    public void bindItems(ArrayList<PageRange> entries) {
        items = entries;

        // Stays 0 when no entry matches the filter index; for filter index 1 and entries (0, 5
        // videos) and (1, 3 videos), the loop stops at the second entry and count becomes 3, which
        // selects the plural original-videos text.
        int count = 0;
        for (PageRange range : items) {
            if (range.index == presenter.getFilterIndex()) {
                count = range.videoCount;
                break;
            }
        }
        countText.setText(buildCountText(presenter.getFilterIndex(), count));
    }

    // type: 0 = all videos, 1 = original videos, 2 = edited videos
    private String buildCountText(int type, int count) {
        String num = TimeUtil.formatNumberWithDelimiter(count, R.string.durec_current_language);
        // Stays empty when type is not 0, 1 or 2; counts of 0 and 1 both select the singular
        // string and larger counts the plural.
        String text = "";
        if (type == 0) {
            text = count <= 1 ? resources.getString(R.string.durec_video_list_count, num)
                    : resources.getString(R.string.durec_video_list_counts, num);
        } else if (type == 1) {
            text = count <= 1 ? resources.getString(R.string.durec_video_list_origin_count, num) :
                    resources.getString(R.string.durec_video_list_origin_counts, num);
        } else if (type == 2) {
            text = count <= 1 ? resources.getString(R.string.durec_video_list_edit_count, num) :
                    resources.getString(R.string.durec_video_list_edit_counts, num);
        }
        return text;
    }

    private void showPopup() {
        // With no list there are no rows to build, so the popup is neither created nor refreshed.
        if (items == null) {
            return;
        }
        if (popup == null) {
            popupAdapter = new TitleListAdapter();
            popup = new ListPopupWindow(context);
            popup.setWidth(ListPopupWindow.MATCH_PARENT);
            popup.setAnchorView(divider);
            popup.setAdapter(popupAdapter);
            popup.setModal(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setDropDownGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (items == null) {
                        return;
                    }
                    // The position maps straight to items because TitleListAdapter builds its rows
                    // from the same list in the same order.
                    PageRange range = items.get(position);
                    int filterIndex = range.index;
                    if (clickListener != null) {
                        clickListener.onFilterSelected(filterIndex);
                    }
                    popup.dismiss();
                    trackClick(filterIndex);
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    divider.setAlpha(0f);
                }
            });
        } else {
            // Rebinds the rows so that a list replaced by bindItems, or changed counts, appear on
            // this opening.
            popupAdapter.notifyDataSetChanged();
        }
    }

    public void setClickListener(VideoAdapter.HeaderListener listener) {
        clickListener = listener;
    }

    /**
     * Only indexes 0, 1 and 2 send an event; any other filter index reports nothing.
     */
    private void trackClick(int type) {
        if (type == 0) {
            LocalDetailsReport.reportEvent("allvid_click");
        } else if (type == 1) {
            LocalDetailsReport.reportEvent("originalvid_click");
        } else if (type == 2) {
            LocalDetailsReport.reportEvent("editedvid_click");
        }
    }

    /**
     * Builds its rows from the outer items list; each row's text comes from buildCountText, using
     * the entry's index as the type.
     */
    private class TitleListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PageRange getEntry(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Recycles rows: a new view gets an ItemHolder stored in its tag, and a reused view
            // gets its holder back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.bind(items.get(position));

            return convertView;
        }

        private class ItemHolder {
            TextView countView;

            ItemHolder(View itemView) {
                countView = itemView.findViewById(R.id.durec_head_item_count);
            }

            void bind(PageRange item) {
                countView.setText(buildCountText(item.index, item.videoCount));
            }
        }
    }
}

/*
 * Feeds a RecyclerView with a fixed header row followed by one row per chat message. setItems
 * rebuilds the row list, and getItemViewType reports each row's type tag. onCreateViewHolder
 * inflates the title or message layout for that tag, and onBindViewHolder fills message rows and
 * wires their clicks to the registered listener. Callers must call notifyDataSetChanged themselves
 * after setItems.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChatItem> items = new ArrayList<>();

    /**
     * One header instance is shared by every adapter and kept at index 0, so message rows start at
     * position 1; three messages give a count of four.
     */
    private final static ChatItem headerItem = new ChatItem(ChatItem.TYPE_HEADER, null);

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(ChatMessage message);
    }

    /**
     * Starts with the header alone, so an adapter with no messages still shows one row.
     */
    public ChatAdapter() {
        items.add(headerItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == ChatItem.TYPE_HEADER) {
            View titleView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_live_chat_title_item, parent, false);
            holder = new TitleViewHolder(titleView);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_live_chat_item, parent, false);
            holder = new ChatMessageViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ChatItem item = items.get(position);
        ChatMessage message = (ChatMessage) item.data;
        if (item.type == ChatItem.TYPE_MESSAGE) {
            ((ChatMessageViewHolder) holder).bind((ChatMessage) item.data);

            if (itemClickListener != null) {
                // Rows without a message id get their click handler cleared, so a recycled view
                // does not keep the handler of its previous message.
                if (TextUtils.isEmpty(message.messageId)) {
                    holder.itemView.setOnClickListener(null);
                } else {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick((ChatMessage) items.get(position).data);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<ChatMessage> messages) {
        // Re-adding the header after clear keeps it first; the list always stays one row longer
        // than the messages passed in.
        items.clear();
        items.add(headerItem);
        for (ChatMessage message: messages) {
            items.add(new ChatItem(ChatItem.TYPE_MESSAGE, message));
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}

/*
 * Builds the static "how to play" screen for the Athena answer feature as a vertical RecyclerView
 * list. onCreate wires the toolbar and the list, then fillItems appends rows to the shared items
 * list in display order: seven icon rows for the rules, one section title row, then four FAQ rows.
 * Each row's type field drives the adapter, which returns it as the view type to choose a layout
 * and holder, then binds that row's text, plus the icon for rule rows, from the same list entry.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.personal;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;

import java.util.ArrayList;
import java.util.List;

public class AthenaHowToPlayActivity extends BaseActivity {
    /**
     * Backing list the adapter reads by position; it is filled once in onCreate and not changed
     * afterwards.
     */
    private List<HowToPlayItem> items = new ArrayList<>();
    /**
     * Plain row model: type is 1 for an icon row, 2 for an FAQ row, and stays at the default 0 for
     * the section title row, whose fields are left unset.
     */
    public class HowToPlayItem {
        int type;
        int iconRes;
        String title;
        String detail;
    }
    private HowToPlayAdapter adapter;
    /**
     * Created lazily by the adapter from the first parent's context, then reused for every later
     * row.
     */
    private LayoutInflater inflater;

    @Override
    public String getActivityAlias() {
        return "athena_howtoplay";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_how_to_play_activity);

        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_introduction_to_play);

        View backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AthenaHowToPlayActivity.this.finish();
            }
        });
        // The adapter is attached before its data is filled, so the notifyDataSetChanged call
        // below is what makes the list show the twelve rows added by fillItems.
        RecyclerView recyclerView = findViewById(R.id.athena_howtoplay_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new HowToPlayAdapter();
        recyclerView.setAdapter(adapter);
        fillItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * The call order here is the on-screen order, since the adapter indexes items directly by
     * position.
     */
    private void fillItems() {
        addIconItem(
                R.drawable.durec_athena_howtoplay_join_icon,
                getString(R.string.durec_join_online_answer_title),
                getString(R.string.durec_join_online_answer_detail));

        addIconItem(
                R.drawable.durec_athena_howtoplay_in_time_icon,
                getString(R.string.durec_in_time_right_answer_title),
                getString(R.string.durec_in_time_right_answer_detail));

        addIconItem(
                R.drawable.durec_athena_howtoplay_wrong_out_icon,
                getString(R.string.durec_wrong_answer_out_title),
                getString(R.string.durec_wrong_answer_out_detail));

        addIconItem(
                R.drawable.durec_athena_howtoplay_all_right_icon,
                getString(R.string.durec_all_right_title),
                getString(R.string.durec_all_right_detail));

        addIconItem(
                R.drawable.durec_athena_howtoplay_no_person_icon,
                getString(R.string.durec_no_person_all_right_title),
                getString(R.string.durec_no_person_all_right_detail));

        // This detail string takes a format argument, so the current minimum withdrawal amount
        // from settings is formatted and inserted each time the screen is created.
        addIconItem(
                R.drawable.durec_athena_howtoplay_withdraw_icon,
                getString(R.string.durec_withdrawals_paypal_title),
                getString(R.string.durec_withdrawals_paypal_detail, AthenaUtils.formatAmount(AthenaSettings.getMinWithdrawAmount())));

        addIconItem(
                R.drawable.durec_athena_howtoplay_extra_lives_icon,
                getString(R.string.durec_extra_lives),
                getString(R.string.durec_extra_lives_detail));


        // An empty item has type 0 and is shown as the FAQ section title row
        items.add(new HowToPlayItem());
        addFaqItem(
                getString(R.string.durec_faq_answer_activity_title),
                getString(R.string.durec_faq_answer_activity_detail, getString(R.string.app_name)));

        addFaqItem(
                getString(R.string.durec_cannot_answer_while_title),
                getString(R.string.durec_cannot_answer_while_detail, getString(R.string.durec_recorder_gmail)));

        addFaqItem(
                getString(R.string.durec_how_to_get_extra_lives_title),
                getString(R.string.durec_how_to_get_extra_lives_detail));

        // Joins the contact text, the Facebook label and URL, and the email label and address with
        // newlines, so the whole block appears in the single content view of one FAQ row.
        String contactUs = getString(R.string.durec_contact_us_detail)
                + "\n" + getString(R.string.durec_facebook_title) + ":\n" + getString(R.string.durec_recorder_facebook_url)
                + "\n" + getString(R.string.durec_email_title) + ":" + getString(R.string.durec_recorder_gmail);
        addFaqItem(
                getString(R.string.durec_contact_us),
                contactUs);
    }

    /**
     * Type 1 rows are bound by ItemViewHolder, which reads iconRes, title and detail.
     */
    private void addIconItem(int iconRes, String title, String detail) {
        HowToPlayItem item = new HowToPlayItem();
        item.type = 1;
        item.iconRes = iconRes;
        item.title = title;
        item.detail = detail;
        items.add(item);
    }
    /**
     * Type 2 rows leave iconRes at 0; FaqViewHolder reads only title and detail.
     */
    private void addFaqItem(String title, String detail) {
        HowToPlayItem item = new HowToPlayItem();
        item.type = 2;
        item.title = title;
        item.detail = detail;
        items.add(item);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.athena_howtoplay_item_icon);
            title = itemView.findViewById(R.id.athena_howtoplay_item_title);
            desc = itemView.findViewById(R.id.athena_howtoplay_item_desc);
        }
        public void bind(HowToPlayItem item) {
            icon.setImageResource(item.iconRes);
            title.setText(item.title);
            desc.setText(item.detail);
        }
    }
    class FaqViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView content;
        public FaqViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.athena_howtoplay_faq_title);
            content = itemView.findViewById(R.id.athena_howtoplay_faq_content);
        }
        public void bind(HowToPlayItem item) {
            title.setText(item.title);
            content.setText(item.detail);
        }
    }
    /**
     * Holder for the FAQ section header row; the adapter never binds it, so the row shows whatever
     * its layout defines.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView = findViewById(R.id.athena_howtoplay_title);
        public TitleViewHolder(View titleView) {
            super(titleView);
        }
    }

    class HowToPlayAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.durec_athena_howtoplay_item, parent, false);
                holder = new ItemViewHolder(view);
            } else if (viewType == 2){
                View view = inflater.inflate(R.layout.durec_athena_howtoplay_faq_item, parent, false);
                holder = new FaqViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.durec_athena_howtoplay_title_item, parent, false);
                holder = new TitleViewHolder(view);
            }
            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Title holders match neither check and are left unbound.
            HowToPlayItem item = items.get(position);
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bind(item);
            } else if (holder instanceof  FaqViewHolder) {
                ((FaqViewHolder) holder).bind(item);
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }
    }
}

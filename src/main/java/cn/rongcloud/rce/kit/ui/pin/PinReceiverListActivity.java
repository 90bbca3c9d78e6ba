/*
 * Fetches StaffInfo for the given receiver ids into the receivers list and shows it in a
 * RecyclerView that is built in code. The adapter reads receivers directly, so each change to the
 * list is followed by a matching notify call. Deletes edit the list in place. Both back paths, the
 * title-bar button and the system back, call returnReceivers before their super call, so the
 * result is set before the screen leaves. No result is set when the screen is view-only or the
 * lookup failed.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers of a pin message ("receiver_id_list"). While the message is being written
 * ("pinIsFromDetail" false) each receiver can be deleted, and going back returns the remaining
 * receivers as StaffInfo under "selectedContacts", in the order shown (result flags 1). From a
 * sent message's detail the list is only shown.
 */
public class PinReceiverListActivity extends BaseActivity {

    /**
     * This one list backs the adapter and the returned result. The lookup fills it once and
     * deletes shrink it.
     */
    private final List<StaffInfo> receivers = new ArrayList<>();
    private final ReceiverAdapter adapter = new ReceiverAdapter();
    /**
     * Read from the intent before any row is bound. It hides the delete buttons and stops any
     * result from being returned.
     */
    private boolean fromDetail;
    /**
     * After a failed lookup receivers is empty, so this flag keeps going back from returning an
     * empty list over the caller's own receivers.
     */
    private boolean loadFailed;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        fromDetail = getIntent().getBooleanExtra("pinIsFromDetail", false);
        ArrayList<String> ids = getIntent().getStringArrayListExtra("receiver_id_list");
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        // With no ids the list stays empty and loadFailed stays false, so going back from the
        // compose screen returns an empty list.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        UserTask.getInstance().getStaffInfoList(new ArrayList<>(ids), new Callback<List<StaffInfo>>() {
            @Override
            public void onSuccess(List<StaffInfo> staffInfos) {
                runOnUiThread(() -> {
                    // Clearing first makes the list show exactly what the lookup returned. A null
                    // result leaves it empty.
                    receivers.clear();
                    if (staffInfos != null) {
                        receivers.addAll(staffInfos);
                    }
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // Only the flag is set: the list stays empty and no message is shown.
                runOnUiThread(() -> loadFailed = true);
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_pin_receiver_list_title);
    }

    @Override
    public void onBackClick() {
        // setResult has to run before the activity finishes for the caller to receive it, so it
        // comes before super.
        returnReceivers();
        super.onBackClick();
    }

    @Override
    public void onBackPressed() {
        returnReceivers();
        super.onBackPressed();
    }

    private void returnReceivers() {
        if (fromDetail || loadFailed) {
            return;
        }
        Intent intent = new Intent();
        // The copy is the ArrayList that putParcelableArrayListExtra needs, and later deletes do
        // not change it.
        intent.putParcelableArrayListExtra("selectedContacts", new ArrayList<>(receivers));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, intent);
    }

    /**
     * Converts dp to pixels, rounded to the nearest. At density 2.75, dp(16) gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ReceiverAdapter extends RecyclerView.Adapter<ReceiverViewHolder> {

        @NonNull
        @Override
        public ReceiverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView portrait = new ImageView(parent.getContext());
            row.addView(portrait, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView name = new TextView(parent.getContext());
            name.setPadding(dp(12), 0, dp(12), 0);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Width 0 with weight 1 lets the name take all the space left after the 40dp portrait
            // and the delete text.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView delete = new TextView(parent.getContext());
            delete.setText(R.string.rce_pin_delete_action);
            delete.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.qf_color_0088ff));
            row.addView(delete);
            return new ReceiverViewHolder(row, portrait, name, delete);
        }

        @Override
        public void onBindViewHolder(@NonNull ReceiverViewHolder holder, int position) {
            StaffInfo staffInfo = receivers.get(position);
            holder.name.setText(staffInfo.getName());
            String portraitUrl = staffInfo.getPortraitUrl();
            // An empty URL is passed as null. Placeholder and error both use the default portrait,
            // so a missing or failed picture shows it.
            Glide.with(holder.portrait)
                    .load(TextUtils.isEmpty(portraitUrl) ? null : portraitUrl)
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.comm_default_portrait)
                            .error(R.drawable.comm_default_portrait))
                    .into(holder.portrait);
            // Set on every bind, because holders are reused for other rows.
            holder.delete.setVisibility(fromDetail ? View.GONE : View.VISIBLE);
            holder.delete.setOnClickListener(v -> {
                // The position is read at click time because earlier deletes shift rows without
                // rebinding them. NO_POSITION means this row is already on its way out.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    receivers.remove(index);
                    // notifyItemRemoved, rather than a full refresh, animates only this row away
                    // and lets the other rows keep their holders.
                    notifyItemRemoved(index);
                }
            });
        }

        @Override
        public int getItemCount() {
            return receivers.size();
        }
    }

    private static class ReceiverViewHolder extends RecyclerView.ViewHolder {
        final ImageView portrait;
        final TextView name;
        final TextView delete;

        ReceiverViewHolder(View itemView, ImageView portrait, TextView name, TextView delete) {
            super(itemView);
            this.portrait = portrait;
            this.name = name;
            this.delete = delete;
        }
    }
}

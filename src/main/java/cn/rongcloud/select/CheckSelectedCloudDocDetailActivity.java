/*
 * Shows the cloud documents already picked and lets the user remove them, then reports the
 * removals back. The creating intent supplies document ids and whether removal is allowed. Each id
 * is looked up in the local cloud-doc store, and once every lookup has answered the results are
 * sorted newest first and turned into list models. The inner adapter and view holder read that
 * shared model list. Tapping delete drops a row, records its id, unchecks it in the shared picker
 * state and updates the title count; on back, recorded removals become the activity result.
 */
package cn.rongcloud.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.select.model.CloudDocItemModel;

import com.bumptech.glide.Glide;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.database.impl.CloudDocDBImpl;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.OgUrlParserUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CheckSelectedCloudDocDetailActivity extends BaseActivity {

    /**
     * Whether each row shows its delete button; defaults to true when the intent does not carry
     * the flag.
     */
    private boolean canRemove;
    /**
     * Kept from onCreateActionBar so the title count can be rewritten after each removal.
     */
    private ActionBar actionBar;
    private SelectedDocsAdapter adapter;
    /**
     * Rows in display order, read directly by the adapter and view holders. It stays null until
     * every lookup has answered, so getItemCount reports zero until then.
     */
    private List<CloudDocItemModel> modelList;
    private CloudDocDBImpl cloudDocDBImpl;
    /**
     * Ids removed on this screen, in removal order; sent back as SELECTED_REMOVE_BACK when the
     * screen closes.
     */
    private ArrayList<String> removedList;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        canRemove =
                getIntent().getBooleanExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        ArrayList<String> docIds =
                getIntent().getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
        cloudDocDBImpl = new CloudDocDBImpl();
        // The first title count comes from the passed ids, before any lookup has finished. This
        // needs actionBar to have been set by onCreateActionBar by this point.
        setActionBarTitle(docIds.size());
        setContentView(R.layout.rce_activity_select_recent_contact_selected_detail);
        // The layout's group photo and name header is not used for documents, so it is hidden when
        // the layout has one.
        View groupView = findViewById(R.id.rl_group_photo_name);
        if (groupView != null) {
            groupView.setVisibility(View.GONE);
        }
        // Created before the adapter is attached, so a delete click always has a list to record
        // into.
        removedList = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new SelectedDocsAdapter());
        initData(docIds);
    }

    /**
     * Looks up every id asynchronously and renders only after all of them have answered. With ids
     * a, b and c the latch starts at 3. Each success or failure counts down and appends one entry,
     * so the third callback, whichever it is, calls handleData. A null or empty id list shows
     * nothing and never calls showLoading.
     */
    private void initData(List<String> docIds) {
        if (docIds != null && docIds.size() > 0) {
            showLoading();
            List<InternaSearchCloudDocInfo> cloudDocSearchTables = new ArrayList<>(docIds.size());
            // The latch is used as a counter, not awaited. Both callbacks run on the UI thread, so
            // countDown and the getCount check run one after the other without interleaving.
            CountDownLatch countDownLatch = new CountDownLatch(docIds.size());
            for (String id : docIds) {
                cloudDocDBImpl.getInfoById(
                        id,
                        new SimpleResultCallback<InternaSearchCloudDocInfo>() {
                            @Override
                            public void onSuccessOnUiThread(InternaSearchCloudDocInfo cloudDocInfo) {
                                countDownLatch.countDown();
                                cloudDocSearchTables.add(cloudDocInfo);
                                if (countDownLatch.getCount() == 0) {
                                    handleData(cloudDocSearchTables, false);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                countDownLatch.countDown();
                                // A failed lookup still adds a default-constructed info object,
                                // which keeps one entry per requested id.
                                cloudDocSearchTables.add(new InternaSearchCloudDocInfo());
                                if (countDownLatch.getCount() == 0) {
                                    handleData(cloudDocSearchTables, false);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Rebuilds modelList from the looked-up docs after sorting them, then refreshes the whole list
     * and hides the loading view. When isFille is true, each doc's URL is set to the doc server
     * address, then a middle part chosen by doc type and team-space flag, then the guid. initData
     * passes false.
     */
    private void handleData(List<InternaSearchCloudDocInfo> docs, boolean isFille) {
        modelList = new ArrayList<>();
        sortByUpdateTime(docs);
        for (InternaSearchCloudDocInfo doc : docs) {
            String docId = doc.getGuid();
            String docIcon = doc.getIcon();
            String docTitle = doc.getName();
            String docDetail = "";
            // Highlight markup is stripped, so a highlight of "<em>plan</em> v2" becomes "plan
            // v2". Without a highlight the detail stays an empty string.
            if (doc.getHighLight() != null) {
                docDetail = doc.getHighLight().getContent();
                if (!TextUtils.isEmpty(docDetail)) {
                    docDetail = docDetail.replace("<em>", "").replace("</em>", "");
                }
            }
            String docType = doc.getType();
            boolean isTeamSpaceDoc = doc.getSpace();
            // The update time is formatted to the minute and placed into a localized template.
            String docTime =
                    getString(
                            R.string.rce_cloud_doc_update_time,
                            TimeUtil.formatTimeSimpleToString(doc.getUpdateAt(), "yyyy-MM-dd HH:mm"));
            if (isFille) {
                String middle = OgUrlParserUtils.getMiddleByDocType(docType, isTeamSpaceDoc);
                doc.setUrl(ServerAddressManager.getInstance().getServerAddress().getDocServer() + middle + docId);
            }
            CloudDocItemModel model = new CloudDocItemModel();
            model.setId(docId);
            model.setDocTitle(docTitle);
            model.setDocDetail(docDetail);
            model.setDocIcon(docIcon);
            model.setDocTime(docTime);
            // Rows start unchecked; this screen never shows the checkbox.
            model.setChecked(false);
            modelList.add(model);
        }
        adapter.notifyDataSetChanged();
        cancelLoading();
    }

    /**
     * Sorts in place by updateAt, newest first: docs updated at 300, 100 and 200 end up ordered
     * 300, 200, 100. Docs with equal times keep their input order, because List.sort is stable. A
     * null or empty list is left alone.
     */
    private void sortByUpdateTime(List<InternaSearchCloudDocInfo> docs) {
        if (docs == null || docs.size() == 0) {
            return;
        }
        docs.sort(
                new Comparator<InternaSearchCloudDocInfo>() {
                    public int compare(InternaSearchCloudDocInfo o1, InternaSearchCloudDocInfo o2) {
                        if (o1.getUpdateAt() > o2.getUpdateAt()) {
                            return -1;
                        }
                        if (o1.getUpdateAt() < o2.getUpdateAt()) {
                            return 1;
                        }
                        return 0;
                    }
                });
    }

    /**
     * With at least one removal, the removed ids go back as an OK result. Otherwise the base back
     * handling runs and no removal extra is sent.
     */
    @Override
    public void onBackClick() {
        if (removedList.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_REMOVE_BACK, removedList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back button through onBackClick, so removals are returned either way.
        onBackClick();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        this.actionBar.setOptionVisible(View.GONE);
        this.actionBar.setBackDrawable(getResources().getDrawable(R.drawable.comm_ic_opt_back));
    }

    private void setActionBarTitle(int size) {
        actionBar.setTitle(getString(R.string.rce_selected_doc_count, size));
    }

    /**
     * Holds no copy of the rows and reads modelList directly. Any change to modelList must
     * therefore be followed by a notify call, or positions and counts go out of step.
     */
    private class SelectedDocsAdapter extends RecyclerView.Adapter {

        private List<String> disableIds;

        /**
         * Returning the layout id as the view type lets onCreateViewHolder inflate it directly.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.rce_image_list_item;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View contentView = layoutInflater.inflate(viewType, parent, false);
            return new SelectedDocsViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SelectedDocsViewHolder contactViewHolder = (SelectedDocsViewHolder) holder;
            contactViewHolder.update(position, disableIds);
        }

        @Override
        public int getItemCount() {
            if (modelList != null) {
                return modelList.size();
            }
            return 0;
        }

        public void setDisableIds(List<String> disableIds) {
            this.disableIds = disableIds;
        }
    }

    /**
     * Holds one row's views. The delete listener is attached once here and finds its row through
     * getAdapterPosition at click time.
     */
    private class SelectedDocsViewHolder extends RecyclerView.ViewHolder {

        private ImageView portraitImageView;
        private CheckBox checkBox;
        private TextView titleTextView;
        private TextView detailTextView;
        private TextView departIcon;
        TextView deleteTextView;

        SelectedDocsViewHolder(@NonNull View itemView) {
            super(itemView);
            portraitImageView = itemView.findViewById(R.id.rce_portrait);
            checkBox = itemView.findViewById(R.id.rce_checkbox);
            titleTextView = itemView.findViewById(R.id.rce_title);
            detailTextView = itemView.findViewById(R.id.rce_detail);
            departIcon = itemView.findViewById(R.id.my_group_type);
            deleteTextView = itemView.findViewById(R.id.rce_delete);
            deleteTextView.setVisibility(canRemove ? View.VISIBLE : View.GONE);
            deleteTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at click time because earlier removals shift
                            // later rows. It is negative while the row has no adapter position,
                            // for example during its own removal, and such clicks are ignored.
                            int pos = getAdapterPosition();
                            if (pos >= 0 && modelList != null) {
                                CloudDocItemModel model = modelList.get(pos);
                                if (model != null) {
                                    // Order: remove the model, record its id, uncheck it in
                                    // PickManager, then notify the removal at the same index and
                                    // rewrite the count. With 3 rows, deleting position 1 leaves 2
                                    // rows and a title count of 2.
                                    modelList.remove(pos);
                                    removedList.add(model.getId());
                                    PickManager.getInstance().checkStaff(model.getId(), false);
                                    adapter.notifyItemRemoved(pos);
                                    setActionBarTitle(modelList.size());
                                }
                            }
                        }
                    });
        }

        /**
         * Binds the title and icon for one row. The checkbox, department icon and detail are
         * always hidden here, and the delete button follows canRemove.
         */
        void update(int position, List<String> disableIds) {
            if (modelList != null) {
                CloudDocItemModel model = modelList.get(position);
                titleTextView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                departIcon.setVisibility(View.GONE);
                detailTextView.setVisibility(View.GONE);
                deleteTextView.setVisibility(canRemove ? View.VISIBLE : View.GONE);
                portraitImageView.setVisibility(View.VISIBLE);
                if (model != null) {
                    String portrait = model.getDocIcon();
                    // An empty icon clears any earlier Glide request, so a recycled row does not
                    // keep another document's image.
                    if (!TextUtils.isEmpty(portrait)) {
                        GlideKitImageEngine.getInstance()
                                .loadCircleGroupPortraitImage(
                                        portraitImageView.getContext(), portrait, portraitImageView);
                    } else {
                        Glide.with(portraitImageView).clear(portraitImageView);
                    }
                    String title = model.getDocTitle();
                    titleTextView.setText(title);
                }
            }
        }
    }
}

/*
 * Multi-pick contact screen that returns its result to the caller. The static starter packs these
 * values into the Intent: pre-checked and locked staff and group ids, the limit, the self-check
 * flag, a custom over-limit prompt and the source. On confirm it returns the picked staff ids with
 * RESULT_OK and closes. The selected-count label is rewritten from PickManager's checked-staff
 * set, and going over the limit shows the custom prompt when one was given.
 */
package cn.rongcloud.picker.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SimpleContactMultiPickActivity extends ContactMultiPickActivity {

    private String overLimitPrompt;

    /**
     * @param overLimitPrompt 选择超上限提示，为空时使用默认提示。
     */
    public static void startPickForResult(Activity context,
                                          int requestCode,
                                          ArrayList<String> initialCheckedStaffIds,
                                          ArrayList<String> unselectableStaffIds,
                                          ArrayList<String> initialCheckedGroupIds,
                                          ArrayList<String> unselectableGroupIds,
                                          int maxSelectCount,
                                          int selfCheckStatus,
                                          String overLimitPrompt,
                                          int from) {
        Intent intent = new Intent(context, SimpleContactMultiPickActivity.class);
        intent.putExtra("initialCheckedStaffIds", initialCheckedStaffIds);
        // Parameter names differ from the extra keys. The unselectable lists are stored under the
        // "uncheckable..." keys and maxSelectCount under "limit".
        intent.putExtra("uncheckableStaffIds", unselectableStaffIds);
        intent.putExtra("initialCheckedGroupIds", initialCheckedGroupIds);
        intent.putExtra("uncheckableGroupIds", unselectableGroupIds);
        intent.putExtra("limit", maxSelectCount);
        intent.putExtra("selfCheckFlag", selfCheckStatus);
        intent.putExtra("overLimitPrompt", overLimitPrompt);
        intent.putExtra("from", from);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Read after the parent's creation. The prompt is only used later, when the limit is
        // exceeded.
        overLimitPrompt = getIntent().getStringExtra("overLimitPrompt");

    }

    @Override
    protected void onClickConfirmButton(List<String> staffIdList) {
        // 输出结果带回
        Intent intent = new Intent();
        // The cast requires the list passed in to be an ArrayList, otherwise it throws
        // ClassCastException.
        intent.putStringArrayListExtra("pickedIds", (ArrayList<String>)staffIdList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPickStaffOverMaxLimit(int maxSelectCount) {
        // A null or empty prompt falls back to the parent's default over-limit handling.
        if (TextUtils.isEmpty(overLimitPrompt)) {
            super.onPickStaffOverMaxLimit(maxSelectCount);
        } else {
            Toast.makeText(this, overLimitPrompt, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void updateCountView() {
        // The parent updates the view first, then its text is overwritten with only the staff
        // count. For example, three checked staff ids format the string with 3, and checked groups
        // are not counted.
        super.updateCountView();
        Set<String> checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
        TextView countTextView = this.countTextView;
        countTextView.setText(getString(R.string.rce_selected_contacts_count,
                checkedStaffIds.size()));
    }

}

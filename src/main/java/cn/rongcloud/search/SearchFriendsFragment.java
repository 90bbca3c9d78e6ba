/*
 * Runs a single user lookup for typed text and shows the match as a tappable card. doSearch puts a
 * prompt row on screen with the typed text highlighted, and tapping that row starts the lookup.
 * The lookup first queries by mobile number and falls back to the account query when that finds
 * nothing or fails. Either path ends in initData, which shows either the result card or the
 * no-result tip, and then closes the shared loading dialog. searchText and friendInfo are fields
 * shared by these callbacks, so tapping the card opens the detail screen for whatever the last
 * successful lookup stored. onCreateView must run before doSearch or onClearButtonClick, since
 * both use the views it binds.
 */
package cn.rongcloud.search;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.FriendInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

public class SearchFriendsFragment extends Fragment {
    private final static String TAG = "SearchFriendsFragment";

    /**
     * Created on first use and then cleared and refilled on every doSearch call instead of being
     * reallocated.
     */
    SpannableStringBuilder builder;
    private View searchResult;
    private TextView tvName;
    private ImageView imgHeader;
    private FriendInfo friendInfo;
    private LoadingDialog loadingDialog;
    private TextView tvTips;
    private RelativeLayout rlSearch;
    private TextView tvSearch;
    /**
     * The text from the last doSearch call and the query for every lookup; while it is null or
     * empty, tapping the prompt row does nothing.
     */
    private String searchText;
    /**
     * The localized prompt prefix loaded in onCreateView; its length is where the highlight span
     * starts.
     */
    private String search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_search_friends, null);
        searchResult = view.findViewById(R.id.rce_search_result);
        imgHeader = (ImageView) view.findViewById(R.id.rce_search_header);
        tvName = (TextView) view.findViewById(R.id.rce_search_name);
        tvTips = (TextView) view.findViewById(R.id.rce_tip_search_no_result);
        searchResult.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                // If no lookup has succeeded yet, the detail screen receives a null user id.
                String userId = friendInfo == null ? null : friendInfo.getId();
                intent.putExtra(CommonConstant.ContactConst.USER_ID, userId);
                intent.putExtra(CommonConstant.ContactConst.FROM_FRIEND, false);
                intent.putExtra(CommonConstant.ContactConst.HIDE_FULL_NAME, true);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
                startActivity(intent, options.toBundle());
            }
        });
        rlSearch = view.findViewById(R.id.rl_search);
        rlSearch.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                searchFriend();
            }
        });
        tvSearch = view.findViewById(R.id.tv_search);
        search = getString(R.string.rce_tips_search_friend);
        return view;
    }


    /**
     * Shows the prompt row and hides any earlier card or tip, so an old result never stays on
     * screen beside new text. Only the typed part is coloured: with a prefix of length 8 and text
     * "138", the span covers offsets 8 to 11.
     */
    void doSearch(String text){
        searchText = text;
        if (builder == null)builder = new SpannableStringBuilder();
        builder.clear();
        builder.append(search);
        builder.append(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(47, 122, 240));
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the span takes the blue
        // colour and text appended at its end does not.
        builder.setSpan(colorSpan, search.length(),search.length() + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvSearch.setText(builder);
        searchResult.setVisibility(View.GONE);
        tvTips.setVisibility(View.GONE);
        rlSearch.setVisibility(View.VISIBLE);
    }

    private void searchFriend(){
        // Checks for fast repeated taps a second time, in addition to the listener's own filter.
        if(Utils.isFastDoubleClick())
            return;
        if(TextUtils.isEmpty(searchText))
            return;
        Utils.closeKeyBoard(getActivity(),null);
        // Keeps the keyboard hidden while the result is on screen, not just closed once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // When offline, it shows a toast and stops before hiding the prompt row, so the user can
        // tap again.
        if (!Utils.isNetWorkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is created once and reused by later searches; the fallback lookup is what
        // closes it.
        rlSearch.setVisibility(View.GONE);
        if(loadingDialog == null)
            loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.show();
        FriendTask.getInstance().searchFriendsWithMobile(searchText, new SimpleResultCallback<FriendInfo>() {
            @Override
            public void onSuccessOnUiThread(FriendInfo friendTemp) {

                // A successful reply with no user counts as no match by mobile. The dialog stays
                // open here because searchFriendByStaffNo dismisses it.
                if(friendTemp == null){
                    searchFriendByStaffNo();
                }else{
                    friendInfo = friendTemp;
                    initData(friendInfo);
                    // By the time the callback runs, the activity may be gone or finishing, so the
                    // dialog is dismissed only while it is still alive.
                    if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        loadingDialog.dismiss();
                    }
                }

            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                SLog.d("Teams-Log",TAG, "search friend by phone failed " + e);
                searchFriendByStaffNo();
            }
        });
    }

    /**
     * Email query: both success and failure end in initData and dismissing the dialog, the same
     * way as the account lookup.
     */
    private void searchFriendByEmail(){
        FriendTask.getInstance().searchFriendsWithEmailFromServer(searchText, new SimpleResultCallback<FriendInfo>() {
            @Override
            public void onSuccessOnUiThread(FriendInfo friendTemp) {
                friendInfo = friendTemp;
                initData(friendInfo);
                if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                SLog.d("Teams-Log",TAG, "search friend by staffNo failed " + e);
                initData(null);
                if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
    /**
     * Last step of the lookup chain; whatever happens, it shows an outcome. A null user on success
     * leads initData to show the no-result tip.
     */
    private void searchFriendByStaffNo(){
        FriendTask.getInstance().searchFriendsWithAccount(searchText, new SimpleResultCallback<FriendInfo>() {
            @Override
            public void onSuccessOnUiThread(FriendInfo friendTemp) {
                friendInfo = friendTemp;
                initData(friendInfo);
                if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                SLog.d("Teams-Log",TAG, "search friend by staffNo failed " + e);
                // A failure is shown the same way as no match.
                initData(null);
                if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Hides the card, the tip and the prompt row together. searchText is kept, so the next
     * doSearch overwrites it.
     */
    void onClearButtonClick() {
        searchResult.setVisibility(View.GONE);
        tvTips.setVisibility(View.GONE);
        rlSearch.setVisibility(View.GONE);
    }

    /**
     * Exactly one of the card and the no-result tip ends up visible.
     */
    private void initData(FriendInfo friendInfo) {
        if (friendInfo == null) {
            tvTips.setVisibility(View.VISIBLE);
            searchResult.setVisibility(View.GONE);
        } else {
            searchResult.setVisibility(View.VISIBLE);
            tvTips.setVisibility(View.GONE);
            String avatarUrl = friendInfo.getPortraitUrl();
            // When the portrait URL is null or empty, a default avatar is built from the user's
            // name and id.
            if (TextUtils.isEmpty(avatarUrl))
                avatarUrl = DefaultPortraitGenerate.generateDefaultAvatar(friendInfo.getName(), friendInfo.getId(), 0);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imgHeader.getContext(), avatarUrl, imgHeader);
            // The name is set asynchronously, so tvName keeps its previous text until the isFriend
            // reply arrives.
            setName(friendInfo);
        }
    }

    // Visitors see a masked name for staff members they are not friends with
    private void setName(FriendInfo friendInfo){
        FriendTask.getInstance().isFriend(friendInfo.getId(), new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean isFriend) {
                // Reads the current user's own type from the cache to decide whether masking
                // applies.
                UserType myUserType = CacheTask.getInstance().getMyStaffInfo().getUserType();
                String friName = friendInfo.getName();
                // Masks the last character, for example "Alice" becomes "Alic*". An empty name
                // has no last character, so it is kept as it is before the mask is added.
                String substring = TextUtils.isEmpty(friName) ? "" : friName.substring(0, friName.length() - 1);
                String replaceStr = substring + "*";
                // The name is masked only when all three hold: not a friend, the viewer is a
                // VISITOR, and the found user is STAFF. Otherwise the full name is shown.
                if (!isFriend && UserType.VISITOR.equals(myUserType)
                        &&UserType.STAFF.equals(friendInfo.getUserType())){

                    tvName.setText(replaceStr);
                }else {
                    tvName.setText(friendInfo.getName());
                }
            }
        });
    }
}

/*
 * Serves as the share-target screen: ShareListFragment is the content and
 * SearchContactAndGroupFragment the search view, both supplied to BaseSearchableActivity through
 * its resolve hooks. A pick made in search is turned into a conversation type, id and title and
 * passed to the same ShareListFragment.onShareListItemClick that list picks use. Activity results
 * are forwarded to that fragment as well, and createApp runs the login view model and, below
 * Android 11, asks for storage permission.
 */
package cn.rongcloud.rce.kit.share;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchContactAndGroupFragment;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imlib.model.Conversation;

public class SharedToTeamsActivity extends BaseSearchableActivity {
    private ShareListFragment shareListFragment;
    private SearchContactAndGroupFragment searchShareListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status is set before super.onCreate, so it is already normal when the base class's
        // onCreate runs.
        AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_NORMAL);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Built with an AndroidViewModelFactory over the application instance, so LoginViewModel
        // receives the application rather than this activity.
        LoginViewModel loginViewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application)).get(LoginViewModel.class);
        loginViewModel.loginWithCache();
        // Only below Android 11 (API 30) are the legacy storage permissions requested, with
        // request code 1. The tips dialog is shown together with the system prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
                requestPermissions(permissions, 1);
                PermissionDialogUtil.showStorageTips(this);
            }
        }
        // INVISIBLE hides the confirm button but keeps its layout space.
        showOrHideConfirmButton(View.INVISIBLE);
    }


    @Override
    protected Fragment onResolveContentFragment() {
        // Kept in a field so search picks and activity results can be routed to it. It stays null
        // until the base class calls this hook.
        shareListFragment = new ShareListFragment();
        return shareListFragment;
    }

    @Override
    protected @NonNull
    <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        Log.d(TAG,"分享onResolveSearchFragment: ");
        searchShareListFragment = new SearchContactAndGroupFragment();
        searchShareListFragment.setOnSearchResultItemClickListener(new OnSearchResultItemClickListener() {
            @Override
            public void onResultItemClick(Object data) {
                // Search picks are ignored until the content fragment exists. A staff result
                // becomes a PRIVATE conversation with the user id, a group result becomes a GROUP
                // conversation, and any other result type does nothing.
                if (shareListFragment != null) {
                    if (data instanceof SearchStaffInfo) {
                        SearchStaffInfo info = (SearchStaffInfo) data;
                        String userId =info.getId();
                        String title = info.getName();
                        shareListFragment.onShareListItemClick(Conversation.ConversationType.PRIVATE, userId, title);
                    } else if (data instanceof SearchGroupInfo) {
                        SearchGroupInfo info = (SearchGroupInfo) data;
                        String groupId = info.getId();
                        String title = info.getGroupName();
                        shareListFragment.onShareListItemClick(Conversation.ConversationType.GROUP, groupId, title);
                    }
                }
            }
        });
        // Unchecked cast: the hook's bound holds only because SearchContactAndGroupFragment is
        // both a Fragment and a SearchSupportFragment.
        return (T) searchShareListFragment;
    }

    /**
     * 将Activity回调结果转交给分享列表页面处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once the content fragment has been created.
        if (shareListFragment != null) {
            shareListFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }
}

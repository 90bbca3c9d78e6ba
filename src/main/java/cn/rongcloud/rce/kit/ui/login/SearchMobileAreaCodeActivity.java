/*
 * Lets the user pick a mobile area code from a list loaded through LoginViewModel and returns the
 * chosen item to the caller as an activity result. createApp finds the views first. initViewModel
 * then subscribes to the list LiveData and starts the first load. Each state from that LiveData
 * decides which of three areas is visible: the list with its header, an empty view, or an error
 * view whose hint retries the load when tapped.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.bean.AsyncData;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.adapter.MobileAreaCodeAdapter;
import cn.rongcloud.rce.kit.ui.login.model.MobileAreaCodeInfo;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.List;

public class SearchMobileAreaCodeActivity extends BaseNoActionbarActivity {

    private TextView tvCountryArea;
    private ImageView ivBack;
    private RecyclerView areaRecyclerView;
    private LinearLayout emptyContainer;
    private LinearLayout errorContainer;
    private TextView errorNetWorkHint;
    private MobileAreaCodeAdapter mobileAdapter;
    private LoginViewModel loginViewModel;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_search_mobile_area_code);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        initView();
        // Must come after initView, because the observer uses the adapter and containers found
        // there and initViewModel starts the load right away.
        initViewModel();
    }


    private void initView() {
        tvCountryArea = findViewById(R.id.tv_country_area);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyContainer = findViewById(R.id.empty_container);
        errorNetWorkHint = findViewById(R.id.rce_conversation_file_error_tv);
        errorContainer = findViewById(R.id.error_container);
        areaRecyclerView = findViewById(R.id.areaRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        areaRecyclerView.setLayoutManager(layoutManager);
        mobileAdapter = new MobileAreaCodeAdapter();
        areaRecyclerView.setAdapter(mobileAdapter);
        // Returns the tapped item under the areaCodeInfo extra with RESULT_OK and closes. Leaving
        // through ivBack finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        mobileAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                MobileAreaCodeInfo item = (MobileAreaCodeInfo) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("areaCodeInfo", item);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Retry switches straight back to the list view before the reply arrives. The observer
        // then sets the final view once the new state comes in.
        errorNetWorkHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAreaCodeData();
                isShowRecyclerView(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void initViewModel() {
        loginViewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application)).get(LoginViewModel.class);
        loginViewModel.getMobileAreaCodeListLiveData().observe(this, new Observer<AsyncData>() {
            @Override
            public void onChanged(AsyncData asyncData) {
                // state: 1 loading, 3 success, 2 error
                if (asyncData.getState() == 1) {
                    showLoading();
                } else {
                    // Every state other than loading hides the indicator first. Any state other
                    // than 3 or 2 then changes nothing else.
                    cancelLoading();
                    if (asyncData.getState() == 3) {
                        //请求成功
                        List<MobileAreaCodeInfo> data = (List<MobileAreaCodeInfo>) asyncData.getData();
                        // On success the data field carries a List. Both null and an empty list
                        // lead to the empty view.
                        if (data == null || data.isEmpty()) {
                            //区号列表为空的场景
                            isShowRecyclerView(View.GONE);
                            emptyContainer.setVisibility(View.VISIBLE);
                            errorContainer.setVisibility(View.GONE);
                        } else {
                            isShowRecyclerView(View.VISIBLE);
                            emptyContainer.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.GONE);
                            // setNewInstance makes the received list the adapter's data, so a
                            // reload after a retry replaces the rows rather than adding to them.
                            mobileAdapter.setNewInstance(data);
                        }
                    } else if (asyncData.getState() == 2) {
                        //请求失败
                        ErrorCodeResult errorCodeResult = (ErrorCodeResult) asyncData.getData();
                        // On failure the same data field holds an ErrorCodeResult instead. The
                        // error view always shows a fixed text, and the server message is toasted
                        // only when a result is present.
                        isShowRecyclerView(View.GONE);
                        emptyContainer.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                        errorNetWorkHint.setText(R.string.qf_txt_error_network_request);
                        if (errorCodeResult != null) {
                            ToastUtil.showToast(errorCodeResult.errorMsg);
                        }
                    }
                }
            }
        });

        // First load of the list. Later loads come only from tapping the error hint.
        loadAreaCodeData();
    }

    private void loadAreaCodeData() {
        loginViewModel.getMobileAreaCodeList();
    }

    /**
     * Applies the given visibility to the area header and the list together, skipping either view
     * if it was not found.
     */
    private void isShowRecyclerView(int visible) {
        if (tvCountryArea != null) {
            tvCountryArea.setVisibility(visible);
        }
        if (areaRecyclerView != null) {
            areaRecyclerView.setVisibility(visible);
        }
    }

    @Override
    protected boolean shouldRedirectToSplashOnRecover() {
        return false;
    }
}

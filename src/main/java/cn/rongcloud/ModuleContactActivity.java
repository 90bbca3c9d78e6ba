package cn.rongcloud;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.portal.ContactFragment;

import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

/**
 * 通讯录模块的容器 Activity。
 *
 * <p>只负责承载 {@link ContactFragment}。
 */
public class ModuleContactActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_contact);
        registerSlideBack();

        // 将 ContactFragment 放入容器。
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so on recreation the restored fragment is swapped out instead
        // of stacked.
        transaction.replace(R.id.module_contact_container, ContactFragment.newInstance(true));
        transaction.commit();
    }

    /** 注册左滑返回 */
    private void registerSlideBack() {
        // 0：左侧边缘；RTL 布局时为 1：右侧边缘
        int edgeMode = 0;
        if (ResUtils.isRtl()) {
            edgeMode = 1;
        }
        SlideBack.with(this)
                .haveScroll(true)
                .edgeMode(edgeMode)
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        if (ModuleContactActivity.this.isFinishing()) {
                            return;
                        }
                        finish();
                    }
                })
                .register();
    }

    protected void unregisterSlideBack() {
        SlideBack.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps slide back while the activity is only in the background. It is unregistered when
        // the activity is finishing, and in any case when the activity is destroyed.
        if (isFinishing()) {
            unregisterSlideBack();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSlideBack();
        super.onDestroy();
    }
}

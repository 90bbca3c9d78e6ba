package cn.rongcloud;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.common.R;

import com.gyf.immersionbar.ImmersionBar;

/**
 * 带应用标题栏的页面基类：在 {@link BaseNoActionbarActivity} 的进程状态处理与 createApp / resumeApp
 * 等钩子之上，加入公共标题栏（rce_activity_comm_base 布局）。子类的 setContentView 放入标题栏下方的
 * 内容区；在 {@link #onCreateActionBar(ActionBar)} 中通过 {@link ActionBar} 设置标题与按钮。
 */
public class BaseActivity extends BaseNoActionbarActivity {

    /**
     * 标题栏，onCreateActionBar 之后可用。
     */
    public ActionBar actionBar;

    private ViewGroup actionBarLayout;
    private ViewGroup actionBarContainer;
    private ImageButton backImgBtn;
    private ImageButton optionImgBtn;
    /**
     * 默认标题；使用自定义标题栏的子类可以把它换成自己布局中的标题。
     */
    protected TextView titleTextView;
    private ViewGroup titleLinearLayout;
    private ViewGroup contentLinearLayout;
    private TextView tvMidTitle;

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        ensureActionBarLayout();
    }

    /**
     * 第一次需要时装入公共布局并创建标题栏：子类在 createApp 中先调用 super.createApp，或者直接
     * setContentView，都会先得到标题栏。
     */
    private void ensureActionBarLayout() {
        if (contentLinearLayout != null) {
            return;
        }
        boolean hasAppBarLayout = hasAppBarLayout();
        super.setContentView(R.layout.rce_activity_comm_base);
        actionBarLayout = findViewById(R.id.lly_actionbar);
        actionBarContainer = findViewById(R.id.rl_actionbar);
        backImgBtn = findViewById(R.id.imgbtn_nav_back);
        optionImgBtn = findViewById(R.id.imgbtn_nav_option);
        titleTextView = findViewById(R.id.tv_nav_title);
        titleLinearLayout = findViewById(R.id.ll_nav_title);
        contentLinearLayout = findViewById(R.id.ll_content);
        tvMidTitle = findViewById(R.id.tv_nav_mid_title);
        if (!hasAppBarLayout) {
            actionBarLayout.setElevation(0);
        }

        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        optionImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionClick();
            }
        });

        initStatusBarStyle();
        onCreateActionBar(new ActionBar());
    }

    /**
     * 是否使用默认的 AppBarLayout 样式（带阴影的标题栏）。子类可在这里先读取启动参数，
     * 它在 initStatusBarStyle 与 onCreateActionBar 之前调用。
     */
    protected boolean hasAppBarLayout() {
        return true;
    }

    @Override
    protected void initStatusBarStyle() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_actionbar_bg)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(actionBarLayout)
                .init();
    }

    /**
     * 子类布局放入标题栏下方的内容区。
     */
    @Override
    public void setContentView(int layoutResID) {
        ensureActionBarLayout();
        LayoutInflater.from(this).inflate(layoutResID, contentLinearLayout);
    }

    @Override
    public void setContentView(View view) {
        ensureActionBarLayout();
        contentLinearLayout.addView(view);
    }

    /**
     * 标题栏下方内容区的背景色（颜色资源）。
     */
    public void setBackgroundColor(int colorRes) {
        ensureActionBarLayout();
        contentLinearLayout.setBackgroundColor(getResources().getColor(colorRes, getTheme()));
    }

    /**
     * 子类在这里设置标题栏，需调用 super 以保存 actionBar。
     */
    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * 标题栏左侧返回按钮，默认关闭页面。
     */
    public void onBackClick() {
        finish();
    }

    /**
     * 标题栏右侧按钮。
     */
    public void onOptionClick() {
    }

    /**
     * 公共标题栏的操作。
     */
    public class ActionBar {

        public void setBackDrawable(Drawable drawable) {
            backImgBtn.setVisibility(View.VISIBLE);
            backImgBtn.setImageDrawable(drawable);
        }

        public void setOptionDrawable(Drawable drawable) {
            optionImgBtn.setVisibility(View.VISIBLE);
            optionImgBtn.setImageDrawable(drawable);
        }

        public void setOptionVisible(int visibility) {
            optionImgBtn.setVisibility(visibility);
        }

        public void setTitle(String title) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        public void setTitle(int resId) {
            setTitle(getString(resId));
        }

        /**
         * 居中标题，空时隐藏。
         */
        public void setMiddleTitle(String middleTitle) {
            if (!TextUtils.isEmpty(middleTitle)) {
                tvMidTitle.setVisibility(View.VISIBLE);
                tvMidTitle.setText(middleTitle);
            } else {
                tvMidTitle.setVisibility(View.GONE);
            }
        }

        /**
         * 用自定义布局替换默认的返回、标题与右侧按钮；返回值为标题栏容器（布局已加入其中）。
         */
        public View setActionBar(int layoutResId) {
            backImgBtn.setVisibility(View.GONE);
            optionImgBtn.setVisibility(View.GONE);
            titleLinearLayout.setVisibility(View.GONE);
            return LayoutInflater.from(BaseActivity.this).inflate(layoutResId, actionBarContainer);
        }
    }
}

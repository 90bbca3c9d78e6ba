/*
 * Draws a translucent dark panel with an image above an optional message, and switches what it
 * shows by the integer passed to setStatus. The retry task is fixed at construction and runs from
 * onClick. setStatus attaches this view as its own click listener only in the retry status, so
 * taps in the other statuses do nothing.
 */
package cn.rongcloud.widget.dialog.gloading.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.R;

/**
 * 加载状态view,可添加点击重试切换功能
 */
public class GlobalLoadingStatusBtnView extends LinearLayout implements View.OnClickListener {
    private final ImageView mImageView;
    private final TextView mTextView;
    /**
     * May be null, and onClick then ignores the tap.
     */
    private final Runnable mRetryTask;

    public GlobalLoadingStatusBtnView(Context context, Runnable retryTask) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Inflating with attachToRoot true adds the layout's children to this LinearLayout, so the
        // two lookups below search this view's own tree.
        LayoutInflater.from(context).inflate(R.layout.view_global_loading_status, this, true);
        mImageView = findViewById(R.id.image);
        mTextView = findViewById(R.id.text);
        mRetryTask = retryTask;
        // Alpha 0xbb over black gives the semi-transparent dark backdrop.
        setBackgroundColor(0xbb000000);
    }

    /**
     * Only toggles the message, and the next setStatus call sets it again from whether that status
     * has text.
     */
    public void setMsgViewVisibility(boolean isVisibility){
        mTextView.setVisibility(isVisibility ? VISIBLE : GONE);
    }
    /**
     * Status 1 shows a looping animation. Statuses 2 and 4 hide the whole view, 3 keeps it visible and
     * turns on retry-on-click, and 4 sets the empty-data image and text. Any other value leaves the view
     * visible with the default image and no text.
     */
    public void setStatus(int status) {
        int image = R.drawable.qf_ic_anim_progress;
        int text = 0;
        boolean viewVisible = true;
        GlobalLoadingStatusBtnView clickListener = null;
        switch (status) {
            case 1:
                // 加载中,显示动画
                viewVisible = true;
                image = R.drawable.loading_anim;
                break;
            case 2:
                viewVisible = false;
                break;
            case 3:
                // 点击重试
                viewVisible = true;
                clickListener = this;
                break;
            case 4:
                // 空数据
                viewVisible = false;
                text = R.string.qf_txt_empty_data;
                image = R.drawable.qf_ic_empty_no_data;
                break;
        }
        mImageView.setImageResource(image);
        // The cast assumes the loading_anim drawable is an AnimationDrawable, and
        // setOneShot(false) keeps it looping until another image replaces it.
        if (status == 1) {
            ((AnimationDrawable) mImageView.getDrawable()).setOneShot(false);
            ((AnimationDrawable) mImageView.getDrawable()).start();
        }
        // Passing null in every status except 3 removes a retry listener left by an earlier call.
        setOnClickListener(clickListener);
        // A text resource of 0 means no message, so the old text is cleared and the message view
        // is hidden below.
        if (text != 0) {
            mTextView.setText(text);
        } else {
            mTextView.setText(null);
        }
        mTextView.setVisibility(text != 0 ? VISIBLE : GONE);
        setVisibility(viewVisible ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (mRetryTask != null) {
            mRetryTask.run();
        }
    }
}

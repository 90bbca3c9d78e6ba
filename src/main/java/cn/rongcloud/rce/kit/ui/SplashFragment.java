/*
 * Shows a loading spinner while the host activity syncs, and a retry button once the host reports
 * failure. The host must implement OnFragmentInteractionListener, which is checked at attach time.
 * onSyncFailed switches to the retry view, and a retry tap switches back to the spinner and asks
 * the host to sync again through onReSyncAct. Both views are looked up in onViewCreated, so the
 * state methods must not run before that.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * 启动页面
 */
public class SplashFragment extends Fragment {

    /**
     * Holds the host activity, set in onAttach and cleared in onDetach, so no reference outlives
     * attachment.
     */
    private OnFragmentInteractionListener mListener;

    private ProgressBar progressBar;
    private View refreshActLayout;

    public SplashFragment() {
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);
        refreshActLayout = view.findViewById(R.id.refreshActLayout);

        Button button = view.findViewById(R.id.refreshBtn);
        button.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRefreshClick();
            }
        });
        // 设置progressBar 颜色
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.rce_splash_loading), PorterDuff.Mode.SRC_IN);
        // Starts in the loading state; the retry view appears only after onSyncFailed.
        onlyShowProgressBar();
    }

    /**
     * 隐藏重试按钮，展示进度条
     */
    private void onlyShowProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the layout space reserved, so the screen does not shift
        // when the two states swap.
        refreshActLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏进度条，展示重试按钮
     */
    private void onlyShowRefreshBtn(){
        progressBar.setVisibility(View.INVISIBLE);
        refreshActLayout.setVisibility(View.VISIBLE);
    }


    /**
     * 重试
     */
    private void onRefreshClick() {
        onlyShowProgressBar();
        // This is null once the fragment is detached, so a tap after onDetach only changes the
        // views.
        if (mListener != null) {
            mListener.onReSyncAct();
        }

    }

    /**
     * 同步失败
     */
    public void onSyncFailed() {
        onlyShowRefreshBtn();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener fails at attach time rather than silently dropping retry
            // taps.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onReSyncAct();
    }
}

/*
 * Bottom sheet that wraps an OAFragment loading a given URL and title. newInstance stores both in
 * the arguments, onCreateView inflates the layout once and sets a 50dp top offset, and
 * onViewCreated adds the OAFragment into the container.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Const;
import cn.rongcloud.widget.BaseFullBottomSheetFragment;

import com.xuexiang.xui.utils.DensityUtils;

/**
 * 工作台考勤日历网页底部弹窗
 */
public class WorkAttendanceCalendarWebFragment extends BaseFullBottomSheetFragment {
    private View view;

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; data travels
     * only through the arguments.
     */
    public WorkAttendanceCalendarWebFragment() {
    }

    public static WorkAttendanceCalendarWebFragment newInstance(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(Const.URL, url);
        bundle.putString(Const.TITLE, title);
        WorkAttendanceCalendarWebFragment fragment = new WorkAttendanceCalendarWebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.rce_fragment_oa_web_calendar, container, false);
        }
        // Runs on every onCreateView, even when the cached view is reused.
        setTopOffset(DensityUtils.dp2px(50));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the child fragment manager already has a fragment in the container, for example one
        // restored after recreation, it is reused rather than added twice.
        if (getChildFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        OAFragment oaFragment = OAFragment.newInstance(getArguments().getString(Const.URL), getArguments().getString(Const.TITLE));
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.container, oaFragment);
        // commitAllowingStateLoss commits even after state has been saved, at the cost that such a
        // commit may not survive a restore.
        transaction.commitAllowingStateLoss();
    }


}

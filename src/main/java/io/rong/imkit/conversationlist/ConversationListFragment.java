/*
 * Hosts the conversation list: a RecyclerView with a ConversationListAdapter, fed by the LiveData
 * of ConversationListViewModel and reloaded on each resume. The fragment is the adapter's
 * listener, so taps and long presses on rows and portraits come back to it. Each one is first
 * offered to the ConversationListBehaviorListener from RongConfigCenter. A tap the listener does
 * not take opens the conversation, unless the listener already routed somewhere, which is detected
 * by comparing RouteUtils.routedCount before and after the call. The view model exists only from
 * onViewCreated on.
 */
package io.rong.imkit.conversationlist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.R;
import io.rong.imkit.config.ConversationListBehaviorListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GatheredConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;

import org.json.JSONObject;

/**
 * The conversation list of the main screen. Taps and long presses go to the app's
 * ConversationListBehaviorListener first; when it neither takes a tap nor routes it itself, the
 * conversation opens (a gathered row opens the list of its accounts). The list is loaded again each time it shows.
 */
public class ConversationListFragment extends Fragment implements IViewProviderListener<BaseUiConversation> {

    protected RecyclerView mList;
    protected ConversationListAdapter mAdapter;
    protected ConversationListViewModel mConversationListViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rc_conversationlist_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.rc_conversation_list);
        mList.setLayoutManager(new LinearLayoutManager(requireContext()));
        mAdapter = new ConversationListAdapter(this);
        mAdapter.setEmptyView(R.layout.rc_conversationlist_empty_view);
        mList.setAdapter(mAdapter);
        mConversationListViewModel = new ViewModelProvider(this).get(ConversationListViewModel.class);
        // Observed with the view's lifecycle owner, so updates stop when the view is destroyed
        // even while the fragment lives on.
        mConversationListViewModel.getConversationListLiveData().observe(getViewLifecycleOwner(),
                conversations -> mAdapter.setDataCollection(conversations));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here also picks up changes made while another screen was in front; the result
        // arrives through the observer above.
        mConversationListViewModel.getConversationList();
    }

    /** Loads the list again, e.g. after the host changed the list's data processor (its filter). */
    public void refresh() {
        // Null before onViewCreated; a call at that point does nothing.
        if (mConversationListViewModel != null) {
            mConversationListViewModel.getConversationList();
        }
    }

    private ConversationListBehaviorListener behaviorListener() {
        return RongConfigCenter.conversationListConfig().getListener();
    }

    @Override
    public void onViewClick(int clickType, View v, BaseUiConversation data, JSONObject extra) {
        Context context = v.getContext();
        Conversation core = data.mCore;
        ConversationListBehaviorListener listener = behaviorListener();
        // Takes the route counter before the listener runs; if the listener opens a screen through
        // RouteUtils, the count rises.
        int routed = RouteUtils.routedCount();
        if (clickType == ConversationListAdapter.CLICK_PORTRAIT) {
            // A portrait tap goes to onConversationPortraitClick with the conversation type and
            // target id; a true return ends the handling.
            if (listener != null && listener.onConversationPortraitClick(context, core.getConversationType(),
                    core.getTargetId())) {
                return;
            }
        } else if (listener != null && listener.onConversationClick(context, v, data)) {
            return;
        }
        // For example, the counter reads 5 before; the listener returns false but routes a screen,
        // so it reads 6 after, and no second screen opens.
        if (RouteUtils.routedCount() == routed) { // not routed by the listener already
            openConversation(context, data);
        }
    }

    @Override
    public boolean onViewLongClick(int clickType, View v, BaseUiConversation data) {
        ConversationListBehaviorListener listener = behaviorListener();
        if (listener == null) {
            // With no listener, long presses are not consumed.
            return false;
        }
        if (clickType == ConversationListAdapter.CLICK_PORTRAIT) {
            return listener.onConversationPortraitLongClick(v.getContext(), data.mCore.getConversationType(),
                    data.mCore.getTargetId());
        }
        return listener.onConversationLongClick(v.getContext(), v, data);
    }

    private void openConversation(Context context, BaseUiConversation data) {
        Conversation core = data.mCore;
        // A gathered row has no single target, so it routes by mGatheredType with the row's title.
        if (data instanceof GatheredConversation) {
            RouteUtils.routeToPSConversationActivity(context, ((GatheredConversation) data).mGatheredType,
                    core.getConversationTitle());
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(CommonConstant.ConversationConst.TITLE, core.getConversationTitle());
        // The bundle gets a DRAFT key only when there is draft text.
        if (!TextUtils.isEmpty(core.getDraft())) {
            bundle.putString(CommonConstant.ConversationConst.DRAFT, core.getDraft());
        }
        RouteUtils.routeToConversationActivity(context, core.getConversationType(), core.getTargetId(), bundle);
    }
}

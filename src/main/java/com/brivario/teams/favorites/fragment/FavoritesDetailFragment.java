/*
 * Shows the detail of one favorite item passed in through the arguments bundle. onCreateView picks
 * a SimpleFavoritesDetailProvider subclass by the item's message type; the provider creates and
 * binds the content view, while the fragment fills the header with the source name and formatted
 * update time. Clicks, long presses, delete and forward are forwarded to the same provider, except
 * that forwarding voice items only shows a prompt. Voice playback is stopped through the provider
 * in onStop.
 */
package com.brivario.teams.favorites.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.provider.DeltaMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.GIFMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.ImageMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.OgUrlMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.QWorkMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.ReferenceMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.SightMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.SimpleFavoritesDetailProvider;
import com.brivario.teams.favorites.provider.TextMessageFavoritesProvider;
import com.brivario.teams.favorites.provider.VoiceMessageFavoritesProvider;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.MessageContent;

public class FavoritesDetailFragment extends Fragment implements NoDoubleClickListener, View.OnLongClickListener {
    private View rootView;
    private TextView favoritesName;
    private TextView favoritesTime;
    private SimpleFavoritesDetailProvider provider;
    private FavoritesTask.FavoritesMessageType messageType;
    private UIFavoritesInfo uiFavoritesInfo;
    private FrameLayout contentViewContainer;
    private View contentView;
    private MessageContent messageContent;

    /**
     * Stores the item under "item_data"; onCreateView reads it back with that same key, so the two
     * must match.
     */
    public static FavoritesDetailFragment newInstance(UIFavoritesInfo uiFavoritesInfo) {

        Bundle args = new Bundle();
        args.putParcelable("item_data", uiFavoritesInfo);
        FavoritesDetailFragment fragment = new FavoritesDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rce_favorites_detail_fragment, container, false);
        uiFavoritesInfo = getArguments().getParcelable("item_data");
        messageContent = uiFavoritesInfo.getMessage().getContent();
        favoritesName = rootView.findViewById(R.id.favorites_detail_name);
        favoritesTime = rootView.findViewById(R.id.favorites_detail_time);
        contentViewContainer = rootView.findViewById(R.id.favorites_detail_content);
        messageType = FavoritesTask.FavoritesMessageType.setValue(uiFavoritesInfo.getFavoritesInfo().getType());
        // Every later provider call assumes one of these nine branches matched the item's type.
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_TEXT.equals(messageType)) {
            provider = new TextMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            provider = new VoiceMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
            provider = new SightMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
            provider = new ImageMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_GIF.equals(messageType)) {
            provider = new GIFMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_OG_URL.equals(messageType)) {
            provider = new OgUrlMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_REFERENCE.equals(messageType)) {
            provider = new ReferenceMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_DELTA.equals(messageType)) {
            provider = new DeltaMessageFavoritesProvider(getActivity());
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_QWORK.equals(messageType)) {
            provider = new QWorkMessageFavoritesProvider(getActivity());
        }
        favoritesName.setText(getName(uiFavoritesInfo));
        // Shows the update date, not the creation date, inserted into the favorites_time format
        // string.
        favoritesTime.setText(String.format(getResources().getString(R.string.favorites_time), getTime(uiFavoritesInfo.getFavoritesInfo().getUpdateDate())));
        contentView = provider.newView(getActivity(), contentViewContainer);
        // The view is added to the container before binding, and click listeners are attached only
        // after the provider has bound it.
        contentViewContainer.addView(contentView);
        provider.bindView(contentView, uiFavoritesInfo);
        contentView.setOnClickListener(this);
        // Long presses are attached to the content view of this fragment.
        // Returning false from onLongClick leaves the event unconsumed.
        contentView.setOnLongClickListener(this);
        return rootView;
    }

    private String getTime(long updateDate) {
        return FavoritesUtils.getFormattingDate(updateDate, getContext());
    }

    private String getName(UIFavoritesInfo uiFavoritesInfo) {
        // Picks the header name by where the favorite came from; a failed lookup or unlisted
        // source type falls through to an empty string.
        FavoritesTask.FavoritesSourceType sourceType = FavoritesTask.FavoritesSourceType.setValue(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSourceType());
        switch (sourceType) {

            case SOURCE_TYPE_PRIVATE:
            case SOURCE_TYPE_MOMENT:
                // Private chats and moments are both named after the sender from the local user
                // cache.
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSenderId());
                if (staffInfo != null) {
                    return staffInfo.getName();
                }
                break;
            case SOURCE_TYPE_GROUP:
                GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId(), false);
                if (groupInfo != null) {
                    // Group items read "sender display name—group name", taking the member's
                    // display name in that group with "" as the default.
                    return GroupTask.getInstance().getDisplayName(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId(), uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSenderId(), "") + "—" + groupInfo.getName();
                }
                break;
            case SOURCE_TYPE_PUBLIC_SERVICE:
                PublicServiceAppInfo publicServiceAppInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSenderId());
                if (publicServiceAppInfo != null) {
                    return publicServiceAppInfo.getName();
                }
                break;
            default:
                break;
        }


        return "";
    }

    public void onFavoritesDelete() {
        // Deletion is left entirely to the provider, which receives the container view and the
        // item.
        provider.onItemDeleteClick(contentViewContainer, uiFavoritesInfo);
    }

    public void onFavoritesForward() {
        // Voice items cannot be forwarded; a prompt with its cancel option disabled explains why.
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            PromptDialog promptDialog = PromptDialog.newInstance(getActivity(), getString(R.string.favorites_voice_forbid_hint));
            promptDialog.disableCancel();
            promptDialog.show();
        } else {
            provider.onItemForwardClick(contentViewContainer, uiFavoritesInfo);
        }

    }

    @Override
    public void onNoDoubleClick(View v) {
        provider.onItemClick(v, uiFavoritesInfo);
    }

    @Override
    public boolean onLongClick(View v) {
        provider.onItemLongClick(v, uiFavoritesInfo);
        // Because the long press stays unconsumed, Android also delivers the click when the finger
        // lifts, so onNoDoubleClick runs after a long press as well.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only voice items play audio, so playback is stopped when the fragment stops being
        // visible.
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            provider.stopAudioPlay(uiFavoritesInfo);
        }
    }
}

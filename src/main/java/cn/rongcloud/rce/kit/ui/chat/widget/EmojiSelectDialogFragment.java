/*
 * Shows emoji in a bottom sheet as an eight-column grid and reports the tapped emoji as a string.
 * onCreateView calls initData, which fills the static list from three resource arrays looked up by
 * name. onViewCreated then runs initView, which binds that list to an EmojisAdapter. That order
 * matters: initView reads mContext, which initData sets, and needs the list already filled. A tap
 * turns the stored code point into a string and passes it to the listener supplied at creation.
 */
package cn.rongcloud.rce.kit.ui.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.widget.SimpleDividerItemDecoration;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.BaseFullBottomSheetFragment;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class EmojiSelectDialogFragment extends BaseFullBottomSheetFragment {

    private View view;
    /**
     * Passed to GridLayoutManager as the span count, so each row holds eight emoji.
     */
    private final int COUNT_PER_ROW = 8;
    private Context mContext;
    /**
     * Static, so one list is shared by every instance. initData clears and refills it each time a
     * view is created.
     */
    private static List<EmojisInfo> sEmojiList = new ArrayList<>();
    private OnEmojiItemClickListener onEmojiItemClickListener;

    /**
     * Attaches the listener directly rather than through arguments, so it is lost if the fragment
     * is recreated by the system.
     */
    public static EmojiSelectDialogFragment newInstance(OnEmojiItemClickListener onEmojiItemClickListener) {
        EmojiSelectDialogFragment emojiSelectDialogFragment = new EmojiSelectDialogFragment();
        emojiSelectDialogFragment.setOnEmojiItemClickListener(onEmojiItemClickListener);
        return emojiSelectDialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused if the same instance creates its view again.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_dialog_emoji_select, container, false);
        }
        setTopOffset(DensityUtils.dp2px(400));
        initData();
        return view;
    }

    private void initData() {
        mContext = getContext();
        // Clearing before the refill keeps emoji from appearing twice when the sheet is opened
        // again.
        sEmojiList.clear();
        int[] codes = mContext.getResources().getIntArray(mContext.getResources().getIdentifier("rc_emoji_code", "array", mContext.getPackageName()));
        TypedArray emoji_res = mContext.getResources().obtainTypedArray(mContext.getResources().getIdentifier("rc_emoji_res", "array", mContext.getPackageName()));
        TypedArray emoji_description = mContext.getResources().obtainTypedArray(mContext.getResources().getIdentifier("rc_emoji_description", "array", mContext.getPackageName()));
        // Only the codes and drawables arrays must have equal lengths; a mismatch throws and stops
        // the sheet from opening.
        if (codes.length != emoji_res.length()) {
            throw new RuntimeException("Emoji resource init fail.");
        }
        // The pre-increment form visits indexes 0 to length-1. A missing resource id comes back as
        // -1.
        for (int i = -1; ++i < codes.length; ) {
            EmojisInfo emojisInfo = new EmojisInfo(codes[i], emoji_res.getResourceId(i, -1), emoji_description.getResourceId(i, -1));
            sEmojiList.add(emojisInfo);
        }
        // Both TypedArrays are recycled once the ids are copied into the list entries.
        emoji_res.recycle();
        emoji_description.recycle();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(@NonNull View view) {
        ImageButton imgbtnCustomNavClose = view.findViewById(R.id.imgbtn_custom_nav_close);
        imgbtnCustomNavClose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                dismiss();
            }
        });

        RecyclerView rv_emotion_all = view.findViewById(R.id.rv_emotion_all);
        SimpleDividerItemDecoration itemDecoration = new SimpleDividerItemDecoration
                (view.getContext(), 0,
                        DensityUtils.dp2px(10),
                        mContext.getResources().getDrawable(io.rong.imkit.R.drawable.comm_transpart_divider));
        rv_emotion_all.addItemDecoration(itemDecoration);

        // 网格布局
        rv_emotion_all.setLayoutManager(new GridLayoutManager(view.getContext(), COUNT_PER_ROW, RecyclerView.VERTICAL, false));
        // 自定义适配器
        EmojisAdapter adapter = new EmojisAdapter(mContext, sEmojiList);
        rv_emotion_all.setAdapter(adapter);
        adapter.setOnItemClickListener(new EmojisAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against a position past the end of the shared list, which may have been
                // refilled since binding.
                if (sEmojiList == null || sEmojiList.isEmpty() || position >= sEmojiList.size()) {
                    return;
                }
                // Character.toChars gives one char for a code point in the Basic Multilingual
                // Plane and a surrogate pair above it. For example, 0x1F600 yields two chars, and
                // the loop joins them into one string.
                char[] chars = Character.toChars(sEmojiList.get(position).code);
                StringBuilder sb =  new StringBuilder(Character.toString(chars[0]));
                for(int i = 1; i < chars.length; i++) {
                    sb.append(chars[i]);
                }
                if (onEmojiItemClickListener != null) {
                    onEmojiItemClickListener.onTextEmotionClick(sb.toString());
                }
            }
        });
    }

    public void setOnEmojiItemClickListener(OnEmojiItemClickListener onEmojiItemClickListener) {
        this.onEmojiItemClickListener = onEmojiItemClickListener;
    }

    public interface OnEmojiItemClickListener {

        void onTextEmotionClick(String text);
    }
}

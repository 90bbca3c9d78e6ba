/*
 * Bottom-anchored dialog showing the emoji list from AndroidTextEmotionController in an
 * eight-column grid. Window size, dim and position are set in the constructor, while the grid is
 * built in onCreate when the dialog is first created. Tapping an emoji passes it to the registered
 * OnSelectListener and leaves the dialog open; only the close button dismisses it here.
 */
package cn.rongcloud.rce.kit.ui.me.status;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.R;
import cn.rongcloud.rce.kit.ui.me.status.adapter.PersonalStatusEmotionSelectAdapter;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.picture.tools.ScreenUtils;

import java.util.List;

public class PersonalStatusEmotionSelectDialog extends Dialog {

    private PersonalStatusEmotionSelectAdapter statusEmotionAdapter;
    private RecyclerView recyclerView;
    private OnSelectListener listener;

    public PersonalStatusEmotionSelectDialog(Context context) {
        super(context, R.style.rce_translucent_window);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.flags = 0x2;
        attributes.dimAmount = 0.5f;
        attributes.gravity = Gravity.BOTTOM;
        // Takes two thirds of the screen height, e.g. a 1920 px screen gives 1280 px.
        attributes.height = ScreenUtils.getScreenHeight(context) * 2 / 3;
        window.setAttributes(attributes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(cn.rongcloud.rce.kit.R.layout.rce_dialog_status_emotion);
        initView();
    }

    private void initView() {
        findViewById(cn.rongcloud.rce.kit.R.id.tv_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });
        recyclerView = findViewById(cn.rongcloud.rce.kit.R.id.recyclerView);
        List<AndroidTextEmotionController.EmojiInfo> emojiList = AndroidTextEmotionController.getEmojiList();
        statusEmotionAdapter = new PersonalStatusEmotionSelectAdapter(getContext(), emojiList);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 8);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(statusEmotionAdapter);
        statusEmotionAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<AndroidTextEmotionController.EmojiInfo>() {
            @Override
            public void onItemClick(View itemView, AndroidTextEmotionController.EmojiInfo item, int position) {
                // The listener is read at tap time, so setListener works before or after the
                // dialog is shown; with none set, taps are ignored.
                if(listener != null){
                    listener.onSelect(item);
                }
            }
        });
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onSelect(AndroidTextEmotionController.EmojiInfo statusEmoji);
    }
}

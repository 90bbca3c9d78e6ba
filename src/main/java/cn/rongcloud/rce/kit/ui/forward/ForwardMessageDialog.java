/*
 * Shows a confirmation dialog before a message is forwarded, but only fills it when a layout
 * resource has been set. Callers configure it through setters before it is shown, because onCreate
 * reads those fields once to build the inflated view. A non-empty selected-contact list switches
 * the view to a horizontal strip of round portraits; otherwise the single-target area with title,
 * name, portrait and optional department badge is used. The cancel and send buttons notify the
 * optional listener and then dismiss the dialog.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.R;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发消息对话框
 * Dialog is for fielding whether send message
 */
public class ForwardMessageDialog extends AlertDialog {

    /**
     * Stays 0 unless setLayoutRes is called, and with 0 onCreate inflates nothing and sets no
     * content view.
     */
    private int layoutRes;
    /**
     * String resource id for the department badge; only values above zero make the badge visible.
     */
    private int departStringRes = 0;
    /**
     * Kept because inflation and system-service lookups happen later in onCreate, not in the
     * constructor.
     */
    private Context context;
    private String title, name, portraitUri;
    private OnPromptButtonClickedListener buttonClickedListener;
    private Bitmap bitmap;
    protected TextView departIcon;
    private ImageView asyncImageView;
    /**
     * Contacts chosen for merged forwarding; an empty list means the single-target layout is shown
     * instead of the portrait strip.
     */
    private List<SelectedContactInfo> selectedContactInfoList;
    /**
     * Drawable id handed to the image engine together with the single portrait URI; 0 when never
     * set.
     */
    private int defaultPortraitIcon;

    /**
     * Every constructor starts an empty contact list so onCreate can check its size without a null
     * test; this one also applies the kit's alert dialog window style.
     */
    public ForwardMessageDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    public ForwardMessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    public ForwardMessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // All view setup depends on a layout having been supplied first.
        if (getLayoutRes() != 0) {
            // Inflated without a parent because the view becomes the dialog's content view further
            // down.
            View view = mInflater.inflate(layoutRes, null);
            TextView tvTitle = view.findViewById(cn.rongcloud.rce.kit.R.id.tv_title);
            TextView tvName = view.findViewById(cn.rongcloud.rce.kit.R.id.tv_selected_name);
            asyncImageView = view.findViewById(cn.rongcloud.rce.kit.R.id.aiv_portrait);

            TextView cancelBtn = view.findViewById(cn.rongcloud.rce.kit.R.id.tv_cancel);
            TextView sureBtn = view.findViewById(cn.rongcloud.rce.kit.R.id.tv_send);
            departIcon = view.findViewById(cn.rongcloud.rce.kit.R.id.rce_depart_icon);

            RelativeLayout forwardMessageContainerLayout = (RelativeLayout) view.findViewById(cn.rongcloud.rce.kit.R.id.rl_selected_forward_contact_container);
            HorizontalScrollView contactsContainerScrollView = (HorizontalScrollView) view.findViewById(cn.rongcloud.rce.kit.R.id.hsv_container);
            contactsContainerScrollView.setHorizontalScrollBarEnabled(false);
            LinearLayout contactsContainerLayout = (LinearLayout) view.findViewById(cn.rongcloud.rce.kit.R.id.ll_selected_forward_contact_container);
            if (selectedContactInfoList.size() > 0) {
                //多个合并转发的联系人头像显示。
                contactsContainerScrollView.setVisibility(View.VISIBLE);
                forwardMessageContainerLayout.setVisibility(View.GONE);
                for (SelectedContactInfo info : selectedContactInfoList) {
                    // Inflated with attachToRoot false so the image can be filled first and then
                    // added explicitly to the strip at the end of the loop.
                    final ImageView portraitImageView = (ImageView) (LayoutInflater.from(context).inflate(cn.rongcloud.rce.kit.R.layout.rce_dialog_forward_selected_contact_portrait, contactsContainerLayout, false));
                    contactsContainerScrollView.setVisibility(View.VISIBLE);
                    // Without a stored URL the portrait is derived from the conversation type;
                    // other types load no image, yet the empty view is still added.
                    if (TextUtils.isEmpty(info.getPortraitUrl())) {
                        if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                            String portraitUrl;
                            // The file-transfer robot gets a bundled drawable turned into a URI
                            // string, while other private contacts get an avatar generated from
                            // their id and name.
                            if (TextUtils.equals(info.getId(),
                                    FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                                portraitUrl = RongUtils.getUriFromDrawableRes(context, cn.rongcloud.contact.R.drawable.qf_ic_file_transfer).toString();
                                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView);
                            } else {
                                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(info.getId(), info.getName(), 0);
                                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView);
                            }

                        } else if (info.getConversationType() == Conversation.ConversationType.GROUP) {
                            // Group portraits are generated asynchronously, so the image is loaded
                            // on the UI thread only when the callback succeeds, after the view is
                            // already in the strip.
                            GroupTask.getInstance().generateAndRefreshGroupPortrait(info.getId(), new SimpleResultCallback<Uri>() {
                                @Override
                                public void onSuccessOnUiThread(Uri uri) {
                                    RongConfigCenter.featureConfig().getKitImageEngine().loadCircleGroupPortraitImage(portraitImageView.getContext(), uri.getPath(), portraitImageView);
                                }
                            });
                        }
                    } else {
                        // With a URL present, private and group contacts use different round
                        // loaders; any other type leaves the view blank.
                        if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), info.getPortraitUrl(), portraitImageView);
                        } else if (info.getConversationType() == Conversation.ConversationType.GROUP) {
                            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleGroupPortraitImage(portraitImageView.getContext(), info.getPortraitUrl(), portraitImageView);
                        }

                    }
                    contactsContainerLayout.addView(portraitImageView);
                }
            } else {
                contactsContainerScrollView.setVisibility(View.GONE);
                forwardMessageContainerLayout.setVisibility(View.VISIBLE);
            }
            // Title and name are applied in both the strip and single-target cases.
            tvTitle.setText(getTitle());
            tvName.setText(getName());
            if (getDepartStringRes() > 0) {
                departIcon.setVisibility(View.VISIBLE);
                departIcon.setText(getDepartStringRes());
            } else {
                departIcon.setVisibility(View.GONE);
            }
            // A bitmap given through setBitmap is set directly on the same view right after this
            // load request.
            RongConfigCenter.featureConfig().getKitImageEngine().loadImage(asyncImageView.getContext(), getPortraitUri(), getDefaultPortraitIcon(), asyncImageView);
            if (getBitmap() != null) {
                asyncImageView.setImageBitmap(getBitmap());
            }
            //取消
            cancelBtn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (buttonClickedListener != null) {
                        buttonClickedListener.onNegativeButtonClicked();
                    }
                    dismiss();
                }
            });
            //确定
            sureBtn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (buttonClickedListener != null) {
                        buttonClickedListener.onPositiveButtonClicked();
                        dismiss();
                    }
                    dismiss();
                }
            });

            // Content is set only after all views are filled and the click handlers are wired.
            setContentView(view);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Width leaves equal margins on both sides: the dimension is truncated to int before
            // doubling, so a 1080 px display with the dimension at 110.5 px gives 1080 - 220 = 860
            // px.
            layoutParams.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()
                    - (int) context.getResources().getDimension(cn.rongcloud.rce.kit.R.dimen.rce_dimen_size_40) * 2;
            // Height follows the content so the strip or single-target area decides it.
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);

        }
    }

    private String getTitle() {
        return title;
    }

    /**
     * Overloads rather than overrides the dialog's title setters, so String arguments land here
     * and are shown in the layout's title text, not the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    private String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    private String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read once in onCreate; changes after the dialog is first created are not reflected.
     */
    public void setDepartStringRes(int departStringRes) {
        this.departStringRes = departStringRes;
    }

    public int getDepartStringRes() {
        return departStringRes;
    }

    public OnPromptButtonClickedListener getButtonClickedListener() {
        return buttonClickedListener;
    }

    /**
     * May stay null, in which case both buttons just dismiss the dialog.
     */
    public void setButtonClickedListener(OnPromptButtonClickedListener buttonClickedListener) {
        this.buttonClickedListener = buttonClickedListener;
    }

    private int getLayoutRes() {
        return layoutRes;
    }

    /**
     * Must be set before the dialog is shown, since onCreate does nothing when this is 0.
     */
    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    private Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Overrides the loaded portrait because it is applied after the image engine request in
     * onCreate.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 监听两种选择
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();


    }


    /**
     * Returns the live list, so contacts added to it before the dialog is created appear in the
     * portrait strip.
     */
    public List<SelectedContactInfo> getSelectedContactInfoList() {
        return selectedContactInfoList;
    }

    /**
     * Replaces the list that onCreate checks to choose between the strip and the single-target
     * view.
     */
    public void setSelectedContactInfoList(List<SelectedContactInfo> selectedContactInfoList) {
        this.selectedContactInfoList = selectedContactInfoList;
    }

    private int getDefaultPortraitIcon() {
        return defaultPortraitIcon;
    }

    /**
     * Takes effect only when set before onCreate loads the single portrait.
     */
    public void setDefaultPortraitIcon(int defaultPortraitIcon) {
        this.defaultPortraitIcon = defaultPortraitIcon;
    }
}

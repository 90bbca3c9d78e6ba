/*
 * Confirmation popup for sending a file. It shows the file name as the title, an icon that
 * FileTypeUtils picks from the name, and the size formatted by FileTypeUtils, with OK and cancel
 * buttons. The constructor stores the inputs, and onStart inflates, fills and wires the views on
 * each start. Each button notifies the optional listener and then dismisses the dialog. The window
 * is sized to the display width less the padding on both sides, with its height wrapping the
 * content.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;

import io.rong.imkit.utils.FileTypeUtils;

public class FilePromptDialog extends AlertDialog {
    /**
     * Read at click time, so it may be set before or after show(); while null, the buttons only
     * dismiss.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;
    private Context mContext;
    private int mLayoutResId;
    private String mFileName;
    /**
     * Size in the unit FileTypeUtils.formatFileSize expects; shown only in the subtitle.
     */
    private long mFileSize;



    /**
     * 实例化一个Dialog对象
     * @param context
     * @return
     */
    public static FilePromptDialog newInstance(Context context, String fileName, long fileSize) {
        return new FilePromptDialog(context ,fileName, fileSize);
    }

    public FilePromptDialog(Context context, String fileName, long fileSize) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_file;
        mFileName = fileName;
        mFileSize = fileSize;
    }


    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = (TextView)content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = (TextView)content.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        ImageView imageView = (ImageView) content.findViewById(R.id.popup_dialog_image);
        TextView popup_dialog_title = (TextView)content.findViewById(R.id.popup_dialog_title);
        TextView popup_dialog_subtitle = (TextView)content.findViewById(R.id.popup_dialog_subtitle);

        // Listeners are attached before the views are filled; the order does not matter, since
        // nothing is clickable until setContentView.
        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                FilePromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                FilePromptDialog.this.dismiss();
            }
        });

        // A null or empty name leaves the layout's own title text in place, but the name is still
        // passed to the icon lookup below.
        if (!TextUtils.isEmpty(mFileName)) {
            popup_dialog_title.setText(mFileName);
        }
        // The icon lookup uses the application context from MultiDexApp rather than mContext.
        imageView.setImageResource(FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), mFileName));

        // The size is passed as given, with no range check here.
        popup_dialog_subtitle.setText(FileTypeUtils.formatFileSize(mFileSize));
        setContentView(content);
        // Window attributes are changed after setContentView so they apply to the attached
        // content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(layoutParams);

    }

    public FilePromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Example: with a 720-pixel-wide display and the dimension at 80 pixels, the popup is 720 -
     * 160 = 560 pixels wide.
     */
    private int gePopupWidth() {
        int padding = (int)mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }
    private int getScreenWidth() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }
}

/*
 * Bottom-sheet form for creating a cloud document of a given type. The user enters a title,
 * chooses whether to send the document to the conversation, and, when sending, picks read-only or
 * editable access. The checkbox and radio listeners keep sendToConversation and docAuth current.
 * The send button checks the title and passes all four values to the listener's confirm method.
 * The close button calls listener.dismiss and then cancels the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.widget.edittext.ClearEditText;

public class BottomMenuCreateCloudDocDialog extends BottomSheetDialog implements NoDoubleClickListener {

    private TextView tvTitle;
    private ClearEditText etDocTitle;
    private CheckBox cbSendto;
    private Button btnSend;
    private RadioGroup radioGroup;
    private RadioButton rbReadOnly;
    private RadioButton rbEditable;
    private Group groupDocAuth;
    private BottomDialogListener listener;
    // 是否自动发送到会话
    private boolean sendToConversation = true;
    /**
     * These defaults are what confirm receives until the checkbox or the radio group fires its
     * listener.
     */
    private CreateDocInfo.DocAuth docAuth = CreateDocInfo.DocAuth.READER;
    /**
     * Never changed here; it is passed through to confirm exactly as given.
     */
    private CreateDocInfo.DocType docType;

    public BottomMenuCreateCloudDocDialog(Context context, CreateDocInfo.DocType docType,BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        // Resize mode lets the sheet shrink to stay above the soft keyboard while the title is
        // typed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.docType=docType;
        this.listener = listener;
        Window window = this.getWindow();
        //dim of window
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning flags leaves FLAG_DIM_BEHIND as the only window flag, so the 0.5 dim applies
        // behind the sheet.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true); //点击外部，自动消失
        setDismissWithAnimation(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_create_clouddoc);
        tvTitle = findViewById(R.id.tv_title);
        etDocTitle = findViewById(R.id.et_doc_title);
        cbSendto = findViewById(R.id.cb_sendto);
        btnSend = findViewById(R.id.btn_send);
        radioGroup = findViewById(R.id.radio_group);
        rbReadOnly = findViewById(R.id.rb_read_only);
        rbEditable = findViewById(R.id.rb_editable);
        groupDocAuth = findViewById(R.id.group_doc_auth);
        tvTitle.setText(BaseApplication.getContext().getString(R.string.qf_txt_og_doc_create_doc_default));
        // This default title is replaced by the edit text's contents before it is ever passed to
        // confirm.
        docTitle=BaseApplication.getContext().getString(R.string.qf_txt_og_doc_create_title_default);
        // Both clicks are routed through onNoDoubleClick, which this class implements as a
        // NoDoubleClickListener.
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        btnSend.setOnClickListener(this);
        cbSendto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendToConversation = isChecked;
                if (isChecked) {
                    groupDocAuth.setVisibility(View.VISIBLE);
                    // When sending is turned back on, docAuth is re-read from the radio button
                    // that is checked at that moment.
                    docAuth = rbEditable.isChecked() ? CreateDocInfo.DocAuth.EDITOR : CreateDocInfo.DocAuth.READER;
                } else {
                    groupDocAuth.setVisibility(View.INVISIBLE);
                    // Checking the box again restores docAuth from the current radio selection.
                    docAuth = CreateDocInfo.DocAuth.NONE;
                }
                // The button label tells the user whether confirming will only create the document
                // or also send it.
                if (!isChecked) {
                    btnSend.setText(R.string.qf_txt_og_doc_create_only);
                } else {
                    btnSend.setText(R.string.qf_txt_og_doc_sentto);
                }
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known radio ids change docAuth; any other checked id leaves it as
                // it was.
                if (checkedId == R.id.rb_read_only) {
                    docAuth = CreateDocInfo.DocAuth.READER;
                }
                if (checkedId == R.id.rb_editable) {
                    docAuth = CreateDocInfo.DocAuth.EDITOR;
                }
            }
        });

    }

    /**
     * Last title read on send; the string passed to confirm is taken as typed, without trimming.
     */
    private String docTitle;

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        // The view id decides the action: close the sheet, or validate and confirm.
        if (id == R.id.ibtn_close) {
            if (listener != null) {
                listener.dismiss();
            }
            cancel();
        } else if (id == R.id.btn_send) {
            Editable editable = etDocTitle.getText();
            docTitle = editable.toString();
            // A title made only of spaces, such as "   ", trims to empty, so it shows a toast and
            // returns without calling confirm.
            if (TextUtils.isEmpty(docTitle) || TextUtils.isEmpty(docTitle.trim())) {
                ToastUtil.showToast(R.string.qf_txt_og_doc_input_title_tips);
                return;
            }
            // The dialog stays open after confirm, so closing it is left to the caller.
            if (listener != null) {
                listener.confirm(docAuth, docType,docTitle, sendToConversation);
            }
        }

    }

    /**
     * confirm receives docAuth NONE whenever toSend is false.
     */
    public interface BottomDialogListener {
        void confirm(CreateDocInfo.DocAuth docAuth,CreateDocInfo.DocType docType, String docTitle, boolean toSend);

        void dismiss();
    }


}

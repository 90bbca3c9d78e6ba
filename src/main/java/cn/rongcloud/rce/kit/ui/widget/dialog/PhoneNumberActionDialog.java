/*
 * Shows a bottom sheet for a phone number with actions to call it, copy it, add it to contacts, or
 * cancel. The static show() and the overridden show() both look up the Activity behind the given
 * context. They display nothing if there is no Activity, or if it is finishing or destroyed. Each
 * tap on an action view carries out that action and then dismisses the sheet.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.web.CommonDealUrlUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class PhoneNumberActionDialog extends BottomSheetDialog implements View.OnClickListener {

    private final String phone;

    /**
     * Preferred entry point: the dialog is built on the Activity found by unwrapping the context,
     * not on the context passed in.
     */
    public static void show(Context context, String phone) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new PhoneNumberActionDialog(activity, phone).show();
    }

    public PhoneNumberActionDialog(Context context, String phone) {
        super(context, R.style.RceTheme_Translucent);
        this.phone = phone;
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Replaces every existing window flag with FLAG_DIM_BEHIND alone, so the background is
            // dimmed at 0.5.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.5f;
            window.setAttributes(layoutParams);
        }
        setCanceledOnTouchOutside(true);
        setDismissWithAnimation(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_phone_number_action);

        TextView title = findViewById(R.id.tv_phone_title);
        if (title != null) {
            // The title is a formatted string resource with the phone number filled in.
            title.setText(getContext().getString(R.string.rce_phone_maybe_number, phone));
        }

        View callView = findViewById(R.id.tv_call);
        View copyView = findViewById(R.id.tv_copy);
        View addContactView = findViewById(R.id.tv_add_contact);
        View cancelView = findViewById(R.id.tv_cancel);
        // Each action view is wired only if the layout provides it.
        if (callView != null) callView.setOnClickListener(this);
        if (copyView != null) copyView.setOnClickListener(this);
        if (addContactView != null) addContactView.setOnClickListener(this);
        if (cancelView != null) cancelView.setOnClickListener(this);
    }

    @Override
    public void show() {
        // Repeated here so that a dialog built directly with the constructor is also not shown
        // over a finishing or destroyed Activity.
        Activity activity = findActivity(getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_call) {
            // Passes a tel: URI string to CommonDealUrlUtil.startActivity, which handles the call
            // action.
            CommonDealUrlUtil.startActivity(getContext(), "tel:" + phone);
        } else if (id == R.id.tv_copy) {
            ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                // The clip gets a null label; the toast is shown only if the clipboard service was
                // obtained.
                manager.setPrimaryClip(ClipData.newPlainText(null, phone));
                ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);
            }
        } else if (id == R.id.tv_add_contact) {
            try {
                // Opens the system new-contact screen with the number pre-filled; if no app
                // handles the intent, a failure toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/contact");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToast(R.string.rce_phone_open_contacts_failed);
            }
        } else if (id == R.id.tv_cancel) {
            // Just close the sheet.
        }
        // Reached after every branch, including failures and unknown ids, so any tap closes the
        // sheet.
        dismiss();
    }

    /**
     * Walks the getBaseContext() chain until it reaches an Activity. It returns null when the
     * chain ends at a context that is not a ContextWrapper, or when context is null.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

/*
 * Hosts a ChatFragment inside a bottom-sheet dialog and ties the host activity's life to the
 * sheet.
 */
package cn.rongcloud.rce.kit.ui.chat.morewindow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The conversation of the extra window, in a bottom sheet over the current screen; the
 * conversation comes from the window's intent. Closing the sheet closes the window.
 */
public class BottomSheetChatFragment extends BottomSheetDialogFragment {

    public static BottomSheetChatFragment newInstance() {
        return new BottomSheetChatFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_bottom_sheet_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragments come back on their own after the fragment is recreated, so a second
        // ChatFragment is only avoided by checking the container first.
        if (getChildFragmentManager().findFragmentById(R.id.fl_bottom_sheet_chat) == null) {
            // commitNow adds the chat at once, before the view is shown, rather than on a later
            // pass of the main thread.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_bottom_sheet_chat, ChatFragment.newInstance(false))
                    .commitNow();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Dismissing the sheet in any way finishes the activity that hosts it, so nothing is
            // left behind it.
            activity.finish();
        }
    }
}

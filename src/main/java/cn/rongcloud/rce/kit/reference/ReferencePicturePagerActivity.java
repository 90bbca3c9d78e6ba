/*
 * Shows the one image quoted by a reference message in the shared multi-picture preview screen,
 * with a download button and without the more and show-original controls. onResolveData reads the
 * whole Message passed under Const.MESSAGE and unwraps its ReferenceMessage content to the quoted
 * ImageMessage. It then builds a one-item list around that image, so the pager has exactly one
 * page.
 */
package cn.rongcloud.rce.kit.reference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Const;

import io.rong.imkit.message.ReferenceMessage;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.picture.preview.MultiPicturePreviewActivity;

import java.util.ArrayList;

public class ReferencePicturePagerActivity extends MultiPicturePreviewActivity {

    private ImageButton mMore;
    private Button mShowOriginal;
    private ImageButton mDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMore = (ImageButton) findViewById(R.id.more);
        mShowOriginal = (Button) findViewById(R.id.show_original);
        mDownload = (ImageButton) findViewById(R.id.download);
        mMore.setVisibility(View.GONE);
        mShowOriginal.setVisibility(View.GONE);
        mDownload.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Message> onResolveData() {

        Intent intent = getIntent();
        Message message = null;
        if (intent != null) {
            message = intent.getParcelableExtra(Const.MESSAGE);
        }

        ReferenceMessage rm = (ReferenceMessage) message.getContent();
        ImageMessage imm = (ImageMessage) rm.getReferenceContent();

        // The quoted image is wrapped in a new message with the original target id and
        // conversation type, so it stays tied to the same conversation.
        Message imgMsg = Message.obtain(message.getTargetId(), message.getConversationType(), imm);
        ArrayList<Message> ms = new ArrayList<>();
        ms.add(imgMsg);
        return ms;
    }
}

// Stand-in for XUI's com.xuexiang.xui.widget.guidview.GuideCaseQueue: shows guides one after another, each once
// the one before is dismissed or skipped, then reports completion.
package com.xuexiang.xui.widget.guidview;

import java.util.LinkedList;
import java.util.Queue;

public class GuideCaseQueue {

    private final Queue<GuideCaseView> mQueue = new LinkedList<>();
    private OnCompleteListener mCompleteListener;
    private GuideCaseView mCurrent;

    public GuideCaseQueue add(GuideCaseView guideCaseView) {
        mQueue.add(guideCaseView);
        return this;
    }

    public GuideCaseQueue setCompleteListener(OnCompleteListener listener) {
        mCompleteListener = listener;
        return this;
    }

    public void show() {
        mCurrent = mQueue.poll();
        if (mCurrent == null) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete();
            }
            return;
        }
        final DismissListener own = mCurrent.getDismissListener();
        mCurrent.setDismissListener(new DismissListener() {
            @Override
            public void onDismiss(String tag) {
                if (own != null) {
                    own.onDismiss(tag);
                }
                show();
            }

            @Override
            public void onSkipped(String tag) {
                if (own != null) {
                    own.onSkipped(tag);
                }
                show();
            }
        });
        mCurrent.show();
    }
}

// Stand-in for XUI's com.xuexiang.xui.widget.banner.anim.BaseAnimator: an animation of a view built by a subclass
// into the animator set and played on a view.
package com.xuexiang.xui.widget.banner.anim;

import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

public abstract class BaseAnimator {

    protected long mDuration = 500;
    protected AnimatorSet mAnimatorSet = new AnimatorSet();
    private Interpolator mInterpolator;

    /**
     * Fills {@link #mAnimatorSet} with the animators for the view.
     */
    public abstract void setAnimation(View view);

    public BaseAnimator interpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public void playOn(View view) {
        mAnimatorSet = new AnimatorSet();
        setAnimation(view);
        mAnimatorSet.setDuration(mDuration);
        if (mInterpolator != null) {
            mAnimatorSet.setInterpolator(mInterpolator);
        }
        mAnimatorSet.start();
    }
}

/*
 * A LinearLayout that inflates a pair of RadiusImageView children, a user portrait and a pendant
 * image, and configures their size, border, shape and visibility from XML attributes at
 * construction and through setters afterwards. Each setter stores its value in a field and
 * forwards it to the matching child when that child was found. Images load through GlideUtil from
 * a string or a Uri. When the layout-size-follows-portrait attribute is true, the view reports the
 * portrait's size as its own and centres each visible direct child on itself, with clipping turned
 * off so a larger child can draw past its bounds.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.R;
import cn.rongcloud.common.util.GlideUtil;

public class RadiusPendantView extends LinearLayout {

    /**
     * Used for both borders when the XML gives a border width but no border color.
     */
    private final static int DEFAULT_BORDER_COLOR = Color.GRAY;

    /**
     * Portrait settings in pixels and shape flags; when read from XML, the circle flag gates the
     * oval flag, which in turn gates the corner radius.
     */
    private int mUserPortraitWidth;
    private int mUserPortraitHeight;
    private int mUserBorderWidth;
    private int mUserBorderColor;
    private boolean mUserIsOval = false;
    private boolean mUserIsCircle = false;
    private int mUserCornerRadius;

    /**
     * Pendant settings, read and applied with the same gating as the portrait fields above.
     */
    private int mPendantPortraitWidth;
    private int mPendantPortraitHeight;
    private int mPendantBorderWidth;
    private int mPendantBorderColor;
    private boolean mPendantIsOval = false;
    private boolean mPendantIsCircle = false;
    private int mPendantCornerRadius;

    /**
     * Read only in initView; when true, onMeasure and onLayout replace the LinearLayout behaviour.
     */
    private boolean mLayoutSizeFollowsPortrait;

    private RadiusImageView userPortrait;
    private RadiusImageView userPortraitPendant;
    /**
     * Holds the last boolean passed to setUserPortraitVisible(boolean); the int overload leaves it
     * as is.
     */
    private boolean userPortraitVisible;
    /**
     * Raw attribute string, returned unchanged by its getter; the String setter does not write it.
     */
    private String userPortraitPendantVisible;

    public RadiusPendantView(Context context) {
        this(context,null);
    }

    public RadiusPendantView(Context context,AttributeSet attributeSet) {
        this(context,attributeSet,0);
    }

    /**
     * Every constructor ends here, so the children are inflated and the attributes applied exactly
     * once.
     */
    public RadiusPendantView(Context context,AttributeSet attributeSet,int defStyle) {
        super(context,attributeSet,defStyle);
        initView(context,attributeSet);
    }

    /**
     * Children are inflated and looked up first because each setter called below does nothing when
     * its child is null; without attributes the fields keep their zero or false defaults and the
     * children keep their layout-file settings.
     */
    private void initView(Context context,AttributeSet attrs) {
        inflate(context, R.layout.layout_pendant_container,this);
        userPortrait = findViewById(R.id.rc_user_portrait);
        userPortraitPendant = findViewById(R.id.rc_user_portrait_pendant);
        if (attrs !=null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RadiusPendantView);

            // The 40 default is a raw pixel count, not dp, because getDimensionPixelSize returns
            // its default unchanged.
            mUserPortraitWidth = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_user_portrait_width, 40);
            mUserPortraitHeight = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_user_portrait_height, 40);
            // A zero or negative value on either axis leaves the size from the layout file.
            if (mUserPortraitWidth > 0 && mUserPortraitHeight > 0){
                setUserPortraitDefaultWH(mUserPortraitWidth,mUserPortraitHeight);
            }
            mUserBorderWidth = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_riv_border_width,0);
            // A zero border width leaves the child's own border untouched.
            if (mUserBorderWidth > 0){
                setUserBorderWidth(mUserBorderWidth);
            }
            mUserBorderColor = typedArray.getColor(R.styleable.RadiusPendantView_riv_border_color, DEFAULT_BORDER_COLOR);
            // The color is applied only together with a border, and a fully transparent color (0)
            // is skipped; a 2 px border with no color attribute comes out gray.
            if (mUserBorderWidth > 0 && mUserBorderColor != 0){
                setUserBorderColor(mUserBorderColor);
            }
            userPortraitVisible = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_user_portrait_is_visible,true);
            // Applied on every attributed construction; with no attribute the portrait becomes
            // VISIBLE.
            setUserPortraitVisible(userPortraitVisible);
            // Circle defaults to true; oval is read only when circle is false, and corner radius
            // only when oval is false, so with circle true the oval flag stays false and a corner
            // radius (0 if absent) is still applied.
            mUserIsCircle = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_is_circle, true);
            setUserIsCircle(mUserIsCircle);
            if (!mUserIsCircle){
                mUserIsOval = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_is_oval, false);
                setUserIsOval(mUserIsOval);
            }
            if (!mUserIsOval){
                mUserCornerRadius = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_riv_corner_radius,0);
                setUserCornerRadius(mUserCornerRadius);
            }
            mPendantPortraitWidth = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_user_portrait_pendant_width, 55);
            mPendantPortraitHeight = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_user_portrait_pendant_height, 55);
            if (mPendantPortraitWidth > 0 && mPendantPortraitHeight > 0){
                setPendantPortraitDefaultWH(mPendantPortraitWidth,mPendantPortraitHeight);
            }
            // Null when the attribute is absent, which the String setter maps to GONE, so the
            // pendant starts hidden unless the attribute is "0" or "1".
            userPortraitPendantVisible = typedArray.getString(R.styleable.RadiusPendantView_riv_user_portrait_pendant_is_visible);
            setUserPortraitPendantVisible(userPortraitPendantVisible);
            mPendantBorderWidth = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_riv_pendant_border_width,0);
            if (mPendantBorderWidth > 0){
                setPendantBorderWidth(mPendantBorderWidth);
            }
            mPendantBorderColor = typedArray.getColor(R.styleable.RadiusPendantView_riv_pendant_border_color, DEFAULT_BORDER_COLOR);
            if (mPendantBorderWidth > 0 && mPendantBorderColor != 0){
                setPendantBorderColor(mPendantBorderColor);
            }
            // Unlike the portrait, the pendant's circle flag defaults to false.
            mPendantIsCircle = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_pendant_is_circle, false);
            setPendantIsCircle(mPendantIsCircle);
            if (!mPendantIsCircle){
                mPendantIsOval = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_pendant_is_oval, false);
                setPendantIsOval(mPendantIsOval);
            }
            if (!mPendantIsOval){
                mPendantCornerRadius = typedArray.getDimensionPixelSize(R.styleable.RadiusPendantView_riv_pendant_corner_radius,0);
                setPendantCornerRadius(mPendantCornerRadius);
            }
            mLayoutSizeFollowsPortrait = typedArray.getBoolean(R.styleable.RadiusPendantView_riv_layout_size_follows_portrait, false);
            // Without clipping off, a child larger than the measured box would be cut at its
            // edges.
            if (mLayoutSizeFollowsPortrait){
                setClipChildren(false);
                setClipToPadding(false);
            }
            // The TypedArray must not be read after recycling, so every read comes before this.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Used only when following the portrait with both sizes positive; a view built in code
        // never sets the flag.
        if (this.mLayoutSizeFollowsPortrait && mUserPortraitWidth > 0 && mUserPortraitHeight > 0){
            // One UNSPECIFIED spec serves both axes so each child measures at its own requested
            // size, after which this view reports exactly the portrait size, e.g. 40 x 40 px,
            // whatever the parent allowed.
            int widthMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthMeasure, widthMeasure);
            setMeasuredDimension(mUserPortraitWidth, mUserPortraitHeight);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Normal LinearLayout placement unless following the portrait.
        if (!this.mLayoutSizeFollowsPortrait){
            super.onLayout(changed, l, t, r, b);
            return;
        }
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != GONE) {
                int childWidth = childAt.getMeasuredWidth();
                int childHeight = childAt.getMeasuredHeight();
                // Centring can give negative offsets: a 55 px child in a 40 px box gets (40 - 55)
                // / 2 = -7, so it extends 7 px to the left and 8 px to the right of the box.
                int childLeft = (width - childWidth) / 2;
                int childTop = (height - childHeight) / 2;
                childAt.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }


    /**
     * A null or empty url is skipped, keeping the current image; unlike the Uri version,
     * visibility is not changed.
     */
    public void setUserPortraitUrl(String portraitUrl){
        if (userPortrait!=null && !TextUtils.isEmpty(portraitUrl)){
            GlideUtil.getInstance().loadImage(getContext(), portraitUrl,userPortrait);
        }
    }

    /**
     * Forces the portrait visible and passes the Uri on without a null check.
     */
    public void setUserPortraitUri(Uri portraitUrl){
        if (userPortrait !=null){
            userPortrait.setVisibility(VISIBLE);
            GlideUtil.getInstance().loadImage(getContext(), portraitUrl,userPortrait);
        }
    }

    /**
     * Makes the pendant visible whenever a non-empty url arrives, overriding a hidden state set
     * from XML.
     */
    public void setUserPortraitPendantUrl(String portraitUrl){
        if (userPortraitPendant!=null && !TextUtils.isEmpty(portraitUrl)){
            userPortraitPendant.setVisibility(VISIBLE);
            GlideUtil.getInstance().loadImage(getContext(), portraitUrl,userPortraitPendant);
        }
    }

    /**
     * Loads without touching visibility, so a pendant hidden from XML stays hidden.
     */
    public void setUserPortraitPendantUri(Uri portraitUrl){
        if (userPortraitPendant!=null){
            GlideUtil.getInstance().loadImage(getContext(), portraitUrl,userPortraitPendant);
        }
    }

    /**
     * Values are pixels truncated to int; the cast requires the portrait to sit in a
     * RelativeLayout, otherwise it throws ClassCastException.
     */
    public void setUserPortraitDefaultWH(float portraitWidth, float portraitHeight){
        if (userPortrait !=null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userPortrait.getLayoutParams();
            layoutParams.width = (int)portraitWidth;
            layoutParams.height = (int)portraitHeight;
            userPortrait.setLayoutParams(layoutParams);
        }
    }

    public void setPendantPortraitDefaultWH(float portraitWidth, float portraitHeight){
        if (userPortraitPendant !=null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userPortraitPendant.getLayoutParams();
            layoutParams.width = (int)portraitWidth;
            layoutParams.height = (int)portraitHeight;
            userPortraitPendant.setLayoutParams(layoutParams);
        }
    }

    /**
     * Takes dp and converts with ScreenUtil.dip2px; the follow-portrait size used by onMeasure
     * still comes from the fields read from XML, which this does not change.
     */
    public void setUserPortraitWH(float portraitWidthDp, float portraitHeightDp){
        if (userPortrait !=null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userPortrait.getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(getContext(),portraitWidthDp);
            layoutParams.height = ScreenUtil.dip2px(getContext(),portraitHeightDp);
            userPortrait.setLayoutParams(layoutParams);
            userPortrait.invalidate();
            requestLayout();
        }
    }

    /**
     * Same dp conversion and RelativeLayout requirement as the portrait version, applied to the
     * pendant.
     */
    public void setPendantPortraitWH(float portraitWidthDp, float portraitHeightDp){
        if (userPortraitPendant !=null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userPortraitPendant.getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(getContext(),portraitWidthDp);
            layoutParams.height = ScreenUtil.dip2px(getContext(),portraitHeightDp);
            userPortraitPendant.setLayoutParams(layoutParams);
            userPortraitPendant.invalidate();
            requestLayout();
        }
    }

    /**
     * This and the following portrait setters store the value and forward it to the portrait; when
     * the child is missing only the field changes.
     */
    public void setUserBorderWidth(int borderWidth){
        this.mUserBorderWidth = borderWidth;
        if (userPortrait !=null){
            userPortrait.setBorderWidth(borderWidth);
        }
    }

    public void setUserBorderColor(int borderColor){
        this.mUserBorderColor = borderColor;
        if (userPortrait !=null){
            userPortrait.setBorderColor(borderColor);
        }
    }

    public void setUserIsOval(boolean userIsOval){
        this.mUserIsOval = userIsOval;
        if (userPortrait !=null){
            userPortrait.setOval(userIsOval);
        }
    }

    public void setUserIsCircle(boolean userIsCircle){
        this.mUserIsCircle = userIsCircle;
        if (userPortrait !=null){
            userPortrait.setCircle(userIsCircle);
        }
    }

    public void setUserCornerRadius(int userCornerRadius){
        this.mUserCornerRadius = userCornerRadius;
        if (userPortrait !=null){
            userPortrait.setCornerRadius(userCornerRadius);
        }
    }


    /**
     * Pendant counterparts of the portrait setters, storing the value and forwarding it to the
     * pendant child.
     */
    public void setPendantBorderWidth(int borderWidth){
        this.mPendantBorderWidth = borderWidth;
        if (userPortraitPendant !=null){
            userPortraitPendant.setBorderWidth(borderWidth);
        }
    }

    public void setPendantBorderColor(int borderColor){
        this.mPendantBorderColor = borderColor;
        if (userPortraitPendant !=null){
            userPortraitPendant.setBorderColor(borderColor);
        }
    }

    public void setPendantIsOval(boolean pendantIsOval){
        this.mPendantIsOval = pendantIsOval;
        if (userPortraitPendant !=null){
            userPortraitPendant.setOval(pendantIsOval);
        }
    }

    public void setPendantIsCircle(boolean pendantIsCircle){
        this.mPendantIsCircle = pendantIsCircle;
        if (userPortraitPendant !=null){
            userPortraitPendant.setCircle(pendantIsCircle);
        }
    }

    public void setPendantCornerRadius(int pendantCornerRadius){
        this.mPendantCornerRadius = pendantCornerRadius;
        if (userPortraitPendant !=null){
            userPortraitPendant.setCornerRadius(pendantCornerRadius);
        }
    }

    /**
     * True maps to VISIBLE and false to GONE, so a hidden portrait gives up its space; the value
     * is kept for isUserPortraitVisible.
     */
    public void setUserPortraitVisible(boolean isUserPortraitVisible){
        this.userPortraitVisible = isUserPortraitVisible;
        if (userPortrait != null){
            userPortrait.setVisibility(isUserPortraitVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Takes a View visibility constant directly and leaves userPortraitVisible alone, so
     * isUserPortraitVisible can then disagree with the child.
     */
    public void setUserPortraitVisible(int isUserPortraitVisible){
       if (userPortrait != null){
           userPortrait.setVisibility(isUserPortraitVisible);
       }
    }

    /**
     * Takes a View visibility constant directly and leaves the stored XML string alone.
     */
    public void setUserPortraitPendantVisible(int isUserPortraitPendantVisible){
        if (userPortraitPendant != null){
            userPortraitPendant.setVisibility(isUserPortraitPendantVisible);
        }
    }

    public void setUserPortraitPendantVisible(String isUserPortraitPendantVisible){
        if (userPortraitPendant != null){
            // "0" shows the pendant, "1" hides it keeping its space, anything else removes it
            int visibility = View.GONE;
            // Null or empty stays GONE, and any other value such as "2" also falls through to
            // GONE.
            if (TextUtils.isEmpty(isUserPortraitPendantVisible)){
                visibility = View.GONE;
            }else {
                if ("0".equals(isUserPortraitPendantVisible)){
                    visibility = View.VISIBLE;
                }else if ("1".equals(isUserPortraitPendantVisible)){
                    visibility = View.INVISIBLE;
                }
            }
            userPortraitPendant.setVisibility(visibility);
        }
    }

    /**
     * Reports the last boolean setting, not the child's current visibility.
     */
    public boolean isUserPortraitVisible(){
        return this.userPortraitVisible;
    }

    public void setUserPortraitScaleType(final ImageView.ScaleType scaleType){
        if (userPortrait != null){
            userPortrait.setScaleType(scaleType);
        }

    }

    public void setUserPortraitPendantScaleType(final ImageView.ScaleType scaleType){
        if (userPortraitPendant != null){
            userPortraitPendant.setScaleType(scaleType);
        }
    }

    /**
     * Changes made through the returned child bypass this view's fields.
     */
    public RadiusImageView getUserPortrait(){
        return userPortrait;
    }

    public RadiusImageView getUserPortraitPendant(){
        return userPortraitPendant;
    }

    /**
     * Null when the XML attribute was absent.
     */
    public String getUserPortraitPendantVisible(){
        return userPortraitPendantVisible;
    }
}

/*
 * Shows a popup menu of text options next to an anchor view and reports the tapped option's
 * position to a listener. The constructor wraps an empty LinearLayout inside an inflated CardView
 * and fills the list with two default labels. Each call to show() rebuilds the item views from the
 * current list and orientation, so setTextArray and setOrientation take effect on the next show.
 * Taps go through NoDoubleClickListener. The window opens to the left of the anchor, shifted by
 * the items' combined width.
 */
package cn.rongcloud.widget.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.rongcloud.common.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xutil.display.DensityUtils;
import com.xuexiang.xutil.display.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ArrayOptionMenu extends PopupWindow {
    private final Context context;
    private final LinearLayout root;
    private final CardView content;

    /**
     * The popup owns this list. setTextArray copies into it, while getTextArray hands out the live
     * list, so a caller's edits to it show up on the next show().
     */
    private List<String> textArray = new ArrayList<>();
    /**
     * Passed straight to LinearLayout.setOrientation in show(). The default lays the items out
     * side by side.
     */
    private int orientation = LinearLayout.HORIZONTAL;
    /**
     * May stay null; taps are then ignored.
     */
    private ClickListener onItemClickListener;


    public ArrayOptionMenu(Context con) {
        super(con);
        this.context = con;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root is returned and must be a CardView for
        // this cast to succeed.
        content = (CardView) inflater.inflate(R.layout.comm_array_pop_menu,null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root = new LinearLayout(context);
        // Wrap-content params let the card, and so the popup, shrink to the size of the generated
        // items.
        content.addView(root,params);
        setContentView(content);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Default labels, used until setTextArray replaces them.
        textArray.add(context.getString(R.string.qf_txt_delete));
        textArray.add(context.getString(R.string.qf_txt_reply));
        /* 设置SelectPicPopupWindow弹出窗体的背景 */
        this.setBackgroundDrawable(con.getResources().getDrawable(
                R.color.color_transparent));

        // 设置点击窗口PopupWindow以外的区域，PopupWindow是否会自动消失
        this.setOutsideTouchable(true);
        // Being focusable, together with the background drawable set above, lets the window take
        // key input and close on touches outside it.
        this.setFocusable(true);
    }
    public void show(View anchor){
        root.setOrientation(orientation);
        // Clears views from any earlier show() so repeated calls do not stack duplicate items.
        root.removeAllViews();
        for (int i = 0; i < textArray.size(); i++) {
            String itemText = textArray.get(i);
            // Every item is a fixed 75dp by 36dp. The same 75dp per item is used for the
            // horizontal offset in showAtLocation below.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(DensityUtils.dip2px(75), DensityUtils.dip2px(36));
            textParams.gravity = Gravity.CENTER;
            TextView tvItem = new TextView(context);
            tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvItem.setTextColor(context.getResources().getColor(R.color.rce_change_text_black));
            tvItem.setText(itemText);
            tvItem.setGravity(Gravity.CENTER);
            root.addView(tvItem,textParams);
            tvItem.setBackgroundResource(R.drawable.comm_selector_item_hover);
            // divider between items, none after the last one
            if(i != textArray.size() - 1){
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                        DensityUtils.dip2px(1), DensityUtils.dip2px(15));
                lineParams.gravity = Gravity.CENTER_VERTICAL;
                View vLine = new View(context);
                vLine.setBackgroundResource(R.color.color_activity_bg);
                root.addView(vLine,lineParams);
            }
            // Captures the index in textArray, not the child index in root, which is shifted by
            // the dividers. For example, the second label is child 2 but reports position 1.
            final int finalI = i;
            tvItem.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if(onItemClickListener != null){
                        onItemClickListener.onclick(finalI);
                    }
                }
            });
        }
        content.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_right_in));
        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Gravity 0 measures x and y from the screen's top-left. With three items, x is the
        // anchor's left edge minus 225dp, and y lines up with the anchor's top.
        this.showAtLocation(anchor, 0, location[0]-DensityUtils.dip2px(context,75*textArray.size()), location[1]);
    }

    public List<String> getTextArray() {
        return textArray;
    }

    public void setTextArray(List<String> textArray) {
        this.textArray.clear();
        this.textArray.addAll(textArray);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {

        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // 获取屏幕的高宽
        final int screenHeight = ScreenUtils.getScreenHeight();
        final int screenWidth = ScreenUtils.getScreenWidth();
        contentView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        // 计算contentView的高宽
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        // 判断需要向上弹出还是向下弹出显示
        final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight - 100 < windowHeight);
        if (isNeedShowUp) {//列表向上展示
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] - windowHeight;
        } else {//列表向下展示
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }
    /**
     * position is the zero-based index of the tapped label in textArray.
     */
    public interface ClickListener{
        void onclick(int position);
    }
    public void setOnItemClickListener(ClickListener listener){
        this.onItemClickListener = listener;
    }

}

/*
 * Pops up a small menu with two selectable items, a listed choice and a non-listed choice, placed
 * near an anchor view. The constructor inflates the menu layout and routes clicks on either item
 * to one shared listener. configApprovalVisibleMenu chooses which items and the divider are
 * visible. showAtLocation computes a screen position from the anchor and shows the window there.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class ApprovalOptionMenu extends PopupWindow {

    private static final int LAYOUT_WIDTH_EN = 160;

    private TextView tvMenuItemListed;
    private TextView tvMenuItemNonListed;
    private View line;
    /**
     * Shared by both items, so callers tell them apart by the clicked view's id; while null,
     * clicks are ignored.
     */
    private View.OnClickListener onItemClickListener;

    public ApprovalOptionMenu(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rce_approval_pop_menu, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        line = view.findViewById(R.id.view_line);
        tvMenuItemListed = view.findViewById(R.id.tv_menuitem_listed);
        tvMenuItemListed.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null){
                    onItemClickListener.onClick(v);
                }
            }
        });
        tvMenuItemNonListed = view.findViewById(R.id.tv_menuitem_non_listed);
        tvMenuItemNonListed.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null){
                    onItemClickListener.onClick(v);
                }
            }
        });

        // A background together with outside-touchable and focusable lets a touch outside the
        // menu, or the back key, close it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnItemClickListener(View.OnClickListener listener){
        this.onItemClickListener = listener;
    }

    /**
     * Accepts the strings "0", "1" and "2": 0 shows only the non-listed item, 1 only the listed
     * item, and 2 both items with the divider between them. Any other value, including null,
     * leaves visibility as it was.
     */
    public void configApprovalVisibleMenu(String visibleType){
        if(TextUtils.equals(visibleType,"0")){
            tvMenuItemListed.setVisibility(View.GONE);
            tvMenuItemNonListed.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
        }else if(TextUtils.equals(visibleType,"1")){
            tvMenuItemListed.setVisibility(View.VISIBLE);
            tvMenuItemNonListed.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }else if(TextUtils.equals(visibleType,"2")){
            tvMenuItemListed.setVisibility(View.VISIBLE);
            tvMenuItemNonListed.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 展示PopupWindow
     *
     * @param anchor 弹出PopupWindow的伴随View
     */
    public void showAtLocation(View anchor,View content,int offsetX) {
        // Example: a 1080 px screen with an anchor at x 900 and 100 px wide gives x = 1080 - 900 +
        // 50 = 230; with offsetX 30 the menu sits 200 px in from the right edge.
        int[] location = calculatePopWindowPos(anchor, content);
        // With TOP | RIGHT gravity, the offsets are measured from the top-right of the screen.
        showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, location[0]-offsetX, location[1]);
    }

    /**
     * @param anchorView  呼出window的 view
     * @param contentView window的内容布局
     * @return window显示的左上角的xOff, yOff坐标
     */
    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        // Index 0 is a distance from the screen's right edge and index 1 a distance from the top,
        // matching the TOP | RIGHT gravity used by the caller.
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        final int anchorWidth = anchorView.getWidth();
        // 获取屏幕的高宽
        getScreenHeight(anchorView.getContext());
        final int screenWidth = getScreenWidth(anchorView.getContext());
        contentView.measure(0, 0);
        // The x term uses the anchor's position within its parent (getX), while the y term uses
        // its on-screen top from anchorLoc.
        windowPos[0] = screenWidth - (int) anchorView.getX() + anchorWidth / 2;
        // Multiplying before dividing keeps precision in integer math; an anchor top at 200 px
        // with a height of 90 px puts the menu top at 200 + 60 = 260 px, two thirds of the way
        // down the anchor.
        windowPos[1] =anchorLoc[1]+anchorHeight*2/3;
        return windowPos;
    }

    /**
     * Both helpers read display metrics, in pixels, from the given context's resources.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

}

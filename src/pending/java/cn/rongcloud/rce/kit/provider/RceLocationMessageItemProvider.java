/*
 * Renders location messages in a conversation. newView inflates the bubble layout and caches its
 * child views in a ViewHolder stored as the view's tag, which bindView reads back to fill in the
 * map thumbnail, bubble side and POI title. The summary text comes from a string resource. A tap
 * opens the AMap preview screen with the message content when that library's class can be loaded.
 * The ProviderTag annotation ties the provider to LocationMessage content and asks for read state
 * to be shown.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.common.RLog;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.location.AMapPreviewActivity;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

@ProviderTag(
        messageContent = LocationMessage.class,
        showReadState = true
)
public class RceLocationMessageItemProvider extends IContainerItemProvider.MessageProvider<LocationMessage> {

    private static final String TAG = "LocationMessageItemProvider";
    private Context mContext;

    public RceLocationMessageItemProvider() {
    }

    @Override
    public View newView(Context mContext, ViewGroup viewGroup) {
        this.mContext = mContext;
        View view = LayoutInflater.from(mContext).inflate(R.layout.rce_item_location_message, (ViewGroup) null);
        ViewHolder holder = new ViewHolder();
        holder.img = (AsyncImageView) view.findViewById(R.id.rc_img);
        holder.title = (TextView) view.findViewById(R.id.rc_content);
        holder.mLayout = (FrameLayout) view.findViewById(R.id.rc_layout);
        holder.bgImg = (ImageView) view.findViewById(R.id.rc_location_text_background);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, LocationMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        Uri imgUri = content.getImgUri();
        RLog.d("LocationMessageItemProvider", "uri = " + imgUri);
        // Only a local file URI is loaded into the thumbnail; a null URI or any other scheme, such
        // as http, shows the default drawable.
        if (imgUri != null && "file".equals(imgUri.getScheme())) {
            holder.img.setResource(imgUri);
        } else {
            holder.img.setDefaultDrawable();
        }

        // Keeps the title's current width and uses -2, WRAP_CONTENT, for its height; a fresh
        // params object is set on each bind, so a recycled view doesn't keep the other direction's
        // margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(holder.title.getLayoutParams().width, -2);
        params.gravity = Gravity.TOP;
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.mLayout.setBackgroundResource(R.drawable.comm_ic_bubble_right);
            params.leftMargin = 0;
            holder.title.setLayoutParams(params);
            holder.bgImg.setBackgroundColor(Color.parseColor("#DDE6FF"));
        } else {
            // Received bubbles shift the title right by 4dp converted to pixels, so at density 2.0
            // the margin is 8 px; sent bubbles reset it to 0.
            int offset = (int)(4.0F * v.getResources().getDisplayMetrics().density);
            params.leftMargin = offset;
            holder.title.setLayoutParams(params);
            holder.mLayout.setBackgroundResource(R.drawable.comm_ic_bubble_left);
            holder.bgImg.setBackgroundColor(Color.parseColor("#DDE6FF"));
        }

        holder.title.setText(content.getPoi());
    }

    /**
     * This overload returns null; the one taking a Context builds the summary from the
     * rc_message_content_location string.
     */
    @Override
    public Spannable getContentSummary(LocationMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, LocationMessage data) {
        String summary = context.getResources().getString(R.string.rc_message_content_location);
        return new SpannableString(summary);
    }

    @Override
    public void onItemClick(View view, int position, LocationMessage content, UIMessage message) {
        try {
            // The preview only opens when the default AMap location library is present
            Class<?> clazz = Class.forName("com.amap.api.netlocation.AMapNetworkLocationClient");
            // Class.forName does not return null, so when the class is missing the
            // ClassNotFoundException goes to the catch, which only logs, and nothing opens.
            if (clazz != null) {
                Intent intent = new Intent(view.getContext(), AMapPreviewActivity.class);
                // The whole LocationMessage content is passed under the location key.
                intent.putExtra("location", message.getContent());
                // FLAG_ACTIVITY_NEW_TASK is needed when the view's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        } catch (Exception e) {
            RLog.i("LocationMessageItemProvider", "Not default AMap Location");
            e.printStackTrace();
        }

    }

    /**
     * Holds the child views found once in newView, so bindView doesn't search the view tree again
     * for recycled rows.
     */
    private static class ViewHolder {
        AsyncImageView img;
        TextView title;
        FrameLayout mLayout;
        ImageView bgImg;

        private ViewHolder() {
        }
    }
}

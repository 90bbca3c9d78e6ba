/*
 * Shows a list of already created AsyncImageView objects in a RecyclerView, one per row, by moving
 * each existing view into the row's LinearLayout instead of binding data into new views. The list
 * comes from the two-argument constructor or from setAsyncImageViewList, which also refreshes
 * every row; with the one-argument constructor and no later set, the adapter reports zero rows.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.widget.AsyncImageView;

import java.util.List;

public class RTCCreatePinReceiptAdapter
        extends RecyclerView.Adapter<RTCCreatePinReceiptAdapter.RTCCreatePinReceiptViewHolder> {
    private Context context;
    private List<AsyncImageView> asyncImageViewList;

    public RTCCreatePinReceiptAdapter(Context context){
        this.context = context;
    }

    public RTCCreatePinReceiptAdapter(Context context, List<AsyncImageView> list) {
        this.context = context;
        this.asyncImageViewList = list;
    }

    public void setAsyncImageViewList(List<AsyncImageView> list) {
        this.asyncImageViewList = list;
        // A full refresh is needed because the whole list is replaced, so row counts and positions
        // may all change.
        notifyDataSetChanged();
    }

    @Override
    public RTCCreatePinReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_rtc_item_create_pin_receipt,parent,false);
        return new RTCCreatePinReceiptViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RTCCreatePinReceiptViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any list is supplied.
        return (null == asyncImageViewList) ? 0 : asyncImageViewList.size();
    }

    class RTCCreatePinReceiptViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linearLayout;

        RTCCreatePinReceiptViewHolder(View itemView) {
            super(itemView);
            this.linearLayout = itemView.findViewById(R.id.rtc_item_create_pin_receipt);
        }

        void bind(int index) {
            // Clears the image left from a previous row, since recycled holders still hold their
            // last view.
            linearLayout.removeAllViews();
            AsyncImageView imageView = asyncImageViewList.get(index);
            // An Android view can have only one parent, so the image is detached from wherever it
            // sits, possibly another row, before addView; otherwise addView throws
            // IllegalStateException.
            if (imageView.getParent() instanceof ViewGroup) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }
            linearLayout.addView(imageView);

        }
    }
}

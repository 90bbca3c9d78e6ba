/*
 * Builds the watermark text from cached account values and passes it, with one style preset per
 * type, to the shared Watermark, which adds the overlay to the activity. The visible type uses
 * domain plus name. The invisible type also appends the current time. Each call goes through
 * Watermark's chained setters and then show.
 */
package cn.rongcloud.watermark;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.TimeUtil;

public class WaterMarkManager {
    private WaterMarkManager(){

    }
    /**
     * Holder class, so the single manager is created when getInstance first reaches it.
     */
    static class Instance{
        private static WaterMarkManager manager = new WaterMarkManager();
    }
    public static WaterMarkManager getInstance(){
        return Instance.manager;
    }


    public void setWatermark(Activity activity, Watermark.WaterMarkType waterMarkType) {
        String domain =  CacheManager.getInstance().getCacheGetWayDomainAccount();
        String name = CacheManager.getInstance().getCacheGetWayAccountName();
        // The pattern puts no separator between the day and the hour.
        String time = TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(), "yyyy-MM-ddHH-mm-ss");
        String text;
        if(waterMarkType == Watermark.WaterMarkType.VISIBLE) {
            text = domain + name ;

        } else {
            text = domain + name + time ;
        }

        // Null cached values are concatenated as the text "null". Only two empty strings on the
        // visible path give empty text and skip the overlay.
        if(!TextUtils.isEmpty(text)) {
            setWatermark(activity, text, waterMarkType);
        }
    }

    private void setWatermark(Activity activity, String text,Watermark.WaterMarkType waterMarkType) {
        Watermark.DrawableConfig config = null;
        if(waterMarkType == Watermark.WaterMarkType.VISIBLE) {
            // Visible preset: small black text tilted -25 degrees at alpha 15 out of 255.
            config = new Watermark.DrawableConfig()
                    .setTextColor(Color.BLACK)
                    .setTextSize(10f)
                    .setRotation(-25)
                    .setAlpha(15);
        } else if(waterMarkType == Watermark.WaterMarkType.INVISIBLE){
            // Invisible preset: larger upright text at alpha 1 with a grey shadow config. No text
            // color is set, so it stays 0, which makes WatermarkINVisibleDrawable cycle through
            // its own three colors.
            config= new Watermark.DrawableConfig()
                    .setTextSize(18f)
                    .setRotation(0)
                    .setAlpha(1)
                    .setShadowConfig(new ShadowConfig(10f, 5, 5, Color.parseColor("#9A9A9A")));
        }
        // These setters change the process-wide Watermark instance, so all three must run before
        // show reads them.
        Watermark.getInstance()
                .setWaterMarkType(waterMarkType)
                .setWaterMarkText(text)
                .setWaterMarkConfig(config)
                .show(activity);
    }
}

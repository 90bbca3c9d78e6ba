/*
 * Shows a favorited text message with auto-linked text and decides what happens when a link is
 * tapped. An app-level conversation behavior listener is asked first, otherwise a conversation
 * click listener. If neither handles the link, an http or https link is opened in the library's
 * web view activity through an intent action. A tap on the item itself does nothing.
 */
package cn.rongcloud.rce.kit.ui.favorites.provider;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.message.TextMessage;

public class TextMessageFavoritesProvider  extends SimpleFavoritesDetailProvider {

  public TextMessageFavoritesProvider(Context context){

  }

  @Override
  public View newView(Context context, ViewGroup container) {
    return LayoutInflater.from(context).inflate(R.layout.rc_favorites_detail_texet_message, null);
  }

  @Override
  public void onItemLongClick(View v, UIFavoritesInfo data) {

  }

  @Override
  public void bindView(final View v, UIFavoritesInfo data) {
    TextMessage message = (TextMessage) data.getMessage().getContent();

    AutoLinkTextView textView = (AutoLinkTextView) v.findViewById(R.id.tv_favorites_detail_content);
    textView.setText(message.getContent());
    textView.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
      @Override
      public boolean onLinkClick(String link) {
        boolean handled = false;
        // Only one listener is asked. When a behavior listener exists, the click listener is never
        // consulted, even if the behavior listener returns false.
        RongIM.ConversationBehaviorListener mConversationBehaviorListener = RongContext.getInstance().getConversationBehaviorListener();
        RongIM.ConversationClickListener listener = RongContext.getInstance().getConversationClickListener();
        if (mConversationBehaviorListener != null) {
          handled = mConversationBehaviorListener.onMessageLinkClick(v.getContext(), link);

        } else if (listener != null) {
          handled = listener.onMessageLinkClick(v.getContext(), link, data.getMessage());
        }
        // fall back to the built-in web view when no listener handled the link
        if ((mConversationBehaviorListener == null && listener == null) || !handled) {
          String str = link.toLowerCase();
          // The match ignores case because it runs on a lowercased copy, but the url extra keeps
          // the original link. Other schemes, such as mailto:, stay unhandled and return false.
          if (str.startsWith("http") || str.startsWith("https")) {
            // setPackage limits the implicit action to this app's own package.
            Intent intent = new Intent("io.rong.imkit.intent.action.webview");
            intent.setPackage(v.getContext().getPackageName());
            intent.putExtra("url", link);
            v.getContext().startActivity(intent);
            handled = true;
          }
        }
        return handled;
      }
    }));
  }

  /**
   *
   * item 单击点击事件
   *
   * @param v    根据 bindView(View v) 改变后view
   * @param data 被操作的 data.getMessage() 为开发者传入的最原始的消息体
   */
  @Override
  public void onItemClick(View v, UIFavoritesInfo data) {

  }
}

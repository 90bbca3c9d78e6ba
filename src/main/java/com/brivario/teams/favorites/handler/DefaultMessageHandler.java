/*
 * Favorites handler for message types with no specific handling: encodeMessage and decodeMessage
 * are both empty, so such messages pass through unchanged.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * 非指定类型消息，默认消息处理类，即忽略
 */
public class DefaultMessageHandler extends FavoritesMessageHandler<MessageContent> {

  public DefaultMessageHandler(Context context) {
    super(context);
  }

  @Override
  public void encodeMessage(Message message) {

  }

  @Override
  public void decodeMessage(Message message, MessageContent content) {

  }
}

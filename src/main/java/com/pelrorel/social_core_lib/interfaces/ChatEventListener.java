/*
 * Declares one callback that receives a single ChatMessage on each call.
 */
package com.pelrorel.social_core_lib.interfaces;

import com.pelrorel.social_core_lib.chatutils.ChatMessage;

 public interface ChatEventListener{
    void onChatMessage(ChatMessage message);
}

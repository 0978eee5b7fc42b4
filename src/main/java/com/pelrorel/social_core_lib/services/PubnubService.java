/*
 * Keeps a PubNub client that publishes the user's outgoing chat messages and receives incoming
 * ones. Work arrives as Android Messages in handleMessage: code 2 builds or re-subscribes the
 * client for the signed-in user, 0 publishes a ChatMessage, and 3 and 4 add or drop one channel.
 * Code 2 must run before 0, because publishing uses the client that code 2 creates. Incoming
 * messages pass from the subscribe listener to handleIncomingMessage, which takes the GlobalData
 * mutex on a new thread, parses the JSON and branches by message type into API refreshes or into
 * routeIncomingMessage and deliverMessage. Those branches release the mutex when they drop a
 * message or finish with it, and they pass results to registered clients through
 * dispatchToClients.
 */
package com.pelrorel.social_core_lib.services;


import com.pelrorel.resources.R;
import android.os.Message;
import android.util.Log;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubService extends BaseService {
	
	/**
	 * Static, so it is shared by every instance of the service; it counts calls to
	 * subscribeToChannels and is used only in log lines.
	 */
	private static int subscriptionCount = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("PUBNUB", "PubnubService created...");
	}

	/**
	 * Nothing is torn down on stop; the client is destroyed only in onShutdown.
	 */
	@Override
	public void onStop() {
	}

	@Override
	public void onShutdown() {
		// The client goes with the service: left running, it takes the user's messages first and the
		// next service's client drops them as already seen, so no screen shows them.
		if(pubNub != null)
			pubNub.destroy();
	}

	@Override
	public void handleMessage(Message msg) {
		// The codes are 0 to publish a ChatMessage, 2 to set up for the current user, 3 to
		// subscribe one channel and 4 to unsubscribe one.
		if(msg.what == 0) {
			dispatchMessage((ChatMessage) msg.obj);
		} else if(msg.what == 2) {
			boolean connectionExisted = false;
			// If the signed-in user differs from the channel already set up, the existing client
			// is kept, but all of its subscriptions are dropped. For example, userChannel "a" with
			// user "b" leads to unsubscribeAll and reuse. If pubNub is null here,
			// connectionExisted stays false and a new client is built below.
			if(GlobalData.getInstance().getMySelf() != null && GlobalData.getInstance().getMySelf().getUserId() != null && this.userChannel != null && !GlobalData.getInstance().getMySelf().getUserId().equals(this.userChannel)) {
				//Remove the old subscriptions
				if(pubNub != null) {
					pubNub.unsubscribeAll(); connectionExisted = true;
				}
			} else if(GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().getUserId() == null || (this.userChannel != null && GlobalData.getInstance().getMySelf().getUserId().equals(this.userChannel))) {
				//Ignore
				return;
			}
			// The user id serves as the personal channel name, so direct messages that other users
			// publish to their receiverId arrive on this channel.
			userChannel = GlobalData.getInstance().getMySelf().getUserId();
			//Set up a pubnub client
			if(!connectionExisted) {
				HashMap<String, String> pnkeys = ConfigManager.getInstance().getConfig().getPubnubKeys();
				PNConfiguration pnConfiguration = new PNConfiguration();
				pnConfiguration.setSubscribeKey(pnkeys.get(AppConfig.Keys.subscribeKey));
				pnConfiguration.setPublishKey(pnkeys.get(AppConfig.Keys.publishKey));
				pnConfiguration.setSecretKey(pnkeys.get(AppConfig.Keys.secretKey));
				// An optional "origin" entry replaces the default host and also switches the
				// client to non-TLS connections.
				if(pnkeys.get("origin") != null) {
					pnConfiguration.setOrigin(pnkeys.get("origin"));
					pnConfiguration.setSecure(false);
				}
				pubNub = new PubNub(pnConfiguration);
			}
			subscribeToChannels();
		} else if(msg.what == 3) {
			subscribeChannel((String) msg.obj);
		} else if(msg.what == 4) {
			unsubscribeChannel((String) msg.obj);
		}
	}
	
	private void dispatchMessage(final ChatMessage chatMessage) {
		// Group messages go to the group's chat id channel, the same ids that subscribeToChannels
		// joins. Any other message goes to the receiver's user channel.
		if(chatMessage.getChatType() != ChatBoardItem.ChatType.GROUP) {
			publishToChannel(chatMessage, chatMessage.getReceiverId());
		} else {
			publishToChannel(chatMessage, chatMessage.getChatId());
		}
	}
	
	private void publishToChannel(final ChatMessage chatMessage, String channel) {
		// The payload is the message JSON serialized to a string, so receivers get a text value
		// that handleIncomingMessage parses back. A failed publish is only logged in debug mode
		// and is not retried.
		pubNub.publish()
	    	  .message(chatMessage.toJson().toString())
	    	  .channel(channel)
	    	  .async(new PNCallback<PNPublishResult>() {
                      @Override
                      public void onResponse(PNPublishResult result, PNStatus status) {
                          handleResult(result, status);
                      }

                      public void handleResult(PNPublishResult result, PNStatus status) {
                          if (status.isError()) {
                              if (AppPreferences.getInstance().isDebug(PubnubService.this))
                                  Log.d(getClass().getName(), "Error sending message");
                          }
                      }
                  });
	}
	
	/**
	 * Holds the user id that the current subscriptions were made for; handleMessage compares it
	 * with the signed-in user to decide between ignoring, switching users or setting up the
	 * client.
	 */
	private String userChannel = null;
	PubNub pubNub;
	private SubscribeCallback subscribeCallback = null;
	private void subscribeToChannels() {
		try {
	        //Subscribe
			Log.d(getClass().getName(), "Subscribed to pubnub stream: " + GlobalData.getInstance().getMySelf().getUserId() + " subscriptionsCount: " + (++subscriptionCount));
			// The previous listener is removed before the new one is added, so that a second setup
			// does not deliver every incoming message twice.
			if(subscribeCallback != null)
				pubNub.removeListener(subscribeCallback);
			subscribeCallback = new SubscribeCallback() {
				@Override
				public void status(PubNub pubnub, PNStatus status) {
					PNOperationType operation = status.getOperation();
					switch (operation) {
						// Here we can handle errors relating to subscribe
						// and unsubscribe operations.
						case PNSubscribeOperation:
						case PNUnsubscribeOperation:
							switch (status.getCategory()) {
								case PNDisconnectedCategory:
								case PNConnectedCategory:
								case PNReconnectedCategory:
									break;
								// Only an unexpected disconnect triggers a reconnect; the other
								// categories, and all other operations, are ignored.
								case PNUnexpectedDisconnectCategory:
									pubnub.reconnect();
									break;
							}
							break;
					}
				}

				@Override
				public void message(PubNub pubnub, PNMessageResult message) {
					handleIncomingMessage(message);
				}

				@Override
				public void presence(PubNub pubnub, PNPresenceEventResult presence) {

				}
			};
			pubNub.addListener(subscribeCallback);
			// The channel list is the user's own id plus the chat id of every group on the board
			// whose status is not DELETED, INACTIVE, REMOVED, CLOSED or LEFT.
			ArrayList<String> subscribers = new ArrayList<String>();
			subscribers.add(GlobalData.getInstance().getMySelf().getUserId());
			if(GlobalData.getInstance().getChatBoard() != null && GlobalData.getInstance().getChatBoard().getItems() != null) {
				for(ChatBoardItem item : GlobalData.getInstance().getChatBoard().getItems()) {
					if(item.getChatType() == ChatBoardItem.ChatType.GROUP && item.getStatus() != ChatBoardItem.Status.DELETED && item.getStatus() != ChatBoardItem.Status.INACTIVE && item.getStatus() != ChatBoardItem.Status.REMOVED && item.getStatus() != ChatBoardItem.Status.CLOSED && item.getStatus() != ChatBoardItem.Status.LEFT) {
						subscribers.add(item.getChatId());
						if(AppPreferences.getInstance().isDebug(getApplicationContext())) {
							Log.d(getClass().getName(), "Added channel for group: " + item.getChatId());
						}
					}
				}
			}
			pubNub.subscribe()
					.channels(subscribers)
					.execute();
		} catch (Exception e) {
			// Any exception, such as a null MySelf, is printed and swallowed, which can leave the
			// client without subscriptions.
			e.printStackTrace();
		}
	}
		
	public void subscribeChannel(String channel) {
		// This does nothing before code 2 has built the client, or when the channel is already
		// subscribed.
		if(pubNub != null && !pubNub.getSubscribedChannels().contains(channel)) {
			pubNub.subscribe()
					.channels(Arrays.asList(channel))
					.execute();
		}
	}
	
	public void unsubscribeChannel(String channel) {
		if(pubNub != null) {
			pubNub.unsubscribe()
					.channels(Arrays.asList(channel))
					.execute();
		}
	}
	
	private void handleIncomingMessage(final PNMessageResult message) {
		// Each incoming message gets its own thread, so blocking on the mutex does not hold up the
		// PubNub callback.
		Thread handlerThread = new Thread(new Runnable(){
			public void run() {
				// Messages that arrive while GlobalData's isLoading is false are dropped without
				// touching the mutex.
				if(GlobalData.getInstance().isLoading()) {
					if(AppPreferences.getInstance().isDebug(PubnubService.this))
						Log.d(getClass().getName(), "subscriptionsCount: " + subscriptionCount);
					try {
						// The mutex serializes handling across message threads. If the wait is
						// interrupted, the stack trace is printed and processing continues anyway.
						GlobalData.getInstance().getMutex().acquire();
						Log.d(getClass().getName(), "mutex handler acquired ");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						ChatMessage chatMessage = new ChatMessage();
						JSONObject msg = null;
						// textValue is non-null when the payload is a JSON string, which is how
						// publishToChannel sends it. Otherwise the payload is an object node, and
						// its toString form is parsed instead.
						if(message.getMessage().textValue() != null) {
							msg = new JSONObject(message.getMessage().textValue().trim());
							chatMessage.updateFromJson(msg);
						} else {
							msg = new JSONObject(message.getMessage().toString().trim());
							chatMessage.updateFromJson(msg);
						}
						// The user's own echoed messages, and any message that arrives while
						// MySelf is null, fall through to the final else.
						if(GlobalData.getInstance().getMySelf() != null && !chatMessage.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
							// Built once up front, so the asynchronous callbacks below can forward
							// the same what-0 message to clients after their reloads.
							final Message queuedMessage = Message.obtain(null, 0, chatMessage);
							//INSERT IT TO THE BOARD IF IT DOESN'T EXIST
							//AND NON-TYPING NOTIFICATION, AND THEN ROUTE IT OUT
							if(chatMessage.getType() == ChatMessage.MessageType.NEW_NOTIFICATION) {
								if(AppPreferences.getInstance().isDebug(PubnubService.this))
									Log.i(getClass().getName(), "mutex "+chatMessage.getType().toString());
								// For NEW_NOTIFICATION, the notification list is reloaded; on
								// success the receive sound plays and the mutex is released before
								// clients are notified.
								ApiClient.getInstance().loadNotifications(PubnubService.this, new ApiClient.ConfirmCallback() {
									@Override
									public void onComplete() {
										AppUtils.playSound(PubnubService.this, R.raw.chat_messenger_receive, 0);
										
										GlobalData.getInstance().releaseMutex();
										dispatchToClients(queuedMessage);
									}
							
									@Override
									public void onError(int errorCode) {
										GlobalData.getInstance().releaseMutex();
									}		        	
								});
							} else if(chatMessage.getType() == ChatMessage.MessageType.USER_PROFILE_CHANGED) {
								// For USER_PROFILE_CHANGED, the user's own profile is fetched
								// again and replaces MySelf before clients are notified.
								ApiClient.getInstance().fetchMySelf(PubnubService.this, GlobalData.getInstance().getMySelf().getUserId(), new ApiClient.MySelfCallback() {
	
									@Override
									public void onError(int execptionId) {
										GlobalData.getInstance().releaseMutex();
									}
	
									@Override
									public void onResult(WPRFetisher result) {
										GlobalData.getInstance().setMySelf((MySelf) result);
										dispatchToClients(queuedMessage);
										GlobalData.getInstance().releaseMutex();
									}
									
								}, new ApiClient.CountIntCallback(){
	
									@Override
									public void onError(int execptionId) {
										GlobalData.getInstance().releaseMutex();
									}
									
								});
							} else if(chatMessage.getType() == ChatMessage.MessageType.REFRESH_CHAT) {
								// For REFRESH_CHAT, the chat is synced, then the board is cleared
								// and reloaded from scratch. The sound plays only if the board
								// grew: 5 items before and 6 after plays it, while 5 and 5 does
								// not.
								ApiClient.getInstance().syncChat(PubnubService.this, true, new ApiClient.ChatSyncCallback(){
	
									@Override
									public void onSuccess() {
										final int previousItemCount = GlobalData.getInstance().getChatBoard().getItemCount();
										//Reset board.
										GlobalData.getInstance().getChatBoard().clearItems();
										//Reload the chat-board. (Hard, destructive reset of the board)
										ApiClient.getInstance().loadChatBoard(PubnubService.this, new ApiClient.BoardLoadedCallback() {
											@Override
											public void onComplete() {
												if(GlobalData.getInstance().getChatBoard().getItemCount() > previousItemCount) {
													AppUtils.playSound(PubnubService.this, R.raw.chat_messenger_receive, 0);
												}
												
												dispatchToClients(queuedMessage);
												GlobalData.getInstance().releaseMutex();
											}
									
											@Override
											public void onError(int errorCode) {
												GlobalData.getInstance().releaseMutex();
											}		        	
										}, new ApiClient.BoardLoadCallback(){
	
											@Override
											public void onError(int execptionId) {
												GlobalData.getInstance().releaseMutex();
											}
											
										});
									}
	
									@Override
									public void onError(int exceptionId) {
										GlobalData.getInstance().releaseMutex();
									}
									
								},new ApiClient.ExecuteErrorListener() {
									@Override
									public void onError(int execptionId) {
										GlobalData.getInstance().releaseMutex();
									}
								});
							} else if(!chatMessage.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId()) && ChatCache.getInstance().getChats().containsKey(chatMessage.getChatId()) && !(ChatCache.getInstance().getChats().get(chatMessage.getChatId()).getMessages().size() == 0) && ChatCache.getInstance().getChats().get(chatMessage.getChatId()).getMessages().get(0).getMessageId() != null && ChatCache.getInstance().getChats().get(chatMessage.getChatId()).getMessages().get(0).getMessageId().equals(chatMessage.getMessageId())) {
								//PREVENT DUPS:
								if(AppPreferences.getInstance().isDebug(PubnubService.this))
									Log.d(this.getClass().getName(), "Ignoring message with duplicate id");
								// The duplicate test looks only at the cached chat's message at
								// index 0. For example, a cached list that starts with id m7
								// causes an incoming m7 to be dropped.
								GlobalData.getInstance().releaseMutex();
							} else if(GlobalData.getInstance().getChatBoard() == null) {
								// With no board loaded, the message is dropped.
								GlobalData.getInstance().releaseMutex();
							} else if(chatMessage.isRegularMessage() && chatMessage.getChatId() != null && GlobalData.getInstance().getChatBoard().findItem(chatMessage.getChatId()) == null) {
								// This handles a regular message for a chat that is missing from
								// the board. A typing signal for such a chat is dropped; any other
								// message first reloads the board, then is routed with needsWrite
								// set to false on success and true on failure.
								if(chatMessage.getType() == ChatMessage.MessageType.TYPING) {
									GlobalData.getInstance().releaseMutex();
								} else {
									//Reload the board.
									ApiClient.getInstance().loadChatBoard(PubnubService.this, new ApiClient.BoardLoadedCallback() {
										@Override
										public void onComplete() {
											routeIncomingMessage(chatMessage, false);
										}
								
										@Override
										public void onError(int errorCode) {
											routeIncomingMessage(chatMessage, true);
										}		        	
									}, new ApiClient.BoardLoadCallback(){
				
										@Override
										public void onError(int execptionId) {
											routeIncomingMessage(chatMessage, true);
										}
										
									});
								}
							} else {
								// A message for a chat already on the board is routed with
								// needsWrite set to true.
								routeIncomingMessage(chatMessage, true);
							}
						} else {
							//Ignore own messages
							GlobalData.getInstance().releaseMutex();
						}
					} catch (JSONException e) {
						// Unparseable payloads are dropped, with the stack trace shown only in
						// debug mode.
						if(AppPreferences.getInstance().isDebug(PubnubService.this))
							e.printStackTrace();
						GlobalData.getInstance().releaseMutex();
					}
				}
			}
		});
		handlerThread.start();
	}
	
	/**
	 * Tone and typing messages only go to clients and are never stored on the board or in the
	 * cache. Everything else goes to deliverMessage.
	 */
	private void routeIncomingMessage(ChatMessage chatMessage, boolean needsWrite) {
		if(AppPreferences.getInstance().isDebug(this) && chatMessage.getType() != null) {
			Log.i(this.getClass().getName(), "mutex "+chatMessage.getType().toString());
		}
		if(chatMessage.getType()==ChatMessage.MessageType.VIDEO_TONE || chatMessage.getType()==ChatMessage.MessageType.VOICE_TONE || chatMessage.getType()==ChatMessage.MessageType.TYPING) {
			if(!this.clients.isEmpty()) {
				// After dispatch, only TYPING releases the mutex here; VIDEO_TONE and VOICE_TONE
				// leave it held.
				dispatchToClients(Message.obtain(null, 0, chatMessage));
				if(chatMessage.getType()!=ChatMessage.MessageType.VIDEO_TONE && chatMessage.getType()!=ChatMessage.MessageType.VOICE_TONE)
					GlobalData.getInstance().releaseMutex();
			} else {
				// With no clients registered, the mutex is released right away, so the next
				// message thread can proceed.
				if(AppPreferences.getInstance().isDebug(this))
					Log.d(getClass().getName(), "Releasing mutex since there are no registered clients to take the message");
				GlobalData.getInstance().releaseMutex();
			}
		} else {
			deliverMessage(chatMessage, needsWrite);
		}
	}

	private void deliverMessage(ChatMessage chatMessage, boolean needsWrite) {
		// needsWrite is passed on to the board. DELETE_CHAT updates the board but skips the
		// message cache.
		GlobalData.getInstance().getChatBoard().addMessage(this, chatMessage, needsWrite);
		if(chatMessage.getType() != ChatMessage.MessageType.DELETE_CHAT)
			ChatCache.getInstance().storeMessage(this, chatMessage);//save and add to cache
		if(!this.clients.isEmpty()) {
			dispatchToClients(Message.obtain(null, 0, chatMessage));
			// When clients exist, VIDEO_CALL and VOICE_CALL leave the mutex held after dispatch;
			// all other types release it here.
			if(chatMessage.getType()!=ChatMessage.MessageType.VIDEO_CALL && chatMessage.getType()!=ChatMessage.MessageType.VOICE_CALL)
				GlobalData.getInstance().releaseMutex();
		} else {
			if(AppPreferences.getInstance().isDebug(this))
				Log.d(getClass().getName(), "Releasing mutex since there are no registered clients to take the message");
			GlobalData.getInstance().releaseMutex();
		}
	}		
}

/*
 * Sends and receives the app's JSON-encoded packets as XMPP chat messages over a single TCP
 * connection, and turns incoming ones into UI callbacks, activity launches and replies. connect()
 * builds a fresh connection per login and starts a reader thread that runs run(), which pulls each
 * message, parses its body and passes it to handlePacket(). handlePacket() drives a chat state
 * machine held in chatStatus and in the sent and pending request lists, and sends busy or start
 * replies on the reader thread. Every listener callback is posted through a Handler, so it runs on
 * the thread that built the object. The public send methods wrap a packet in a chat message
 * addressed to the peer's JID and report only whether the send went out.
 */
package com.ixlefen.meeting.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketSubType;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketType;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * connect() runs run() on a new Thread wrapped around this object, so the reader loop runs there
 * and not on this Thread instance.
 */
public class XmppEndPoint extends Thread {
    private MyApplication app;

    private String serverName;
    private String loginName;
    private String password;
    private String resource;
    private XMPPTCPConnectionConfiguration connectionConfig;
    private XMPPTCPConnection connection;

    /**
     * States of the one-to-one chat handshake; handlePacket() picks its handling from the current
     * value, and endChat() moves Chatting back to Ready.
     */
    public enum ChatStatus {
        ChatStatus_None,
        ChatStatus_Ready,
        ChatStatus_Sender_WaitAcept, // 发送出一些聊天邀请
        ChatStatus_WaitAccept, // 收到一些聊天邀请,未处理
        ChatStatus_WaitStart, // 接受了邀请,等待开始
        ChatStatus_Chatting, // 聊天中		
    }
	
    private volatile ChatStatus chatStatus; // set by the reader thread and the UI thread
    /**
     * Users this side has invited and is still waiting on; a busy or refuse reply removes its
     * sender, and an incoming request clears the whole list.
     */
    private ArrayList<UserInfo> sentRequests = new ArrayList<>();
    /**
     * Index-aligned with pendingRequestFlags: each place that adds a requester here adds its flag
     * there in the same step.
     */
    private ArrayList<UserInfo> pendingRequests = new ArrayList<>();
    /**
     * 1 when the request packet carried non-empty content, else 0.
     */
    private ArrayList<Integer> pendingRequestFlags = new ArrayList<>();
    /**
     * Created in the constructor, so it posts to that thread's Looper; every listener call and
     * toast in this class goes through it.
     */
    private Handler handler;
    private ChatNotifier chatEventListener;
    private ChatEventListener randomVideoListener;
    private XmppStateListener videoRequestListener;
    private GroupMessageListener videoReplyListener;
    /**
     * Called in list order for each direct message; duplicates are allowed, so a listener added
     * twice is called twice.
     */
    private ArrayList<ChatMessageListener> messageListeners = new ArrayList<>(); 
    private ArrayList<IncomingDeleteListener> controlListeners = new ArrayList<>(); 
    private UserStatusListener chatReplyListener;
	private UserEventListener chatRequestListener;
	private MediaProgressListener giftListener;
	
    /**
     * Only stored by setCallState() and read back by the getters below.
     */
    private boolean callActive;
    private UserInfo callPeer;
    /**
     * When null, sendChatEndedNotice() sends nothing.
     */
    private MultiUserChat multiUserChat;
    /**
     * Read on the handler thread to refuse incoming video and random-video requests with a reject
     * packet.
     */
    public boolean inVideoCall = false;
    private volatile Thread reader; // the thread that reads the current connection's messages


    @Override
    public void run(){
        // Only Message stanzas reach the collector; the AndFilter wraps this single type filter.
        AndFilter packetFilter = new AndFilter(new PacketTypeFilter(Message.class));
        final XMPPTCPConnection connection = this.connection; // the connection this reader was started for
        PacketCollector collector = connection.createPacketCollector(packetFilter);
        while (connection == this.connection && reader == Thread.currentThread()) { // a later connect or a disconnect ends this reader
            Packet packet;
            try {
                // Blocks until the connection delivers the next matching message.
                packet = collector.nextResult();
            } catch (Exception e) {
                // A failed wait does not end the reader; the loop condition is checked again.
                continue;
            }
            if (packet != null && packet instanceof Message) {
                Message message = (Message) packet;
                if ( message != null && message.getBody() != null ) {
                    System.out.println(
                            "Received message from "
                                    + packet.getFrom()
                                    + " : "
                                    + ((message != null) ? message.getBody() : "NULL"));

                    if (message.getBody() != null) {
                        // A body that does not parse as an XmppPacket gives null and is dropped.
                        final XmppPacket p = XmppPacket.parse(message.getBody());
                        if (p != null)
                            handlePacket(p);
                    }
                }
            }
            try {
                // An interrupt here, for example from disconnect(), ends the loop through the
                // catch below.
                sleep(10);
            }catch(InterruptedException e){
                e.printStackTrace();
                break;
            }
        }
        // Releases the collector so it stops queuing messages for a reader that has gone.
        collector.cancel();
    }


    // android must have a Context to construct, then the event will internal using a handler to post to its run thread.
    public XmppEndPoint(Context context, String server, int port, String resource) {
    	// Uses the application context so the object can outlive the Context passed in;
    	// handlePacket() reads myInfo and messageDatabase from it.
    	this.app = (MyApplication)context.getApplicationContext();
        this.serverName = server;
        this.resource = resource;
        
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // The server string is both the XMPP service name and the host to dial, and getJid()
        // appends it as the domain.
        builder.setServiceName(server);
        builder.setHost(server);
        builder.setPort(port);
        // The connection fails unless TLS can be negotiated.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        // Waits up to 60000 ms, that is 60 seconds, to open the socket; connect() uses the same
        // value for reply timeouts.
        builder.setConnectTimeout(60000);
        connectionConfig = builder.build();
        
        chatStatus = ChatStatus.ChatStatus_None;
        
        // create a handle to post events to ui thread
        handler = new Handler();
    }

    /**
     * Synchronized so two logins cannot build connections at the same time. It returns true
     * without reconnecting when the current connection is already authenticated with the same name
     * and password; otherwise it replaces the connection and returns whether it is authenticated
     * once connect() returns, and false on any exception.
     */
    public synchronized boolean connect(String username, String password) {
        if (connection != null && connection.isAuthenticated() && username.equals(loginName) && password.equals(this.password))
            return true; // already logged in as this user: the connection stays
    	this.loginName = username;
    	this.password = password;

        boolean loggedIn = false;

        // Closing first and clearing reader makes the old reader's loop condition fail, so two
        // readers do not handle the same messages.
        disconnect(); // the connection of an earlier connect, if any
        connection = new XMPPTCPConnection(connectionConfig);
        // Smack waits up to 60 seconds for a reply before failing a request such as login.
        connection.setPacketReplyTimeout(60000);

        try {
        	connection.addConnectionListener(new ConnectionListener() {
				@Override
				public void connected(XMPPConnection connection) {
					// log in once connected
                	try {
        				// Logs in with the credentials stored by connect(); a failed login is only
        				// printed, and ping and reconnection are still set up below.
        				XmppEndPoint.this.connection.login(loginName, XmppEndPoint.this.password);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                    PingManager pingManager = PingManager.getInstanceFor(connection);
                    // Pings the server every 180 seconds to keep the connection alive and notice
                    // when it drops.
                    pingManager.setPingInterval(180);
                    ReconnectionManager manager = ReconnectionManager.getInstanceFor(XmppEndPoint.this.connection);
                    // Lets Smack reconnect on its own after an error, which then triggers
                    // reconnectionSuccessful() below.
                    manager.enableAutomaticReconnection();
				}

				@Override
				public void authenticated(XMPPConnection connection, boolean resumed) {
				}

				@Override
				public void connectionClosed() {
				}

				@Override
				public void connectionClosedOnError(Exception e) {
				}

				@Override
				public void reconnectingIn(int seconds) {
				}

				@Override
				public void reconnectionFailed(Exception e) {
				}

				@Override
				public void reconnectionSuccessful() {
                    try {
                        // After an automatic reconnect, logs in again with the stored credentials
                        // on the current connection field.
                        connection.login(loginName, XmppEndPoint.this.password);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
        	});

            reader = new Thread(this);
            reader.start(); // one reader per connection (connect can be made again), collecting before the first message

            connection.connect();

            loggedIn = connection.isAuthenticated(); // the listener above logs in during connect
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return loggedIn;
    }


	/**
	 * Closes the current connection if it is open and detaches the reader. If closing throws, it
	 * returns before the reader is touched.
	 */
	public void disconnect() {
        if (connection != null && connection.isConnected()) {
           try {
               connection.disconnect();
           }catch(Exception e){
               return;
           }
        }		
        if (reader != null)
            reader.interrupt(); // ends a pausing reader; one waiting for a message ends when the wait returns
        // With reader null, the running reader's loop condition fails on its next check.
        reader = null;
    }

    public void addControlListener(IncomingDeleteListener listener) {
        controlListeners.add(listener);
    }

    public void removeControlListener(IncomingDeleteListener listener) {
        controlListeners.remove(listener);
    }

    public void addMessageListener(ChatMessageListener listener) {
    	messageListeners.add(listener);
    }

    /**
     * Inserting at a low index makes this listener hear each message before the ones already
     * added.
     */
    public void addMessageListener(int index, ChatMessageListener listener) {
    	messageListeners.add(index, listener);
    }
    
    /**
     * ArrayList.remove(Object) drops only the first equal entry.
     */
    public void removeMessageListener(ChatMessageListener listener) {
    	messageListeners.remove(listener);
    }
    
    public void setChatEventListener(ChatNotifier listener) {
    	chatEventListener = listener;
    }
    

    public void setRandomVideoListener(ChatEventListener listener) {
    	randomVideoListener = listener;
    }
        
    public void setVideoRequestListener(XmppStateListener listener) {
    	videoRequestListener = listener;
    }

    public void setVideoReplyListener(GroupMessageListener listener) {
        videoReplyListener = listener;
    }

    public void setGiftListener(MediaProgressListener listener) {
    	giftListener = listener;
    }
    
    /**
     * Pure bookkeeping for callers; handlePacket() reads inVideoCall, not these fields.
     */
    public void setCallState(boolean active, UserInfo peer) {
    	this.callActive = active;
    	this.callPeer = peer;
    }
    
    public boolean isCallActive() {
    	return this.callActive;
    }

    public UserInfo getCallPeer() {
    	return this.callPeer;
    }
    
    ///////////////////////////////////   video chat   ///////////////////////////////////
    
    private void handlePacket(final XmppPacket packet) {
    	final MyApplication app = this.app;
    	// Drops packets whose sender is this user, so echoes of one's own messages start no
    	// handling.
    	if (packet.fromUser != null && packet.fromUser.userId == app.myInfo.userId)
    		return;

    	if (packet.type == XmppPacket.PacketType.PacketType_Chat) {  // handle packet for chating
    		// status-sender-waitAccept,status-waitAccept,status-waitStart,status-chatting
    		switch (chatStatus) {
    			// In None, every chat packet is dropped.
    			case ChatStatus_None: // abandon this packet
    				break;
    			case ChatStatus_Ready:
    				if (packet.type == PacketType.PacketType_Chat 
    						&& packet.subType == PacketSubType.PacketSubType_Chat_Request) {
    					// The requester is queued along with its content flag, and the state
    					// becomes WaitAccept so that later requests queue too.
    					pendingRequests.add(packet.fromUser);
    					pendingRequestFlags.add(packet.content.isEmpty() ? 0 : 1);
    					handler.post(new Runnable() {
							@Override
							public void run() {
				    			if (chatRequestListener != null)
				    				chatRequestListener.onChatRequest(packet.fromUser);
							}    						
    					});
    					chatStatus = ChatStatus.ChatStatus_WaitAccept;
    				}
    				break;
    			case ChatStatus_Sender_WaitAcept:
					if (packet.type == PacketType.PacketType_Chat
							&& (packet.subType == PacketSubType.PacketSubType_Chat_Busy 
							|| packet.subType == PacketSubType.PacketSubType_Chat_Refuse)
							&& app.myInfo.userId == packet.toUser.userId) 
					{
						// Finds the replying user in sentRequests by userId. Example: list [5, 9]
						// and a busy reply from 9 gives i = 1, which is removed, leaving [5]; a
						// reply from 7 stops at i = 2, equal to the size, so nothing is removed.
						int i=0;
						for (i=0; i<sentRequests.size(); i++) {
							UserInfo u = sentRequests.get(i);
							if (u.userId == packet.fromUser.userId)
								break;
						}
						if (i < sentRequests.size())
							sentRequests.remove(i);
						// The state returns to Ready only once every invited user has answered
						// busy or refused; the UI is told about each reply either way.
						if (sentRequests.isEmpty()) {
    						chatStatus = ChatStatus.ChatStatus_Ready;
    					}
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (chatReplyListener != null) {		
									if (packet.subType == PacketSubType.PacketSubType_Chat_Busy)
										chatReplyListener.onChatBusy(packet.fromUser);
									else if (packet.subType == PacketSubType.PacketSubType_Chat_Refuse)
										chatReplyListener.onChatRefused(packet.fromUser); 
								}
							}  						
						});
					}  // accept,means who accept the chat equals to the toUser of the packet
					else if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Accept
							&& app.myInfo.userId == packet.toUser.userId) {
						// The first accept wins: the state moves to Chatting before replying, so a
						// second accept arriving later gets a busy reply.
						chatStatus = ChatStatus.ChatStatus_Chatting;

						// 1 when the accept carried content; it is passed to onChatAccepted() as
						// true.
						final int flag = packet.content.isEmpty() ? 0 : 1;
						
						// Answers the acceptor with a Start packet that echoes the accept's
						// content; if the connection is down, the method returns with the state
						// already Chatting and no callback posted.
						XmppPacket p = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Start,
								app.myInfo, packet.fromUser, packet.content);
						Message msg = new Message();
						msg.setType(Message.Type.chat);
						msg.setTo(getJid(packet.fromUser));
						msg.setBody(p.toJsonString());
						try {
							connection.sendPacket(msg);
						} catch (NotConnectedException e) {
							return;
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								if (chatReplyListener != null) {		
									chatReplyListener.onChatAccepted(packet.fromUser, (flag==1)); 
								}
							}  						
						});
					}  
					// a chat request from anyone clears the sent requests
					else if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Request) {
						// A request that arrives while this side is still inviting cancels all its
						// own invitations and moves to answering the incoming one.
						sentRequests.clear();
    					pendingRequests.add(packet.fromUser);
						pendingRequestFlags.add(packet.content.isEmpty() ? 0 : 1);

						handler.post(new Runnable() {
							@Override
							public void run() {
								if (chatRequestListener != null)
									chatRequestListener.onChatRequest(packet.fromUser);
							}  						
						});
						
						chatStatus = ChatStatus.ChatStatus_WaitAccept;
					}
					break;
    			case ChatStatus_WaitAccept:
					if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Request) {
    					// Further requests join the queue; the state stays WaitAccept.
    					pendingRequests.add(packet.fromUser);
						pendingRequestFlags.add(packet.content.isEmpty() ? 0 : 1);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (chatRequestListener != null) {
									chatRequestListener.onChatRequest(packet.fromUser);
								}
							}  						
						});
    					
						chatStatus = ChatStatus.ChatStatus_WaitAccept;
					}
					else if (packet.type == PacketType.PacketType_Chat
						&& packet.subType == PacketSubType.PacketSubType_Chat_Accept
						&& app.myInfo.userId == packet.toUser.userId) {
						// An accept that arrives while this side is still deciding on requests is
						// answered busy.
						XmppPacket p = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy,
								app.myInfo, packet.fromUser);
						Message msg = new Message();
						msg.setType(Message.Type.chat);
						msg.setTo(getJid(packet.fromUser));
						msg.setBody(p.toJsonString());
						try {
							connection.sendPacket(msg);
						} catch (NotConnectedException e) {
							return;
						}
					}
					break;
    			case ChatStatus_WaitStart:
					// While waiting for Start, any new request addressed to this user is answered
					// busy.
					if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Request
							&& app.myInfo.userId == packet.toUser.userId) {
						XmppPacket p = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy,
								app.myInfo, packet.fromUser);
						Message msg = new Message();
						msg.setType(Message.Type.chat);
						msg.setTo(getJid(packet.fromUser));
						msg.setBody(p.toJsonString());
						try {
							connection.sendPacket(msg);
						} catch (NotConnectedException e) {
							return;
						}
					}
					else if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Busy
							&& app.myInfo.userId == packet.toUser.userId) {
						// The peer turned out busy, so the state returns to Ready and a toast
						// shows the peer's nickname through the xmpp_05 format string.
						chatStatus = ChatStatus.ChatStatus_Ready;
						showToast(String.format(app.getString(R.string.xmpp_05), packet.fromUser.nickname));
					}
					else if (packet.type == PacketType.PacketType_Chat
							&& packet.subType == PacketSubType.PacketSubType_Chat_Start
							&& app.myInfo.userId == packet.toUser.userId) {
						// The Start packet completes the handshake begun by this side's accept.
						chatStatus = ChatStatus.ChatStatus_Chatting;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (chatRequestListener != null)
									chatRequestListener.onChatStarted(packet.fromUser);
							}  						
						});
					}
    				break;
    			case ChatStatus_Chatting:
    				// While chatting, requests and accepts addressed to this user get an automatic
    				// busy reply.
    				if (packet.type == PacketType.PacketType_Chat
    						&& (packet.subType == PacketSubType.PacketSubType_Chat_Request
    						|| packet.subType == PacketSubType.PacketSubType_Chat_Accept)
    						&& app.myInfo.userId == packet.toUser.userId) {
    					// reply with busy
						XmppPacket p = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy,
								app.myInfo, packet.fromUser);
						Message msg = new Message();
						msg.setType(Message.Type.chat);
						msg.setTo(getJid(packet.fromUser));
						msg.setBody(p.toJsonString());
						try {
							connection.sendPacket(msg);
						} catch (NotConnectedException e) {
							return;
						}
    				}
    				else if (packet.type == PacketType.PacketType_Chat
    						&& packet.subType == PacketSubType.PacketSubType_Chat_End
    						&& app.myInfo.userId == packet.toUser.userId) {
						// An End from the peer returns to Ready before the toast and the
						// onChatEnd() callback.
						chatStatus = ChatStatus.ChatStatus_Ready;
						showToast(String.format(app.getString(R.string.xmpp_04), packet.fromUser.nickname));
	    				
    					handler.post(new Runnable() {
							@Override
							public void run() {
					    		if (chatEventListener != null)
					    			chatEventListener.onChatEnd(packet.fromUser);
							}    						
    					});
    				}
    				else if (packet.type == PacketType.PacketType_Chat
    						&& packet.subType == PacketSubType.PacketSubType_Chat_Text
    						&& app.myInfo.userId == packet.toUser.userId) {
    					// Text and image packets reach chatEventListener only while the state is
    					// Chatting; in other states they are dropped.
    					handler.post(new Runnable() {
							@Override
							public void run() {
					    		if (chatEventListener != null)
					    			chatEventListener.onChatMessage(packet.fromUser, packet.content);
							}    						
    					});
    				}
    				else if (packet.type == PacketType.PacketType_Chat
    						&& packet.subType == PacketSubType.PacketSubType_Chat_Image
    						&& app.myInfo.userId == packet.toUser.userId) {
    					handler.post(new Runnable() {
							@Override
							public void run() {
					    		if (chatEventListener != null)
					    			chatEventListener.onChatNotice(packet.fromUser, packet.content);
							}    						
    					});
    				}
    				break;
    			default:
    				break;
    		}
    	}
    	

    	
    	// Direct messages bypass the chat state machine; only packets addressed to this user are
    	// handled.
    	if (packet.type == PacketType.PacketType_Message 
    			&& app.myInfo.userId == packet.toUser.userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
	    			// The block check runs on the handler thread; a blocked sender's message
	    			// reaches no listener, and unknown subtypes call nothing.
	    			if (!app.messageDatabase.isBlocked(packet.fromUser)) {
	    				for(ChatMessageListener listener : messageListeners) {
	    					if (packet.subType == PacketSubType.PacketSubType_Message_Text) {
	    						listener.onTextMessage(packet.fromUser, packet.content);
	    					}
	    					else if (packet.subType == PacketSubType.PacketSubType_Message_Image) {
	    						listener.onImageMessage(packet.fromUser, packet.content);
	    					}
							else if (packet.subType == PacketSubType.PacketSubType_Message_Emoticon) {
								listener.onEmoticonMessage(packet.fromUser, packet.content);
							}
	    				}
	    			}
				}
			});
    	}
    	
    	// Video packets addressed to this user are handled on the handler thread, whatever
    	// chatStatus holds.
    	if (packet.type == PacketType.PacketType_Video 
    			&& app.myInfo.userId == packet.toUser.userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
	    			// A blocked sender gets an automatic reject with "busy" for any video subtype.
	    			if (app.messageDatabase.isBlocked(packet.fromUser)) {
	    				rejectVideo(packet.fromUser, "busy");
	    			}
	    			else {
				    	if (packet.subType == PacketSubType.PacketSubType_Video_Request) {
				    		// avoid video request while in video call
							if (inVideoCall) {
								// During a video call, a new request is refused at once.
								rejectVideo(packet.fromUser, "busy");
							}else if(app.myInfo.isVip){
                                // For a VIP receiver, the call is recorded, an event is posted and
                                // the message listeners get the video_03 text before the age
                                // check, so even a stale request leaves a record.
                                app.messageDatabase.addVCall(packet.fromUser, 1);
                                EventBus.getDefault().post(new AppEvents.NotifyChangedEvent(false));
                                for(ChatMessageListener listener : messageListeners) {
                                    listener.onTextMessage(packet.fromUser, app.getString(R.string.video_03));
                                }
                                // ignore video requests older than one hour
                                boolean overTime  = false;
                                // packet.timestamp is compared in milliseconds. Example: a request
                                // sent 3,600,000 ms ago meets the limit exactly and is treated as
                                // stale.
                                if(System.currentTimeMillis()-packet.timestamp >= 3600*1000){
                                   overTime = true;
                                }
                                // A stale request gets no reply and no activity.
                                if(!overTime)
                                {
                                    // while in random video, only some users take the call
                                    if(!VideoRandomActivity.isRunning || app.myInfo.sex==1 || app.myInfo.distance>1500){
                                        // android-go into call recv activity
                                        VideoCallRecvActivity.isRunning = true;
                                        // FLAG_ACTIVITY_NEW_TASK is required because the activity
                                        // is started from the application context, not from an
                                        // activity.
                                        Intent intent = new  Intent(app, VideoCallRecvActivity.class);
                                        intent.putExtra("user", packet.fromUser);
                                        intent.putExtra("room_id", packet.content);
                                        intent.putExtra("isInRandom",VideoRandomActivity.isRunning);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        app.startActivity(intent);
                                    }else{
                                        // While the random-video screen runs and neither the sex
                                        // nor the distance test passes, the request is refused.
                                        rejectVideo(packet.fromUser, "busy");
                                    }
                                }
							}else{
								// Non-VIP receivers refuse every video request.
								rejectVideo(packet.fromUser, "busy");
							}

				    	}
				    	else if (packet.subType == PacketSubType.PacketSubType_Video_Accept) {
			    			if (videoReplyListener != null)
				    			videoReplyListener.onVideoAccepted(packet.fromUser, packet.content);
				    	}
				    	else if (packet.subType == PacketSubType.PacketSubType_Video_Reject) {
			    			if (videoReplyListener != null)
				    			videoReplyListener.onVideoRejected(packet.fromUser, packet.content);
			    			
				    	} else if (packet.subType == PacketSubType.PacketSubType_Video_Request_Cancel) {
                            // The cancel is passed on as a broadcast carrying the sender's userId,
                            // not through a listener.
                            Intent cancelIntent = new Intent("ixlefen.VideoRequestCanceled");
                            cancelIntent.putExtra("from_uid", packet.fromUser.userId);
                            app.sendBroadcast(cancelIntent);
				    	}
	    			}
				}
			});
		}

    	// Random-video packets addressed to this user skip the block check that plain video
    	// packets get.
    	if (packet.type == PacketType.PacketType_RandomVideo 
    			&& app.myInfo.userId == packet.toUser.userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
			    	if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Request) {
						// During a video call, requests and accepts are answered with a reject
						// that echoes the received content.
						if (inVideoCall) {
			    			rejectRandomVideo(packet.fromUser, packet.content);
			    		}
				    	else if (randomVideoListener != null)
				    		randomVideoListener.onRequestMessage(packet.fromUser, packet.content);
			    	}
			    	else if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Accept) {
			    		if (inVideoCall) {
			    			rejectRandomVideo(packet.fromUser, packet.content);
			    		}
			    		else {
					        if (randomVideoListener != null)
					        	randomVideoListener.onAcceptMessage(packet.fromUser, packet.content);
			    		}
			    	}
			    	else if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Reject) {
					    // Rejects go to the listener even during a video call.
					    if (randomVideoListener != null)
				        	randomVideoListener.onRejectMessage(packet.fromUser, packet.content);
			    	}
				}
			});
    	}
    	

    	if (packet.type == PacketType.PacketType_Control 
    			&& app.myInfo.userId == packet.toUser.userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
                    // Each control listener is told only about DeleteMessage subtypes; other
                    // control subtypes call nothing.
                    for(IncomingDeleteListener listener : controlListeners) {
                        if( packet.subType == PacketSubType.PacketSubType_Control_DeleteMessage ){
                            listener.onDeleteMessage(packet.fromUser, packet.content);
                        }
                    }
				}
			});
    	}

    	if (packet.type == PacketType.PacketType_Gift 
    			&& app.myInfo.userId == packet.toUser.userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (packet.subType == PacketSubType.PacketSubType_Gift) {
						// content is "type#price"
						String[] s = packet.content.split("#");
						int type = Integer.parseInt(s[0]);
						int price = Integer.parseInt(s[1]);
						if (giftListener != null)
							giftListener.onGiftReceived(packet.fromUser, type, price);
					}
				}
			});
    	}
    }

    /**
     * Posted through the handler so the Toast is built on that thread rather than on the reader
     * thread.
     */
    private void showToast(final String text) {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, text, Toast.LENGTH_LONG).show();
			}    		
    	});
    }
    
    /**
     * Wraps a Video packet from this user in a chat message to the target's JID. It returns false
     * only when Smack reports the connection is not connected; other exceptions propagate to the
     * caller.
     */
    private boolean sendVideoPacket(UserInfo targetUser, PacketSubType subType, String content) {
    	boolean success = false;

        XmppPacket p = new XmppPacket(PacketType.PacketType_Video, subType, this.app.myInfo, targetUser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(targetUser));
		msg.setBody(p.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}
    	
    	return success;
    }
    
    /**
     * Builds the bare JID from the numeric user id and the server name; for example userId 42 on
     * server s gives "42@s".
     */
    private String getJid(UserInfo user) {
    	return String.format("%d@%s", user.userId, serverName);
    }
    
    /**
     * Same as sendVideoPacket() but with the RandomVideo packet type.
     */
    private boolean sendRandomVideoPacket(UserInfo targetUser, PacketSubType subType, String content) {
    	boolean success = false;
    	
        XmppPacket p = new XmppPacket(PacketType.PacketType_RandomVideo, subType, this.app.myInfo, targetUser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(targetUser));
		msg.setBody(p.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}
    	
    	return success;
    }
    
    
    /**
     * These video helpers differ only in the subtype they send; the string is passed through as
     * the packet content.
     */
    public boolean requestVideo(UserInfo targetUser, String subject) {
    	return sendVideoPacket(targetUser, PacketSubType.PacketSubType_Video_Request, subject);
    }
   
    public boolean acceptVideo(UserInfo fromUser, String subject) {
    	return sendVideoPacket(fromUser, PacketSubType.PacketSubType_Video_Accept, subject);
    }
    
    public boolean rejectVideo(UserInfo targetUser, String subject) {
        return sendVideoPacket(targetUser, PacketSubType.PacketSubType_Video_Reject, subject);
    }

    public boolean cancelVideoRequest(UserInfo touser, String content) {
        return sendVideoPacket(touser, PacketSubType.PacketSubType_Video_Request_Cancel, content);
    }

    /**
     * Random-video helpers; rejectRandomVideo() is also called by handlePacket() to answer
     * requests during a video call.
     */
    public boolean requestRandomVideo(UserInfo targetUser, String subject) {
    	return sendRandomVideoPacket(targetUser, PacketSubType.PacketSubType_RandomVideo_Request, subject);
    }
   
    public boolean acceptRandomVideo(UserInfo fromUser, String subject) {
    	return sendRandomVideoPacket(fromUser, PacketSubType.PacketSubType_RandomVideo_Accept, subject);
    }
    
    public boolean rejectRandomVideo(UserInfo targetUser, String subject) {
        return sendRandomVideoPacket(targetUser, PacketSubType.PacketSubType_RandomVideo_Reject, subject);
    }
    
    /**
     * The content is expected as "type#price", the form handlePacket() splits on the receiving
     * side.
     */
    public boolean sendGift(UserInfo touser, String content) {
    	boolean success = false;
    	
    	XmppPacket packet = new XmppPacket(PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift, app.myInfo, touser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(touser));
		msg.setBody(packet.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}
    	
    	return success;		
    }
    
    ///////////////////////////////////   normal chat   ///////////////////////////////////
    
    public boolean sendMessageText(UserInfo touser, String content) {
    	// Direct messages carry no chat-state check and can be sent in any state.
    	boolean success = false;
    	
    	XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, app.myInfo, touser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(touser));
		msg.setBody(packet.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}

       	return success;
    }

    /**
     * False when connect() has never built a connection.
     */
    public boolean isConnected(){
        return connection != null && connection.isConnected();
    }
    
    /**
     * Same as sendMessageText() but with the image subtype; the receiver dispatches it to
     * onImageMessage().
     */
    public boolean sendMessageImage(UserInfo touser, String content) {
    	boolean success = false;
    	
    	XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Image, app.myInfo, touser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(touser));
		msg.setBody(packet.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}
    	
    	return success;
    }

	/**
	 * Same as sendMessageText() but with the emoticon subtype; the receiver dispatches it to
	 * onEmoticonMessage().
	 */
	public boolean sendMessageEmoticon(UserInfo touser, String content) {
		boolean success = false;

		XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Emoticon, app.myInfo, touser, content);
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		msg.setTo(getJid(touser));
		msg.setBody(packet.toJsonString());
		try {
			connection.sendPacket(msg);
			success = true;
		} catch (NotConnectedException e) {
		}

		return success;
	}

    ///////////////////////////////////   chat   ///////////////////////////////////
    
    public boolean sendChatImage(UserInfo touser, String content) {
    	boolean success = false;

    	// Outside the Chatting state, nothing is sent and the result is false.
    	if (chatStatus == ChatStatus.ChatStatus_Chatting) {
			XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, 
					PacketSubType.PacketSubType_Chat_Image, app.myInfo, touser, content);
			Message msg = new Message();
			msg.setType(Message.Type.chat);
			msg.setTo(getJid(touser));
			msg.setBody(packet.toJsonString());
			try {
				connection.sendPacket(msg);
				success = true;
			} catch (NotConnectedException e) {
			}
    	}
    	
    	return success;
    }

    public boolean sendChatText(UserInfo touser, String content) {
    	boolean success = false;

    	// Same state guard as sendChatImage(); the receiver handles Text only while it is Chatting
    	// too.
    	if (chatStatus == ChatStatus.ChatStatus_Chatting) {
			XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, 
					PacketSubType.PacketSubType_Chat_Text, app.myInfo, touser, content);
			Message msg = new Message();
			msg.setType(Message.Type.chat);
			msg.setTo(getJid(touser));
			msg.setBody(packet.toJsonString());
			try {
				connection.sendPacket(msg);
				success = true;
			} catch (NotConnectedException e) {
			}
    	}
    	
    	return success;
    }

    public boolean endChat(UserInfo touser) {
    	boolean success = false;
    	if (chatStatus == ChatStatus.ChatStatus_Chatting) {
    		// The state goes to Ready before the End packet is sent, so it stays Ready even when
    		// the send fails and false is returned.
    		chatStatus = ChatStatus.ChatStatus_Ready;
    		XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, 
    				PacketSubType.PacketSubType_Chat_End, app.myInfo, touser);
			Message msg = new Message();
			msg.setType(Message.Type.chat);
			msg.setTo(getJid(touser));
			msg.setBody(packet.toJsonString());
			try {
				connection.sendPacket(msg);
				success = true;
			} catch (NotConnectedException e) {
			}
    	}
    	
    	return success;
    }
    
    public void sendChatEndedNotice() {
    	if (multiUserChat != null) {
    		try {
				// Sends the literal text "ChatEnded" to the group chat; a lost connection is only
				// printed.
				multiUserChat.sendMessage("ChatEnded");
			} catch (NotConnectedException e) {
                e.printStackTrace();
            }
    	}
    }

}

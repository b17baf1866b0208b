/*
 * Models one packet exchanged over XMPP and converts it to and from a JSON string. Type and
 * subtype travel as enum ordinals, the two users as nested JSON from UserInfo, and the packet also
 * carries content and a millisecond timestamp. parse returns null when the text is not valid JSON,
 * when a required key is missing, or when an ordinal is out of range.
 */
package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppPacket {
	/**
	 * Only ordinals go over the wire, so new constants belong at the end. Inserting or reordering
	 * changes what peers decode.
	 */
	public enum PacketType {
		PacketType_Chat,
		PacketType_Message,
		PacketType_Video,  
		PacketType_RandomVideo,
		PacketType_Control,
		PacketType_Gift,
	}
	
	/**
	 * Subtype ordinals count across all types, so PacketSubType_Video_Request_Cancel is sent as
	 * 21. Nothing checks that a subtype matches its type.
	 */
	public enum PacketSubType {
		PacketSubType_Chat_Request,
		PacketSubType_Chat_Accept,
		PacketSubType_Chat_Refuse,
		PacketSubType_Chat_Start,
		PacketSubType_Chat_End,
		PacketSubType_Chat_Busy,             // 占线
		PacketSubType_Chat_Text,
		
		PacketSubType_Chat_Image,
		
		PacketSubType_Message_Text,
		PacketSubType_Message_Image,
		PacketSubType_Message_Emoticon,      // 表情
		
		PacketSubType_Video_Request,         // 动态视频请求
		PacketSubType_Video_Accept,          // 动态视频允许
		PacketSubType_Video_Reject,          // 动态视频拒绝
		
		PacketSubType_RandomVideo_Request,   // 随机呼叫陌生人
		PacketSubType_RandomVideo_Accept,
		PacketSubType_RandomVideo_Reject,
		
		PacketSubType_Control_DeleteMessage,
		PacketSubType_Control_AddFriend,
		PacketSubType_Control_DeleteFriend,
		
		PacketSubType_Gift,
		
		PacketSubType_Video_Request_Cancel,  // 取消请求
	}
	
	public PacketType type;
	public PacketSubType subType;
	
	public UserInfo fromUser;
	public UserInfo toUser;
	public String content;
	/**
	 * Milliseconds since the epoch, taken at construction. parse replaces it with the received
	 * value.
	 */
	public long timestamp;
	
	public XmppPacket(PacketType type, PacketSubType subType, UserInfo fromUser, UserInfo toUser)
	{
		this.type = type;
		this.subType = subType;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.content = "";
		this.timestamp = System.currentTimeMillis();
	}

	public XmppPacket(PacketType type, PacketSubType subType, UserInfo fromUser, UserInfo toUser, String content)
	{
		this.type = type;
		this.subType = subType;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.content = content;
		this.timestamp = System.currentTimeMillis();
	}

	private JSONObject buildJson()
	{
		JSONObject json = new JSONObject();  
		  
        try {  
        	json.put("type", this.type.ordinal());  
        	json.put("subtype", this.subType.ordinal());  
        	// Both users must be set, since toJson is called on each.
        	json.put("from_user", fromUser.toJson());  
        	json.put("to_user", toUser.toJson());  
        	json.put("content", this.content);
        	json.put("timestamp", this.timestamp);
        } catch (JSONException e) {  
            // Couldn't serialize.  
        	json = null;  
        }
        
        return json;
	}
	
	public String toJsonString()
	{
		JSONObject json = buildJson();

    	return json == null ? "" : json.toString();  
    }
	
	public static XmppPacket parse(String msg)
	{
		JSONObject json = null;  
		XmppPacket packet = null;
		  
		try {  
			json = new JSONObject(msg);
        
			if(json == null)
				return null;
    	
			// With org.json, getInt, getJSONObject and getString throw JSONException on a missing
			// key. The catch below turns that into null.
			int type = json.getInt("type");
			int subType = json.getInt("subtype");
			
			JSONObject userJson = json.getJSONObject("from_user");
			UserInfo fromUser = userJson == null ? null : new UserInfo().fromJson(userJson);
			
			userJson = json.getJSONObject("to_user");
			UserInfo toUser = userJson == null ? null : new UserInfo().fromJson(userJson);
			
			String content = json.getString("content");
			
			// The timestamp is optional. Without it, the packet takes the time it was parsed.
			long timestamp = json.has("timestamp") ? json.getLong("timestamp") : System.currentTimeMillis();
			
			PacketType[] packetTypes = PacketType.values();
			PacketSubType[] packetSubTypes = PacketSubType.values();
			// There are 22 subtypes, so a subtype of 22 or -1 is rejected with null.
			if(type < 0 || type >= packetTypes.length || subType < 0 || subType >= packetSubTypes.length)
				return null;
			
			packet = new XmppPacket(packetTypes[type], packetSubTypes[subType], fromUser, toUser, content);
			// Restores the sender's time, because the constructor stamped the current time.
			packet.timestamp = timestamp;
	    	
		} catch (JSONException e) {  
			packet = null;
		}
         
        return packet;
	}
}

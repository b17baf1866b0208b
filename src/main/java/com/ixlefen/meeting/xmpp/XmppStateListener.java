package com.ixlefen.meeting.xmpp;

// Marker interface registered with XmppEndPoint
public interface XmppStateListener {
}

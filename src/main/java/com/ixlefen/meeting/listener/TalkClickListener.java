package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;

/**
 * Actions on a talk row (IxleFenAdapter).
 */
public interface TalkClickListener {
    /** The note button on another user's talk. */
    void onUserClick(UserInfo user);

    /** The talk's image. */
    void onImageClick(TalkInfo talk);

    /** The video button on another user's talk. */
    void onUserActionsClick(UserInfo user);

    /** The delete button on one's own talk. */
    void onDeleteClick(TalkInfo talk);
}

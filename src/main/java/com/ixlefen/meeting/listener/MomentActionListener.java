package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;

/**
 * Actions on a moment row (MomentRecyclerViewAdapter).
 */
public interface MomentActionListener {
    /** The row itself. */
    void onMomentClick(MomentInfo moment);

    /** The author's photo. */
    void onUserImageClick(UserInfo user);

    /** The note button on one's own moment. */
    void onMomentDelete(MomentInfo moment);

    /** The note button on another user's moment. */
    void onUserProfile(UserInfo user);

    /** The video button on one's own moment. */
    void onMomentEdit(MomentInfo moment);

    /** The video button on another user's moment. */
    void onUserOptions(UserInfo user);

    /** The report button. */
    void onUserExtraAction(UserInfo user);
}

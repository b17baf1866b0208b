/*
 * Wraps the app server's HTTP API behind one method per endpoint. Each public method packs its
 * arguments into form parameters and passes a function id to sendRequest. sendRequest looks up
 * that id's path, can show a cancelable wait dialog, adds identity headers and POSTs to apiUrl
 * plus the path. The JSON reply is routed by result_code. Zero goes through parseResult, which
 * turns result_data into the ApiResult subclass chosen by the function id; any other code, and any
 * transport or parse failure, reaches ResultCallback.onError. Results come back only through the
 * callback, so the enum, the path table and parseResult must be kept in step when an endpoint is
 * added.
 */
package com.ixlefen.meeting.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.Announcement;
import com.ixlefen.meeting.data.AreaInfo;
import com.ixlefen.meeting.data.CallHistory;
import com.ixlefen.meeting.data.ClubInfo;
import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.RoomInfo;
import com.ixlefen.meeting.data.RoomUserInfo;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.TokenGenerator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outside the constructor's path table, no request state is kept on the instance. Each call builds
 * its own HTTP client, dialog and handler, so one Net object can carry several requests in flight
 * at once.
 */
public class Net {
    public static String siteUrl = "http://www.appserver.example";
    /**
     * The static URLs below are concatenated once, when the class is initialised. Assigning
     * adminUrl later does not move apiUrl, guideUrl or the share image URLs; each would have to be
     * reassigned as well.
     */
    public static String adminUrl = "https://admin.appserver.example/";
    public static String apiUrl = adminUrl + "api/";
    public static String guideUrl = adminUrl + "asset/doc/guide.html";

    /**
     * Fixed image files under the admin asset folder for the share flows. They are plain strings;
     * nothing in this file fetches them.
     */
    public static String facebookImageUrl = adminUrl + "asset/share/facebook.jpg";
    public static String kakaoImageUrl = adminUrl + "asset/share/kakao_app.jpg";
    public static String twitterImageUrl = adminUrl + "asset/share/twitter.jpg";

    /**
     * These are instance fields, unlike the static URLs, so each Net object carries its own chat
     * endpoint. chatHost and chatPort can be reassigned, while conferenceHost is final.
     */
    public String chatHost = "chat.appserver.example";
    public final String conferenceHost = "conference.chat.appserver.example";
    /**
     * 5222 is the standard XMPP client port, which matches the chat and conference host pair
     * above.
     */
    public int chatPort = 5222;

    /**
     * Names every endpoint. sendRequest turns a constant into a path through apiPaths, and
     * parseResult picks the result type from it. A new constant needs a matching apiPaths entry;
     * otherwise apiPaths.get returns null and the string concatenation in sendRequest produces a
     * URL ending in "null". A parseResult case is needed only when callers read the returned data.
     */
    enum FUNC_ID {
        f_getUpdateInfo,
        f_uploadFiles,

        f_getAreas,
        f_getRooms,

        f_getRoomUserList,
        f_getRoomUserInfo,

        f_enterRoom,
        f_leaveRoom,
        f_setBusy,

        f_register,
        f_login,
        f_logout,
        f_getMyInfo,
        f_updateMyInfo,
        f_updateUserLocation,
        f_updateGcmToken,
        f_updateMyProfileImage,
        f_checkin,
        f_getHistory,
        f_facebookShare,
        f_clubList,
        f_clubUserList,
        f_neighbourUserList,
        f_waitingUserList,
        f_talkList,
        f_talkItem,
        f_talkCreate,
        f_talkUpdate,
        f_talkDelete,
        f_momentList,
        f_momentItem,
        f_momentCreate,
        f_momentUpdate,
        f_momentDelete,
        f_momentLike,
        f_momentLikeCancel,
        f_momentReport,
        f_momentCommentList,
        f_momentCommentPost,
        f_momentCommentDelete,
        f_momentCommentMomentList,
        f_momentSendGift,
        f_announceList,
        f_announceQna,
        f_announcePopup,
        f_supportCreate,
        f_reportUser,
        f_noteSend,
        f_getEmoticonList,

        f_requestVideoChat,
        f_acceptVideoChat,
        f_cancelVideoChat,
        f_startVideoChat,
        f_endVideoChat,
        f_sendGift,
        f_sendGiftRandom,
        f_purchaseItem,
        f_purchaseItem_OneStore,
        f_historyList,
        f_convert2Point,
        f_verifyEmail,
        f_verifyEmailCode,
        f_refundPaypal,
        f_refundGift,
        f_refundBank,
        f_randomSearchRoom,

        f_randomLeaveRoom,
        f_randomStartVideoChat,

        f_facebookLike,
        f_getChargeInfo,
        f_setLineBusy,
        f_getUserStatusList,
    }

    /**
     * Keyed by the constant's ordinal rather than by the enum. Both the constructor and
     * sendRequest call ordinal() at run time, so reordering or inserting constants keeps lookups
     * consistent. This holds as long as every put and get goes through ordinal(). The map is built
     * per instance in the constructor.
     */
    HashMap<Integer, String> apiPaths = null;

    /**
     * Fills the path table. Each FUNC_ID constant gets exactly one entry, and the order of the
     * puts does not matter because lookups are by key. Paths are relative to apiUrl and group
     * endpoints by server area, such as room/, user/, moment/, video/, random/ and refund/.
     */
    public Net() {
        apiPaths = new HashMap<>();
        apiPaths.put(FUNC_ID.f_getUpdateInfo.ordinal(), "setting/getUpdateInfo");
        apiPaths.put(FUNC_ID.f_uploadFiles.ordinal(), "upload/images");

        apiPaths.put(FUNC_ID.f_getAreas.ordinal(), "room/getAreas");
        apiPaths.put(FUNC_ID.f_getRooms.ordinal(), "room/getRooms");
        apiPaths.put(FUNC_ID.f_getRoomUserList.ordinal(), "room/getRoomUserList");
        apiPaths.put(FUNC_ID.f_getRoomUserInfo.ordinal(), "room/getUserInfo");
        // f_setBusy appears here before f_enterRoom even though the enum lists it after. Keying by
        // ordinal makes the order of these puts irrelevant.
        apiPaths.put(FUNC_ID.f_setBusy.ordinal(), "room/setBusy");
        apiPaths.put(FUNC_ID.f_enterRoom.ordinal(), "room/enterRoom");
        apiPaths.put(FUNC_ID.f_leaveRoom.ordinal(), "room/leaveRoom");

        apiPaths.put(FUNC_ID.f_register.ordinal(), "user/register");
        apiPaths.put(FUNC_ID.f_login.ordinal(), "user/login");
        apiPaths.put(FUNC_ID.f_logout.ordinal(), "user/logout");
        apiPaths.put(FUNC_ID.f_getMyInfo.ordinal(), "user/getProfile");
        apiPaths.put(FUNC_ID.f_updateMyInfo.ordinal(), "user/updateProfile");
        apiPaths.put(FUNC_ID.f_updateUserLocation.ordinal(), "user/updateLocation");
        apiPaths.put(FUNC_ID.f_updateGcmToken.ordinal(), "user/registerGCMToken");
        apiPaths.put(FUNC_ID.f_updateMyProfileImage.ordinal(), "user/updateProfileImage");
        apiPaths.put(FUNC_ID.f_checkin.ordinal(), "user/checkin");
        apiPaths.put(FUNC_ID.f_getHistory.ordinal(), "user/getHistory");
        apiPaths.put(FUNC_ID.f_facebookShare.ordinal(), "user/facebookShare");

        apiPaths.put(FUNC_ID.f_clubList.ordinal(), "club/getClubList");
        apiPaths.put(FUNC_ID.f_clubUserList.ordinal(), "club/getUserList");
        apiPaths.put(FUNC_ID.f_neighbourUserList.ordinal(), "neighbour/getUserList");
        apiPaths.put(FUNC_ID.f_waitingUserList.ordinal(), "neighbour/getWaitingList");

        apiPaths.put(FUNC_ID.f_talkList.ordinal(), "talk/getList");
        apiPaths.put(FUNC_ID.f_talkItem.ordinal(), "talk/getItem");
        apiPaths.put(FUNC_ID.f_talkCreate.ordinal(), "talk/create");
        apiPaths.put(FUNC_ID.f_talkUpdate.ordinal(), "talk/update");
        apiPaths.put(FUNC_ID.f_talkDelete.ordinal(), "talk/delete");

        apiPaths.put(FUNC_ID.f_momentList.ordinal(), "moment/getList");
        apiPaths.put(FUNC_ID.f_momentItem.ordinal(), "moment/getItem");
        apiPaths.put(FUNC_ID.f_momentCreate.ordinal(), "moment/create");
        apiPaths.put(FUNC_ID.f_momentUpdate.ordinal(), "moment/update");
        apiPaths.put(FUNC_ID.f_momentDelete.ordinal(), "moment/delete");
        apiPaths.put(FUNC_ID.f_momentLike.ordinal(), "moment/like");
        apiPaths.put(FUNC_ID.f_momentLikeCancel.ordinal(), "moment/likeCancel");
        apiPaths.put(FUNC_ID.f_momentReport.ordinal(), "moment/report");
        apiPaths.put(FUNC_ID.f_momentCommentList.ordinal(), "moment/getCommentList");
        apiPaths.put(FUNC_ID.f_momentCommentPost.ordinal(), "moment/postComment");
        apiPaths.put(FUNC_ID.f_momentCommentDelete.ordinal(), "moment/deleteComment");
        apiPaths.put(FUNC_ID.f_momentCommentMomentList.ordinal(), "moment/searchCommentMomentList");
        apiPaths.put(FUNC_ID.f_momentSendGift.ordinal(), "moment/sendGift");

        apiPaths.put(FUNC_ID.f_announceList.ordinal(), "announce/getAnnounceList");
        apiPaths.put(FUNC_ID.f_announceQna.ordinal(), "announce/getQnaList");
        apiPaths.put(FUNC_ID.f_announcePopup.ordinal(), "announce/getPopupList");
        apiPaths.put(FUNC_ID.f_supportCreate.ordinal(), "support/create");
        apiPaths.put(FUNC_ID.f_reportUser.ordinal(), "support/report");

        apiPaths.put(FUNC_ID.f_noteSend.ordinal(), "message/noteSend");
        apiPaths.put(FUNC_ID.f_getEmoticonList.ordinal(), "message/getEmoticonList");

        apiPaths.put(FUNC_ID.f_requestVideoChat.ordinal(), "video/requestVideoChat");
        apiPaths.put(FUNC_ID.f_acceptVideoChat.ordinal(), "video/acceptVideoChat");
        apiPaths.put(FUNC_ID.f_cancelVideoChat.ordinal(), "video/cancelVideoChat");
        apiPaths.put(FUNC_ID.f_startVideoChat.ordinal(), "video/startVideoChat");
        apiPaths.put(FUNC_ID.f_endVideoChat.ordinal(), "video/endVideoChat");
        // The same gift action lives under three different areas: video/, random/ and moment/.
        // parseResult reads video/ and random/ replies into the same GiftResult shape.
        apiPaths.put(FUNC_ID.f_sendGift.ordinal(), "video/sendGift");
        apiPaths.put(FUNC_ID.f_sendGiftRandom.ordinal(), "random/sendGift");

        // The two store purchase paths differ only in their server area. parseResult treats both,
        // together with f_facebookLike, as a PointResult reply.
        apiPaths.put(FUNC_ID.f_purchaseItem.ordinal(), "Iap/purchaseItem");
        apiPaths.put(FUNC_ID.f_purchaseItem_OneStore.ordinal(), "Iap_one/purchaseItem");

        apiPaths.put(FUNC_ID.f_historyList.ordinal(), "history/getHistoryList");
        apiPaths.put(FUNC_ID.f_facebookLike.ordinal(), "facebook/like");
        apiPaths.put(FUNC_ID.f_getChargeInfo.ordinal(), "history/getChargeInfo");

        apiPaths.put(FUNC_ID.f_convert2Point.ordinal(), "refund/convertCash2Point");
        apiPaths.put(FUNC_ID.f_verifyEmail.ordinal(), "refund/verifyEmail");
        apiPaths.put(FUNC_ID.f_verifyEmailCode.ordinal(), "refund/verifyEmailCode");
        apiPaths.put(FUNC_ID.f_refundPaypal.ordinal(), "refund/paypal");
        apiPaths.put(FUNC_ID.f_refundGift.ordinal(), "refund/gift");
        apiPaths.put(FUNC_ID.f_refundBank.ordinal(), "refund/bank");

        apiPaths.put(FUNC_ID.f_randomSearchRoom.ordinal(), "random/searchRoom");
        apiPaths.put(FUNC_ID.f_randomLeaveRoom.ordinal(), "random/leaveRoom");
        apiPaths.put(FUNC_ID.f_randomStartVideoChat.ordinal(), "random/startVideoChat");

        apiPaths.put(FUNC_ID.f_setLineBusy.ordinal(), "user/setLineBusy");
        apiPaths.put(FUNC_ID.f_getUserStatusList.ordinal(), "user/getUserStatusList");
    }

    /**
     * Converts result_data of a reply whose result_code was zero into the ApiResult subclass that
     * belongs to func_id. It returns null when result_data is absent or JSON null. It also returns
     * null when func_id has no case below, for example f_logout, f_setBusy, f_talkCreate or
     * f_verifyEmail, so callers of those receive onResult(null). A missing or mistyped key throws
     * JSONException, which sendRequest reports as onError with the HTTP status code.
     */
    private ApiResult parseResult(final FUNC_ID func_id, JSONObject jsonResult)
            throws JSONException {
        ApiResult result = null;

        // isNull is true both when the key is absent and when it holds JSON null. Either way the
        // switch is skipped and null is returned, whatever func_id is.
        if(!jsonResult.isNull("result_data")) {
            // Each case decides whether result_data is an object or an array. A reply of the other
            // shape makes getJSONObject or getJSONArray throw JSONException, which surfaces as a
            // parse error in sendRequest.
            switch(func_id) {
                case f_getUpdateInfo: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    UpdateInfoResult updateInfoResult = new UpdateInfoResult();
                    result = updateInfoResult;

                    // force_update is read as an integer flag and passed through unchanged. The
                    // caller decides what non-zero values mean.
                    updateInfoResult.forceUpdate = json.getInt("force_update");
                    updateInfoResult.packageName = json.getString("package");
                    updateInfoResult.updateMessage = json.getString("update_msg");
                }
                break;

                case f_uploadFiles: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    FileUploadResult fileUploadResult = new FileUploadResult();

                    // The URLs are appended in the order the server lists them in file_urls. An
                    // empty array leaves fileUrls empty but not null, because the list is created
                    // in the field initializer.
                    JSONArray fileUrls = json.getJSONArray("file_urls");
                    for(int i = 0; i < fileUrls.length(); i++) {
                        fileUploadResult.fileUrls.add(fileUrls.getString(i));
                    }

                    result = fileUploadResult;
                }
                break;

                case f_getAreas: {
                    // result_data is an array for this case. Each element must be an object
                    // holding an integer id and a string name, and the list keeps the server's
                    // order.
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    AreaListResult areaListResult = new AreaListResult();
                    areaListResult.areas = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        // The element is cast rather than read with getJSONObject. It must already
                        // be a JSON object, which is what the cast expects.
                        JSONObject jo = (JSONObject)json.get(i);
                        AreaInfo areaInfo = new AreaInfo();
                        areaInfo.id = jo.getInt("id");
                        areaInfo.name = jo.getString("name");
                        areaListResult.areas.add(areaInfo);
                    }

                    result = areaListResult;
                }
                break;

                case f_getRooms: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    RoomListResult roomListResult = new RoomListResult();
                    roomListResult.rooms = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = (JSONObject)json.get(i);
                        RoomInfo roomInfo = new RoomInfo();
                        roomInfo.id = jo.getInt("id");
                        // areaid ties each room to an AreaInfo id from the f_getAreas list. number
                        // is copied as the server sends it.
                        roomInfo.areaId = jo.getInt("areaid");
                        roomInfo.name = jo.getString("name");
                        roomInfo.number = jo.getInt("number");
                        roomListResult.rooms.add(roomInfo);
                    }

                    result = roomListResult;
                }
                break;

                case f_getRoomUserList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    RoomUserListResult roomUserListResult = new RoomUserListResult();
                    roomUserListResult.roomUsers = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);
                        RoomUserInfo roomUserInfo = new RoomUserInfo();

                        // The user fields and the room-specific busy value sit in the same
                        // element. UserInfo.fromJson reads the element as a whole, and
                        // room_user_busy is then taken from that same object.
                        roomUserInfo.user = new UserInfo();
                        roomUserInfo.user.fromJson(jo);

                        roomUserInfo.busy = jo.getInt("room_user_busy");

                        roomUserListResult.roomUsers.add(roomUserInfo);
                    }

                    result = roomUserListResult;
                }
                break;

                case f_getRoomUserInfo: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    UserInfoResult userInfoResult = new UserInfoResult();
                    userInfoResult.user = new UserInfo();
                    userInfoResult.user.fromJson(json);
                    result = userInfoResult;
                }
                break;

                // A request and an accept answer with the same room description, so both produce a
                // fully filled VideoRoomInfo. This includes the room base and name that the later
                // start call does not return.
                case f_requestVideoChat:
                case f_acceptVideoChat: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    VideoRoomResult videoRoomResult = new VideoRoomResult();

                    videoRoomResult.room = new VideoRoomInfo();
                    videoRoomResult.room.roomId = json.getInt("room_id");
                    videoRoomResult.room.roomBase = json.getString("room_base");
                    videoRoomResult.room.roomName = json.getString("room_name");
                    videoRoomResult.room.chatMaxTime = json.getInt("chat_max_time");
                    // Only the integer 1 counts as an AI room; 0 or any other value gives false. A
                    // missing is_ai key throws, because getInt is used rather than optInt.
                    videoRoomResult.room.isAi = json.getInt("is_ai") == 1;
                    // status 0: the caller cannot call yet (points); ready 1: the room can open at once.
                    videoRoomResult.room.status = json.optInt("status");
                    // optInt yields 0 when the key is absent. A reply without status or ready is
                    // therefore read as status 0 and not ready, and it does not fail the parse.
                    videoRoomResult.room.ready = json.optInt("ready") == 1;
                    result = videoRoomResult;
                }
                break;

                // The start reply carries only the room id and chat_max_time. roomBase, roomName
                // and the other VideoRoomInfo fields stay at their defaults, so callers keep those
                // from the request or accept result.
                case f_startVideoChat: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    VideoRoomResult videoRoomResult = new VideoRoomResult();

                    videoRoomResult.room = new VideoRoomInfo();
                    videoRoomResult.room.roomId = json.getInt("room_id");
                    videoRoomResult.room.chatMaxTime = json.getInt("chat_max_time");
                    result = videoRoomResult;
                }
                break;

                // Ending a call returns the user's point and cash balances. This is the same
                // PointCashResult shape that the refund and check-in calls use.
                case f_endVideoChat: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    PointCashResult pointCashResult = new PointCashResult();
                    pointCashResult.point = json.getInt("point");
                    pointCashResult.cash = json.getInt("cash");
                    result = pointCashResult;
                }
                break;

                case f_sendGift:
                // giftPoint and giftCash are read from their own gift_point and gift_cash keys,
                // separately from the point and cash balances. All four keys must be present as
                // integers.
                case f_sendGiftRandom: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    GiftResult giftResult = new GiftResult();
                    giftResult.point = json.getInt("point");
                    giftResult.cash = json.getInt("cash");
                    giftResult.giftPoint = json.getInt("gift_point");
                    giftResult.giftCash = json.getInt("gift_cash");
                    result = giftResult;
                }
                break;

                // Here the room id arrives under "id", not "room_id" as in the video chat cases.
                // Reusing this case for another endpoint needs that key checked.
                case f_randomSearchRoom: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    VideoRoomResult videoRoomResult = new VideoRoomResult();

                    videoRoomResult.room = new VideoRoomInfo();
                    videoRoomResult.room.roomId = json.getInt("id");
                    videoRoomResult.room.roomBase = json.getString("room_base");
                    videoRoomResult.room.roomName = json.getString("room_name");

                    // Only the joining user's id is known from this reply. Every other UserInfo
                    // field on joinUser stays at its default.
                    videoRoomResult.room.joinUser = new UserInfo();
                    videoRoomResult.room.joinUser.userId = json.getInt("join_uid");

                    videoRoomResult.room.createUser = new UserInfo();
                    // The creator arrives either as a full nested object or as a bare id. With
                    // create_user present, fromJson fills the whole UserInfo; otherwise only
                    // userId is set from create_uid, and a reply with neither throws.
                    if(json.has("create_user"))
                        videoRoomResult.room.createUser.fromJson(json.getJSONObject("create_user"));
                    else
                        videoRoomResult.room.createUser.userId = json.getInt("create_uid");

                    result = videoRoomResult;
                }
                break;

                // The random start reply has the same two fields as f_startVideoChat and is read
                // the same way. Room base and name stay unset.
                case f_randomStartVideoChat: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    VideoRoomResult videoRoomResult = new VideoRoomResult();

                    videoRoomResult.room = new VideoRoomInfo();
                    videoRoomResult.room.roomId = json.getInt("room_id");
                    videoRoomResult.room.chatMaxTime = json.getInt("chat_max_time");
                    result = videoRoomResult;
                }
                break;

                // Leaving a random room reports balances, just as ending a direct call does, so
                // both produce a PointCashResult.
                case f_randomLeaveRoom: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    PointCashResult pointCashResult = new PointCashResult();
                    pointCashResult.point = json.getInt("point");
                    pointCashResult.cash = json.getInt("cash");
                    result = pointCashResult;
                }
                break;

                // These three calls change the point balance. Each reply gives the new total in
                // point and the amount just added in purchased_point.
                case f_facebookLike:
                case f_purchaseItem:
                case f_purchaseItem_OneStore: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    PointResult pointResult = new PointResult();
                    pointResult.point = json.getInt("point");
                    pointResult.purchasedPoint = json.getInt("purchased_point");
                    result = pointResult;
                }
                break;

                // History rows come back in server order. value and value_total are integers, and
                // date is kept as the server's string without parsing.
                case f_historyList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    HistoryListResult historyListResult = new HistoryListResult();
                    historyListResult.histories = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        CallHistory callHistory = new CallHistory();
                        callHistory.id = jo.getInt("id");
                        callHistory.title = jo.getString("title");
                        callHistory.desc = jo.getString("desc");
                        callHistory.value = jo.getInt("value");
                        callHistory.valueTotal = jo.getInt("value_total");
                        callHistory.date = jo.getString("date");
                        historyListResult.histories.add(callHistory);
                    }

                    result = historyListResult;
                }
                break;

                // These calls all reply with the updated point and cash balances only, so one case
                // serves them all. A new endpoint with the same reply shape can be added as
                // another label here.
                case f_convert2Point:
                case f_refundPaypal:
                case f_refundGift:
                case f_refundBank:
                case f_noteSend:
                case f_facebookShare:
                case f_checkin: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    PointCashResult pointCashResult = new PointCashResult();
                    pointCashResult.point = json.getInt("point");
                    pointCashResult.cash = json.getInt("cash");
                    result = pointCashResult;
                }
                break;

                // Register and login replies yield the same MyInfoResult. This is what lets login
                // pass its caller's callback to register and still deliver the expected type.
                case f_getMyInfo:
                case f_register:
                case f_login:
                case f_updateMyInfo:
                case f_updateMyProfileImage: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    MyInfoResult myInfoResult = new MyInfoResult();
                    myInfoResult.myInfo = new MyInfo();
                    myInfoResult.myInfo.fromJson(json);
                    result = myInfoResult;
                }
                break;

                // The announcement list, popup list and Q&A list share one item layout. All three
                // therefore come back as an AnnouncementListResult, and callers cannot tell them
                // apart by type.
                case f_announceList:
                case f_announcePopup:
                case f_announceQna: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    AnnouncementListResult announcementListResult = new AnnouncementListResult();
                    announcementListResult.announcements = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        Announcement announcement = new Announcement();
                        announcement.id = jo.getInt("id");
                        announcement.title = jo.getString("title");
                        announcement.desc = jo.getString("desc");
                        announcement.imageUrl = jo.getString("image_url");
                        announcement.date = jo.getString("date");
                        announcementListResult.announcements.add(announcement);
                    }

                    result = announcementListResult;
                }
                break;

                // Club, waiting and neighbour queries all return bare user objects. Each element
                // is handed whole to UserInfo.fromJson.
                case f_clubUserList:
                case f_waitingUserList:
                case f_neighbourUserList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    UserListResult userListResult = new UserListResult();
                    userListResult.users = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = (JSONObject)json.get(i);
                        UserInfo userInfo = new UserInfo();
                        userInfo.fromJson(jo);
                        userListResult.users.add(userInfo);
                    }

                    result = userListResult;
                }
                break;

                // The author's user fields and the moment's own fields share one object.
                // UserInfo.fromJson reads the user part, and the moment keys follow from the same
                // json.
                case f_momentItem: {
                    JSONObject json = jsonResult.getJSONObject("result_data");

                    MomentItemResult momentItemResult = new MomentItemResult();

                    MomentInfo momentInfo = new MomentInfo();
                    momentInfo.user = new UserInfo();
                    momentInfo.user.fromJson(json);
                    momentInfo.id = json.getInt("id");
                    momentInfo.category = json.getInt("category");
                    momentInfo.title = json.getString("title");
                    momentInfo.desc = json.getString("desc");
                    // image_urls is one string joined by '#'. For example, "a.jpg#b.jpg" splits
                    // into {"a.jpg", "b.jpg"}. An empty string yields a one-element array holding
                    // "", not an empty array.
                    momentInfo.imageUrls = json.getString("image_urls").split("#");
                    momentInfo.visitCount = json.getInt("visit_count");
                    momentInfo.commentCount = json.getInt("comment_count");
                    momentInfo.likeCount = json.getInt("like_count");
                    momentInfo.reportCount = json.getInt("report_count");
                    momentInfo.status = json.getInt("status");
                    momentInfo.createDate = json.getString("create_date");
                    // is_like is read only for a single item. The list case below leaves isLike at
                    // its default.
                    momentInfo.isLike = json.getInt("is_like") == 1;
                    momentItemResult.moment = momentInfo;

                    result = momentItemResult;
                }
                break;

                // Each element carries the same fields as the single-item reply except is_like.
                // The list case therefore never sets isLike.
                case f_momentList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");

                    MomentListResult momentListResult = new MomentListResult();
                    momentListResult.moments = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        MomentInfo momentInfo = new MomentInfo();
                        momentInfo.user = new UserInfo();
                        momentInfo.user.fromJson(jo);
                        momentInfo.id = jo.getInt("id");
                        momentInfo.category = jo.getInt("category");
                        momentInfo.title = jo.getString("title");
                        momentInfo.desc = jo.getString("desc");
                        momentInfo.imageUrls = jo.getString("image_urls").split("#");
                        momentInfo.visitCount = jo.getInt("visit_count");
                        momentInfo.commentCount = jo.getInt("comment_count");
                        momentInfo.likeCount = jo.getInt("like_count");
                        momentInfo.reportCount = jo.getInt("report_count");
                        momentInfo.status = jo.getInt("status");
                        momentInfo.createDate = jo.getString("create_date");
                        momentListResult.moments.add(momentInfo);
                    }

                    result = momentListResult;
                }
                break;

                // order and depth are copied as integers from each row. postMomentComment later
                // sends an order value back as the parent when replying.
                case f_momentCommentList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    CommentListResult commentListResult = new CommentListResult();
                    commentListResult.comments = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        CommentInfo commentInfo = new CommentInfo();
                        commentInfo.user = new UserInfo();
                        commentInfo.user.fromJson(jo);
                        commentInfo.id = jo.getInt("id");
                        commentInfo.comment = jo.getString("comment");
                        commentInfo.date = jo.getString("date");
                        commentInfo.order = jo.getInt("order");
                        commentInfo.depth = jo.getInt("depth");
                        commentListResult.comments.add(commentInfo);
                    }

                    result = commentListResult;
                }
                break;

                // The post reply identifies the new comment only by id, order and depth. The user,
                // text and date fields of this CommentInfo are left unset, so the caller fills
                // them from what it sent.
                case f_momentCommentPost: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    CommentPostResult commentPostResult = new CommentPostResult();

                    CommentInfo commentInfo = new CommentInfo();
                    commentInfo.id = json.getInt("id");
                    commentInfo.order = json.getInt("order");
                    commentInfo.depth = json.getInt("depth");
                    commentPostResult.comment = commentInfo;
                    result = commentPostResult;
                }
                break;

                // Each talk carries its owner's user fields in the same object, which
                // UserInfo.fromJson reads before the talk's own keys.
                case f_talkList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");

                    TalkListResult talkListResult = new TalkListResult();
                    talkListResult.talks = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        TalkInfo talkInfo = new TalkInfo();
                        talkInfo.owner = new UserInfo();
                        talkInfo.owner.fromJson(jo);
                        talkInfo.id = jo.getInt("id");
                        talkInfo.title = jo.getString("title");
                        talkInfo.desc = jo.getString("desc");
                        // The image list uses the same '#' joining as moments. rank uses optInt,
                        // so a row without it gets 0 instead of failing the whole list.
                        talkInfo.imageUrls = jo.getString("image_urls").split("#");
                        talkInfo.createDate = jo.getString("create_date");
                        talkInfo.rank = jo.optInt("rank");
                        talkListResult.talks.add(talkInfo);
                    }

                    result = talkListResult;
                }
                break;

                // club_users is the member count for each club and is read as an integer.
                // image_url stays a single string and is not split.
                case f_clubList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");

                    ClubListResult clubListResult = new ClubListResult();
                    clubListResult.clubs = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);

                        ClubInfo clubInfo = new ClubInfo();
                        clubInfo.id = jo.getInt("id");
                        clubInfo.clubUsers = jo.getInt("club_users");
                        clubInfo.name = jo.getString("name");
                        clubInfo.imageUrl = jo.getString("image_url");
                        clubListResult.clubs.add(clubInfo);
                    }

                    result = clubListResult;
                }
                break;

                case f_getChargeInfo: {
                    JSONObject json = jsonResult.getJSONObject("result_data");
                    ChargeInfoResult chargeInfoResult = new ChargeInfoResult();
                    chargeInfoResult.point = json.getInt("point");
                    chargeInfoResult.cash = json.getInt("cash");
                    // fb_like is an integer in the reply. Only 1 maps to fbLiked being true.
                    chargeInfoResult.fbLiked = json.getInt("fb_like") == 1;
                    result = chargeInfoResult;
                }
                break;

                // Each array element is an object, and only its "emoticon" string is kept. The
                // result is a flat list of strings in server order.
                case f_getEmoticonList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    EmoticonListResult emoticonListResult = new EmoticonListResult();
                    emoticonListResult.emoticons = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);
                        emoticonListResult.emoticons.add(jo.getString("emoticon"));
                    }

                    result = emoticonListResult;
                }
                break;

                // online and alarm_video are kept as strings while busy and point are integers.
                // The id matches one of the uids sent in peer_uids.
                case f_getUserStatusList: {
                    JSONArray json = jsonResult.getJSONArray("result_data");
                    UserStatusListResult userStatusListResult = new UserStatusListResult();
                    userStatusListResult.statuses = new ArrayList<>();

                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);
                        UserStatusListResult.UserStatusItem item = new UserStatusListResult.UserStatusItem();
                        item.id = jo.getInt("id");
                        item.online = jo.getString("online");
                        item.busy = jo.getInt("busy");
                        item.alarmVideo = jo.getString("alarm_video");
                        item.point = jo.getInt("point");
                        userStatusListResult.statuses.add(item);
                    }

                    result = userStatusListResult;
                }
                break;

                // Ids without a case, whether acknowledgment-only calls or ones whose data no
                // caller reads, end up here. The callback then gets onResult(null) even though
                // result_data was present.
                default: {
                    result = null;
                }
                break;
            }

        }

        return result;
    }

    /**
     * Returning false keeps the library's asynchronous mode. The success and failure callbacks are
     * then posted back through a Handler instead of running on the worker thread that performed
     * the request, which lets them dismiss dialogs and touch UI state.
     */
    public abstract class ResponseHandler extends JsonHttpResponseHandler {
        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }
    }

    /*
     *   All commmon Headers
     */
    private void applyCommonHeaders(Context c_, AsyncHttpClient client) {
        // The cast requires the application object to be MyApplication. Any other Application
        // class throws ClassCastException before the request is sent.
        MyApplication app = (MyApplication) c_.getApplicationContext();

        // App-Class is a fixed 101 for this build. The version, package and device headers are
        // read fresh from the context on each request.
        client.addHeader("App-Class", String.valueOf(101));
        client.addHeader("App-Version-Code", String.valueOf(AppUtils.getVersionCode(c_)));
        client.addHeader("App-Version-Name", AppUtils.getVersionName(c_));
        client.addHeader("App-Package", app.getPackageName());
        client.addHeader("App-Did", AppUtils.getDeviceId(c_));
        // A new token is generated for every request, because headers are attached to a new client
        // each time sendRequest runs.
        client.addHeader("App-X-Auth", TokenGenerator.generateToken(c_));
        // The language header comes from a string resource, so it follows whichever localized
        // resources the device selects.
        client.addHeader("App-Lang", c_.getString(R.string.server_lang));
    }

    /**
     * Despite the name, these values go into the form body as parameters, not as HTTP headers.
     * Each Build string is lower-cased first. In this file only register adds them.
     */
    private void addDeviceHeaders(RequestParams params)
    {
        params.put("Build_FINGERPRINT", Build.FINGERPRINT.toLowerCase());
        params.put("Build_MODEL", Build.MODEL.toLowerCase());
        params.put("Build_MANUFACTURER", Build.MANUFACTURER.toLowerCase());
        params.put("Build_BRAND", Build.BRAND.toLowerCase());
        params.put("Build_DEVICE", Build.DEVICE.toLowerCase());
        params.put("Build_PRODUCT", Build.PRODUCT.toLowerCase());
        params.put("Build_SERIAL", Build.SERIAL.toLowerCase());
    }

    /*
     *   Sends the API request and hands the parsed result or the error to the callback
     */
    private void sendRequest(boolean showSpinner, final Context c_,
                             final Net.FUNC_ID func_id, RequestParams requestParams,
                             final ResultCallback resultCallback) {
        // Resolves the relative path for this function. The map is filled in the constructor, so
        // it is available on any constructed Net.
        String apiPath = apiPaths.get(func_id.ordinal());

        // A new client per call means cancelAllRequests in the dialog listener reaches only this
        // one request. Other requests in flight on their own clients are not affected.
        final AsyncHttpClient client = new AsyncHttpClient();

        final ProgressDialog progressDialog;
        // ProgressDialog.show needs a Context that can host a window, normally an Activity.
        // Callers that pass showSpinner false never touch the dialog.
        if(showSpinner) {
            progressDialog = ProgressDialog.show(c_, null,
                    c_.getString(R.string.msg_please_wait));
        }
        else {
            progressDialog = null;
        }

        if(progressDialog != null) {
            // The back key cancels the dialog, but touching outside it does not. Cancelling aborts
            // the HTTP request, with true allowing the worker thread to be interrupted.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (client != null)
                        client.cancelAllRequests(true);
                }
            });
        }

        // For example, for f_checkin this yields apiUrl + "user/checkin".
        String requestUrl = apiUrl + apiPath;

        // 10000 milliseconds, so 10 seconds. It applies to this client only, and a request
        // exceeding it ends in one of the onFailure overloads below.
        client.setTimeout(10000);

        // Headers must be on the client before post is called, because the client copies its
        // headers into each request as that request is created.
        applyCommonHeaders(c_, client);

        // The parameters are sent as a form body. For getUpdateInfo requestParams is null, and the
        // POST goes out without form fields.
        client.post(requestUrl, requestParams, new ResponseHandler() {
            // Dismiss is guarded, for the success and the failure paths alike, because the reply
            // can arrive after the dialog's window is gone.
            void dismissProgress() {
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                     JSONObject response) {
                // The dialog is dismissed before the callback runs, so a callback that opens its
                // own dialog or screen does not have the wait dialog left over it.
                dismissProgress();

                try {
                    // A reply without an integer result_code throws JSONException here. It is
                    // reported through the catch below, not as a server error.
                    int resultCode = response.getInt("result_code");

                    // Only code 0 counts as success. For example, a reply
                    // {"result_code":0,"result_data":{"point":5,"cash":2}} for f_checkin yields a
                    // PointCashResult with point 5 and cash 2.
                    if(resultCode == 0) {
                        ApiResult result = parseResult(func_id, response);
                        if(resultCallback != null)
                            resultCallback.onResult(result);
                    }
                    else {
                        // The errCode passed on is the server's own result_code. For example, the
                        // -2 from user/login is what login's wrapper callback checks for.
                        String resultMsg = response.getString("result_msg");
                        if(resultCallback != null)
                            resultCallback.onError(resultCode, resultMsg);
                    }
                } catch (JSONException e) {
                    // Here errCode is the HTTP status, such as 200 for a reply that parsed as JSON
                    // but lacked a key. It is not a server result_code, so callers cannot rely on
                    // errCode alone to tell the two apart.
                    e.printStackTrace();

                    String errMsg = c_.getString(R.string.msg_jsonparse_error);
                    if(resultCallback != null)
                        resultCallback.onError(statusCode, errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                     Throwable throwable, JSONObject errorResponse) {
                dismissProgress();

                // This overload gets failures where the body, if any, parsed as JSON, including
                // HTTP error statuses. The fixed network message is passed with the status code.
                String errMsg = c_.getString(R.string.msg_network_error);
                if (resultCallback != null)
                    resultCallback.onError(statusCode, errMsg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                     String responseString, Throwable throwable) {
                dismissProgress();

                // This overload gets failures with a plain-text body or none, including connection
                // errors and timeouts. The throwable's localized message is appended to the fixed
                // text.
                String errMsg = c_.getString(R.string.msg_api_error);
                if (resultCallback != null)
                    resultCallback.onError(statusCode, errMsg + throwable.getLocalizedMessage());
            }
        });

    }


    /**
     * On success the parsed ApiResult is passed, and callers cast it to the subclass parseResult
     * builds for that function. For ids with no parse case the result is null, and for failures
     * onError receives a server code, an HTTP status, or -1 for a local upload error.
     */
    public interface ResultCallback {
        public void onError(int errCode, String errMsg);
        public void onResult(ApiResult result);
    }

    /**
     * Empty base type. It gives ResultCallback a single parameter type, and the subclass carries
     * the data.
     */
    public static class ApiResult {
    }

    /**
     * Unlike the list fields of the other results, this list is created at construction. It is
     * never null, even before parseResult adds any URLs.
     */
    public static class FileUploadResult extends ApiResult {
        public List<String> fileUrls = new ArrayList<>();
    }

    public static class UpdateInfoResult extends ApiResult {
        public int forceUpdate;
        public String packageName;
        public String updateMessage;
    }

    public static class MyInfoResult extends ApiResult {
        public MyInfo myInfo;
    }

    /**
     * Balances after the call, for example after a check-in, share, note or refund. parseResult
     * fills both from result_data.
     */
    public static class PointCashResult extends ApiResult {
        public int point;
        public int cash;
    }

    /**
     * point is the new total and purchasedPoint the amount just granted by the purchase or like.
     */
    public static class PointResult extends ApiResult {
        public int point;
        public int purchasedPoint;
    }

    public static class MomentListResult extends ApiResult {
        public List<MomentInfo> moments;
    }

    public static class MomentItemResult extends ApiResult {
        public MomentInfo moment;
    }

    public static class CommentListResult extends ApiResult {
        public List<CommentInfo> comments;
    }

    public static class CommentPostResult extends ApiResult {
        public CommentInfo comment;
    }

    public static class TalkListResult extends ApiResult {
        public List<TalkInfo> talks;
    }

    public static class AnnouncementListResult extends ApiResult {
        public ArrayList<Announcement> announcements;
    }

    public static class HistoryListResult extends ApiResult {
        public List<CallHistory> histories;
    }

    public static class UserListResult extends ApiResult {
        public ArrayList<UserInfo> users;
    }

    public static class AreaListResult extends ApiResult {
        public ArrayList<AreaInfo> areas;
    }

    public static class RoomListResult extends ApiResult {
        public ArrayList<RoomInfo> rooms;
    }

    public static class RoomUserListResult extends ApiResult {
        public ArrayList<RoomUserInfo> roomUsers;
    }

    public static class UserInfoResult extends ApiResult {
        public UserInfo user;
    }

    public static class ClubListResult extends ApiResult {
        public ArrayList<ClubInfo> clubs;
    }

    public static class VideoRoomResult extends ApiResult {
        public VideoRoomInfo room;
    }

    public static class EmoticonListResult extends ApiResult {
        public ArrayList<String> emoticons;
    }

    /**
     * fbLiked is derived from the integer fb_like, with only 1 mapping to true.
     */
    public static class ChargeInfoResult extends ApiResult {
        public int point;
        public int cash;
        public boolean fbLiked;
    }

    /**
     * point and cash are read from the point and cash keys, and the two gift fields from
     * gift_point and gift_cash. All four integers come from the same reply.
     */
    public static class GiftResult extends ApiResult {
        public int point;
        public int cash;

        public int giftPoint;
        public int giftCash;
    }

    /**
     * One item per user queried with getUserStatusList. id identifies the user, and the other
     * fields are copied raw from the reply.
     */
    public static class UserStatusListResult extends ApiResult {
        public static class UserStatusItem {
            public int id;
            public String online;
            public int busy;
            public String alarmVideo;
            public int point;
        }
        public ArrayList<UserStatusItem> statuses;
    }

    /**
     * Sends the user under "uid", whereas setBusy below sends "user_id". Neither reply is parsed,
     * so the callback gets onResult(null) on success.
     */
    public void setLineBusy(Context c_, int uid, int busy,
                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("busy", busy);
        sendRequest(false, c_, FUNC_ID.f_setLineBusy, requestParams, resultCallback);
    }

    public void setBusy(Context c_, int userId, int busy,
                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("busy", busy);
        sendRequest(false, c_, FUNC_ID.f_setBusy, requestParams, resultCallback);
    }

    /**
     * peerUids is passed as one string. Its joining format is up to the caller and must match what
     * user/getUserStatusList expects.
     */
    public void getUserStatusList(Context c_, int uid, String peerUids,
                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("peer_uids", peerUids);
        sendRequest(false, c_, FUNC_ID.f_getUserStatusList, requestParams, resultCallback);
    }

    /**
     * Shows the wait dialog and sends all the files as one multipart "files[]" field with the
     * category. On success fileUrls lists the stored URLs.
     */
    public void uploadFiles(Context c_,
                            int category,
                            String[] files,
                            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("category", category);

        // Paths are wrapped as File objects without checking them. Existence is checked when the
        // array is added to the parameters just below.
        ArrayList<File> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            fileList.add(new File(files[i]));
        }

        // If any file is missing, nothing is sent and the callback gets a local error.
        try {
            requestParams.put("files[]", fileList.toArray(new File[fileList.size()]));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The local error uses -1 as errCode, and the request is never sent, so no dialog
            // appears for this case.
            if (resultCallback != null)
                resultCallback.onError(-1, c_.getString(R.string.msg_api_error) + e.getLocalizedMessage());
            return;
        }

        sendRequest(true, c_, FUNC_ID.f_uploadFiles, requestParams, resultCallback);
    }

    public void getUpdateInfo(Context c_,
                                ResultCallback resultCallback) {
        // No form parameters are sent; the server identifies the app from the common headers
        // alone.
        sendRequest(false,c_, FUNC_ID.f_getUpdateInfo, null, resultCallback);
    }

    public void updateGcmToken(Context c_,
                               String deviceId, String gcmToken,
                                     ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("device_id", deviceId);
        requestParams.put("gcm_token", gcmToken);
        sendRequest(false,c_, FUNC_ID.f_updateGcmToken, requestParams, resultCallback);
    }

    /**
     * The wrapper callback is built inside, so the caller's callback receives either the login
     * result or the outcome of an automatic register.
     */
    public void login(Context c_,
                      String phoneNumber, String deviceId, String path, String partner,
                            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("phone_number", phoneNumber);
        requestParams.put("device_id", deviceId);
        requestParams.put("path", path);
        requestParams.put("partner", partner);
        sendRequest(false, c_, FUNC_ID.f_login, requestParams, new ResultCallback() {
            // Result code -2: the device has no account yet. It registers with the local profile,
            // and the caller gets the register answer in place of the login answer.
            public void onError(int errCode, String errMsg) {
                MyApplication app = (MyApplication) c_.getApplicationContext();
                // The register arguments come from the locally stored profile and GCM token, with
                // alarmNote forced to true. A register failure goes straight to the caller's
                // onError, because register does not route back through this wrapper, so there is
                // no retry loop.
                if (errCode == -2)
                    register(c_, app.myInfo.email, phoneNumber, app.myInfo.profileImage, app.myInfo.nickname, app.myInfo.motto,
                            app.myInfo.sex, app.myInfo.birth, deviceId, app.gcmToken, true, app.myInfo.alarmVideo, path, partner, resultCallback);
                else if (resultCallback != null)
                    resultCallback.onError(errCode, errMsg);
            }

            public void onResult(ApiResult result) {
                if (resultCallback != null)
                    resultCallback.onResult(result);
            }
        });
    }

    /**
     * Shows no wait dialog. On success the reply is a MyInfoResult, the same type login produces,
     * which is why login can delegate here.
     */
    public void register(Context c_,
                         String email, String phoneNumber,
                         String profileImageUrls, String nickname,
                         String motto, int sex, int birth, String deviceId, String gcmToken,
                         boolean alarmNote, boolean alarmVideo, String path, String partner,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("device_id", deviceId);
        requestParams.put("gcm_token", gcmToken);
        requestParams.put("phone_number", phoneNumber);
        requestParams.put("email", email);
        requestParams.put("motto", motto);
        requestParams.put("profile_image", profileImageUrls);
        requestParams.put("nickname", nickname);
        requestParams.put("sex", sex);
        requestParams.put("birth", birth);
        // Booleans are sent as "Y" or "N" strings, as in updateMyInfo and logout.
        requestParams.put("alarm_note", alarmNote ? "Y" : "N");
        requestParams.put("alarm_video", alarmVideo ? "Y" : "N");
        requestParams.put("path", path);
        requestParams.put("partner", partner);
        // Build values are added after the profile fields as lower-cased form parameters, so the
        // server receives device details only with registration.
        addDeviceHeaders(requestParams);
        sendRequest(false, c_, FUNC_ID.f_register, requestParams, resultCallback);
    }

    /**
     * Both the uid and the device id are sent. The reply is parsed into a full MyInfoResult.
     */
    public void getMyInfo(Context c_, int uid, String deviceId,
                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("device_id", deviceId);
        sendRequest(false, c_, FUNC_ID.f_getMyInfo, requestParams, resultCallback);
    }

    /**
     * Latitude and longitude go out as floats and are formatted by RequestParams. No result is
     * parsed.
     */
    public void updateUserLocation(Context c_, int uid, float latitude, float longitude,
                                      ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("latitude", latitude);
        requestParams.put("longitude", longitude);
        sendRequest(false, c_, FUNC_ID.f_updateUserLocation, requestParams, resultCallback);
    }

    /**
     * Shows the wait dialog and sends every profile field together. The reply is a fresh
     * MyInfoResult that the caller can use as the new local profile.
     */
    public void updateMyInfo(Context c_, int uid, String profileImageUrls,
                             String email, String nickname, int sex, int birth,
                             String motto, boolean alarmNote, boolean alarmVideo,
                             boolean sound, boolean vibration, boolean waiting, String countryCode,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("profile_image", profileImageUrls);
        requestParams.put("nickname", nickname);
        requestParams.put("email", email);
        requestParams.put("sex", sex);
        requestParams.put("birth", birth);
        requestParams.put("motto", motto);
        requestParams.put("alarm_note", alarmNote ? "Y" : "N");
        requestParams.put("sound", sound ? "Y" : "N");
        requestParams.put("vibration", vibration ? "Y" : "N");
        requestParams.put("alarm_video", alarmVideo ? "Y" : "N");
        requestParams.put("waiting", waiting ? "Y" : "N");
        requestParams.put("country_code", countryCode);
        sendRequest(true, c_, FUNC_ID.f_updateMyInfo, requestParams, resultCallback);
    }

    /**
     * Only the image string is sent. The reply is still a full MyInfoResult, as for updateMyInfo.
     */
    public void updateMyProfileImage(Context c_, int uid, String profileImageUrls,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("profile_image", profileImageUrls);
        sendRequest(true, c_, FUNC_ID.f_updateMyProfileImage, requestParams, resultCallback);
    }

    /**
     * offset and limit page the history. For example, offset 20 with limit 20 asks for the third
     * page's worth of rows, and the reply is a HistoryListResult in server order.
     */
    public void getHistoryList(Context c_, int uid, int type, int offset, int limit,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("type", type);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_historyList, requestParams, resultCallback);
    }

    /**
     * Returns the updated balances as a PointCashResult, the same shape as checkin below.
     */
    public void facebookShare(Context c_, int uid, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        sendRequest(true, c_, FUNC_ID.f_facebookShare, requestParams, resultCallback);
    }

    public void checkin(Context c_, int uid, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        sendRequest(true, c_, FUNC_ID.f_checkin, requestParams, resultCallback);
    }

    /**
     * Returns point, cash and whether the Facebook like has been done.
     */
    public void getChargeInfo(Context c_, int uid, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        sendRequest(true, c_, FUNC_ID.f_getChargeInfo, requestParams, resultCallback);
    }

    /**
     * clubId goes out under "club". The other filters and the offset and limit paging are passed
     * through unchanged.
     */
    public void getClubUserList(Context c_, int uid, int clubId, int sex, int area, int sort, int offset, int limit,
                                      ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("club", clubId);
        requestParams.put("sex", sex);
        requestParams.put("area", area);
        requestParams.put("sort", sort);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_clubUserList, requestParams, resultCallback);
    }

    /**
     * Paged like the other lists. The reply is a UserListResult of waiting users.
     */
    public void getWaitingUserList(Context c_, int uid, int sex, String countryCode, int offset, int limit,
                                      ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("sex", sex);
        requestParams.put("country_code", countryCode);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_waitingUserList, requestParams, resultCallback);
    }

    /**
     * The reply is a TalkListResult. A row without a rank field gets rank 0.
     */
    public void getTalkList(Context c_, int uid, int sort, int offset, int limit,
                                      ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("sort", sort);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_talkList, requestParams, resultCallback);
    }

    /**
     * The reply has no parse case, so success reaches onResult with null. imageUrls is sent as one
     * string, in the same form the list replies later split on '#'.
     */
    public void createTalk(Context c_, int uid, String title, String imageUrls, String message,
                              ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("title", title);
        requestParams.put("image_urls", imageUrls);
        requestParams.put("desc", message);
        sendRequest(true, c_, FUNC_ID.f_talkCreate, requestParams, resultCallback);
    }

    public void deleteTalk(Context c_, int uid, int talkId, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("talk_id", talkId);
        sendRequest(true, c_, FUNC_ID.f_talkDelete, requestParams, resultCallback);
    }

    /**
     * Like and cancel share parameters and differ only in path. Neither reply is parsed.
     */
    public void likeMoment(Context c_, int uid, int momentId,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        sendRequest(true, c_, FUNC_ID.f_momentLike, requestParams, resultCallback);
    }

    public void cancelLikeMoment(Context c_, int uid, int momentId,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        sendRequest(true, c_, FUNC_ID.f_momentLikeCancel, requestParams, resultCallback);
    }

    /**
     * friendUids goes out as a single string chosen by the caller. The reply is a MomentListResult
     * without per-moment like state.
     */
    public void getMomentList(Context c_, int uid, int momentSort, int area,
                             int friend, String friendUids, int offset, int limit,
                                  ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("sort", momentSort);
        requestParams.put("area", area);
        requestParams.put("friend", friend);
        requestParams.put("friend_uids", friendUids);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_momentList, requestParams, resultCallback);
    }

    public void deleteMoment(Context c_, int uid, int momentId,
                                  ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        sendRequest(true, c_, FUNC_ID.f_momentDelete, requestParams, resultCallback);
    }

    /**
     * Shows the wait dialog. The reply is a MomentItemResult that includes the viewer's isLike.
     */
    public void getMomentItem(Context c_, int uid, int momentId,
                                  ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        sendRequest(true, c_, FUNC_ID.f_momentItem, requestParams, resultCallback);
    }

    /**
     * The reply has no parse case, so success gives onResult(null). The caller reloads the list or
     * item to see the new moment.
     */
    public void createMoment(Context c_, int uid, int category, String title, String imageUrls, String message,
                              ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("category", category);
        requestParams.put("title", title);
        requestParams.put("image_urls", imageUrls);
        requestParams.put("category", category);
        requestParams.put("desc", message);
        sendRequest(true, c_, FUNC_ID.f_momentCreate, requestParams, resultCallback);
    }

    public void updateMoment(Context c_, int uid, int momentId, int category, String title, String imageUrls, String message,
                              ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        requestParams.put("category", category);
        requestParams.put("title", title);
        requestParams.put("image_urls", imageUrls);
        requestParams.put("category", category);
        requestParams.put("desc", message);
        sendRequest(true, c_, FUNC_ID.f_momentUpdate, requestParams, resultCallback);
    }

    /**
     * Paged by offset and limit. Each returned comment carries the order and depth values that
     * nest replies.
     */
    public void getMomentCommentList(Context c_, int uid, int momentId, int offset, int limit,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(true, c_, FUNC_ID.f_momentCommentList, requestParams, resultCallback);
    }

    public void deleteMomentComment(Context c_, int uid, int commentId,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("cid", commentId);
        sendRequest(true, c_, FUNC_ID.f_momentCommentDelete, requestParams, resultCallback);
    }

    public void sendMomentGift(Context c_, int uid, int momentId, int point,
                                    ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        requestParams.put("point", point);
        sendRequest(true, c_, FUNC_ID.f_momentSendGift, requestParams, resultCallback);
    }

    /**
     * parentOrder is sent as "parent". The reply is a CommentPostResult holding only the new
     * comment's id, order and depth.
     */
    public void postMomentComment(Context c_, int uid, int momentId, String comment, int parentOrder,
                               ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        requestParams.put("comment", comment);
        requestParams.put("parent", parentOrder);
        sendRequest(true, c_, FUNC_ID.f_momentCommentPost, requestParams, resultCallback);
    }

    public void reportMoment(Context c_, int uid, int momentId,
                                  String title, String desc, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("moment_id", momentId);
        requestParams.put("title", title);
        requestParams.put("desc", desc);
        sendRequest(true, c_, FUNC_ID.f_momentReport, requestParams, resultCallback);
    }

    public void getAnnouncePopup(Context c_, int uid, int offset, int limit, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        sendRequest(false, c_, FUNC_ID.f_announcePopup, requestParams, resultCallback);
    }

    public void createSupport(Context c_, int uid, String category, String title,
                              String imageUrl, String message,
                              ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("category", category);
        requestParams.put("title", title);
        requestParams.put("image_url", imageUrl);
        requestParams.put("desc", message);
        sendRequest(true, c_, FUNC_ID.f_supportCreate, requestParams, resultCallback);
    }

    /**
     * Unlike most calls, the caller chooses whether the wait dialog is shown.
     */
    public void reportUser(Context c_, boolean showSpinner, int uid, int peerUid,
                           String message, String imageUrl,
                              ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("report_uid", peerUid);
        requestParams.put("image_url", imageUrl);
        requestParams.put("desc", message);
        sendRequest(showSpinner, c_, FUNC_ID.f_reportUser, requestParams, resultCallback);
    }

    /**
     * The caller decides on the wait dialog. The reply carries updated balances as a
     * PointCashResult.
     */
    public void sendNote(boolean showSpinner, Context c_,
                         int uid, int peerUid, int messageType,
                         String message, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("to_uid", peerUid);
        requestParams.put("type", messageType);
        requestParams.put("message", message);
        sendRequest(showSpinner, c_, FUNC_ID.f_noteSend, requestParams, resultCallback);
    }

    public void getEmoticonList(Context c_, int uid, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        sendRequest(false, c_, FUNC_ID.f_getEmoticonList, requestParams, resultCallback);
    }

    /**
     * Called after a request or accept result. The reply gives the confirmed room id and
     * chat_max_time only.
     */
    public void startVideoChat(Context c_, int uid, int videoRoomId, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        sendRequest(false, c_, FUNC_ID.f_startVideoChat, requestParams, resultCallback);
    }

    public void startRandomVideoChat(Context c_, int uid, int videoRoomId, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        sendRequest(false, c_, FUNC_ID.f_randomStartVideoChat, requestParams, resultCallback);
    }

    /**
     * uid, fromUid and toUid are all sent. No wait dialog is shown, and the reply is the full
     * VideoRoomResult described in parseResult.
     */
    public void requestVideoChat(Context c_, int uid, int fromUid, int toUid,
                                                     ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("from_uid", fromUid);
        requestParams.put("to_uid", toUid);
        sendRequest(false, c_, FUNC_ID.f_requestVideoChat, requestParams, resultCallback);
    }

    /**
     * Shows the wait dialog. The reply has the same room layout as requestVideoChat.
     */
    public void acceptVideoChat(Context c_, int uid, int videoRoomId,
                                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        sendRequest(true, c_, FUNC_ID.f_acceptVideoChat, requestParams, resultCallback);
    }

    public void cancelVideoChat(Context c_, int uid, int videoRoomId,
                                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        sendRequest(false, c_, FUNC_ID.f_cancelVideoChat, requestParams, resultCallback);
    }

    /**
     * The duration and both times are sent as given, without checks here. The reply holds the new
     * balances.
     */
    public void endVideoChat(Context c_, int uid, int videoRoomId,
                    int durationInSecond, long startTime, long endTime,
                                  ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        requestParams.put("duration_in_second", durationInSecond);
        requestParams.put("start_time", startTime);
        requestParams.put("end_time", endTime);
        sendRequest(false, c_, FUNC_ID.f_endVideoChat, requestParams, resultCallback);
    }

    /**
     * Same parameters as endVideoChat, on the random-room path. The reply also gives balances.
     */
    public void leaveRandomRoom(Context c_, int uid, int videoRoomId,
                           int durationInSecond, long startTime, long endTime,
                                  ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("room_id", videoRoomId);
        requestParams.put("duration_in_second", durationInSecond);
        requestParams.put("start_time", startTime);
        requestParams.put("end_time", endTime);
        sendRequest(false, c_, FUNC_ID.f_randomLeaveRoom, requestParams, resultCallback);
    }

    /**
     * favSex is a long here while other sex filters are int; RequestParams sends both as decimal
     * text.
     */
    public void searchRandomRoom(Context c_, int uid, long favSex,
            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("fav_sex", favSex);
        sendRequest(true, c_, FUNC_ID.f_randomSearchRoom, requestParams, resultCallback);
    }

    /**
     * boxCount goes out under "box". The reply gives both balance pairs in a GiftResult.
     */
    public void sendGift(Context c_, int uid, int fromUid,
                         int toUid, int videoRoomId, int boxCount,
            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("from_uid", fromUid);
        requestParams.put("to_uid", toUid);
        requestParams.put("room_id", videoRoomId);
        requestParams.put("box", boxCount);
        sendRequest(false, c_, FUNC_ID.f_sendGift, requestParams, resultCallback);
    }

    public void sendRandomGift(Context c_, int uid, int fromUid,
                            int toUid, int videoRoomId, int boxCount,
                            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("from_uid", fromUid);
        requestParams.put("to_uid", toUid);
        requestParams.put("room_id", videoRoomId);
        requestParams.put("box", boxCount);
        sendRequest(false, c_, FUNC_ID.f_sendGiftRandom, requestParams, resultCallback);
    }

    /**
     * The boolean is sent as 1 or 0. The reply is a PointResult with the new total and the amount
     * granted.
     */
    public void facebookLike(Context c_, int uid, boolean like,
                                     ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("like", like ? 1 : 0);
        sendRequest(false, c_, FUNC_ID.f_facebookLike, requestParams, resultCallback);
    }

    /**
     * Sends the store's purchase data and signature as they are. The reply is a PointResult.
     */
    public void purchaseItem(Context c_, int uid, String product_id, String order_id,
                             String purchase_data, String purchase_signature,
                             ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("product_id", product_id);
        requestParams.put("order_id", order_id);
        requestParams.put("purchase_data", purchase_data);
        requestParams.put("purchase_signature", purchase_signature);
        sendRequest(true, c_, FUNC_ID.f_purchaseItem, requestParams, resultCallback);
    }

    /**
     * Sends the address, and verifyEmailCode then sends the code received. Neither reply is
     * parsed.
     */
    public void verifyEmail(Context c_, int uid, String email,
                                   ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("email", email);
        sendRequest(true, c_, FUNC_ID.f_verifyEmail, requestParams, resultCallback);
    }

    public void verifyEmailCode(Context c_, int uid, String email, String code,
                            ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("email", email);
        requestParams.put("code", code);
        sendRequest(true, c_, FUNC_ID.f_verifyEmailCode, requestParams, resultCallback);
    }

    /**
     * The address goes under "paypal", not "email" as in refundGift. The reply gives the new
     * balances.
     */
    public void refundPaypal(Context c_, int uid, String email, int cash,
                                ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("paypal", email);
        requestParams.put("cash", cash);
        sendRequest(true, c_, FUNC_ID.f_refundPaypal, requestParams, resultCallback);
    }

    public void refundGift(Context c_, int uid, String email, int cash,
                             ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("email", email);
        requestParams.put("cash", cash);
        sendRequest(true, c_, FUNC_ID.f_refundGift, requestParams, resultCallback);
    }

    /**
     * Sends all account fields together with the cash amount. The reply holds the new balances.
     */
    public void refundBank(Context c_, int uid, String holder, String phoneNumber,
                           String citizenId, String address, String bank, String accountNumber,
                           int cash, ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("bank_holder", holder);
        requestParams.put("phone_number", phoneNumber);
        requestParams.put("citizen_id", citizenId);
        requestParams.put("address", address);
        requestParams.put("bank", bank);
        requestParams.put("account_number", accountNumber);
        requestParams.put("cash", cash);
        sendRequest(true, c_, FUNC_ID.f_refundBank, requestParams, resultCallback);
    }

    /**
     * alarm_video is sent as "Y" or "N". No result is parsed, so success gives onResult(null).
     */
    public void logout(Context c_, int uid, String deviceId, boolean alarmVideo,
                             ResultCallback resultCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("device_id", deviceId);
        requestParams.put("alarm_video", alarmVideo ? "Y" : "N");
        sendRequest(false, c_, FUNC_ID.f_logout, requestParams, resultCallback);
    }
}

/*
 * Shows a dropdown action menu for a conversation with one user, hosted by MessageItemActivity. It
 * reads the user from its arguments and sets the friend and block labels from the local message
 * database. Every button tap is passed to the activity's handleActionClick with that button's id,
 * so the activity performs the action. Tapping vwFragment pops the back stack to close the menu.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.data.UserInfo;

public class MessageDropdownMenuFragment extends Fragment {

    @BindView(R.id.tvAddFriend)
    TextView m_tvAddFriend;

    @BindView(R.id.tvUserBlock)
    TextView m_tvUserBlock;

    @BindView(R.id.btAddFriend)
    ImageButton m_btAddFriend;

    @BindView(R.id.btUserBlock)
    ImageButton m_btUserBlock;

    @BindView(R.id.llReport)
    LinearLayout m_llReport;

    MyApplication app;
    MessageItemActivity activity;
    UserInfo user;

    public static MessageDropdownMenuFragment newInstance(UserInfo user) {
        MessageDropdownMenuFragment fragment = new MessageDropdownMenuFragment();
        // The user goes in the arguments, which the system keeps when it re-creates the fragment;
        // onCreateView reads it back before updateMenuState.
        Bundle args = new Bundle();
        args.putSerializable("user_info", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_message_dropdown_menu, container, false);
        ButterKnife.bind(this, v);

        user = (UserInfo) getArguments().getSerializable("user_info");
        app = (MyApplication)getContext().getApplicationContext();
        // This cast requires the host activity to be a MessageItemActivity.
        activity = (MessageItemActivity)getActivity();

        updateMenuState();
        return v;
    }

    /**
     * The labels reflect the state at inflation time only. Each label offers the opposite of the
     * current state; for example, a user who is already blocked gets the cancel-block text.
     */
    void updateMenuState() {
        if (!app.messageDatabase.isFriend(user)) {
            m_tvAddFriend.setText(getString(R.string.action_add_friend));
        } else {
            m_tvAddFriend.setText(getString(R.string.action_cancel_friend));
        }

        if (!app.messageDatabase.isBlocked(user)) {
            m_tvUserBlock.setText(getString(R.string.action_add_block));
        } else {
            m_tvUserBlock.setText(getString(R.string.action_cancel_block));
        }
        // The report row is hidden whatever the user's friend or block state is.
        m_llReport.setVisibility(View.GONE);
    }

    @OnClick(R.id.vwFragment)
    void onViewClick() {
        activity.popFragmentBackStack();
    }

    @OnClick(R.id.btAddFriend)
    void onAddFriend() {
        activity.handleActionClick(R.id.btAddFriend);
    }

    @OnClick(R.id.btVideoCall)
    void onVideoCall() {
        activity.handleActionClick(R.id.btVideoCall);
    }

    @OnClick(R.id.btMsgSend)
    void onMsgSend() {
        activity.handleActionClick(R.id.btMsgSend);
    }

    @OnClick(R.id.btUserBlock)
    void onUserBlock() {
        activity.handleActionClick(R.id.btUserBlock);
    }

    @OnClick(R.id.btReport)
    void onReportClick() {
        activity.handleActionClick(R.id.btReport);
    }

    @OnClick(R.id.btMsgDelete)
    void onMsgDelete() {
        activity.handleActionClick(R.id.btMsgDelete);
    }
}

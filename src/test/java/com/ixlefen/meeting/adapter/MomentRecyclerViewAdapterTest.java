/*
 * Checks how MomentRecyclerViewAdapter treats reported moments by binding two hand-built moments
 * into a real RecyclerView inside an empty activity. A moment whose reportCount reaches the user's
 * reportLimit shows a fixed placeholder title. It answers clicks with a toast and never reaches
 * the listener. A moment below the limit shows its category and title, and clicking it passes it
 * to onMomentClick. Rebinding one view holder to each position in turn checks that the action
 * buttons follow the moment bound and are not left over from the previous bind.
 */
package com.ixlefen.meeting.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.listener.MomentActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MomentRecyclerViewAdapterTest {

    /** A moment reported as often as the user's report limit is hidden; one below it is shown and opens. */
    @Test
    public void momentsReportedUpToTheLimitAreHidden() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.myInfo.userId = 1;
        // With a limit of 3, the first moment (3 reports) is at the limit and hidden; the second
        // (2 reports) is one below it and shown.
        app.myInfo.reportLimit = 3;

        final List<MomentInfo> moments = new ArrayList<>();
        moments.add(moment(10, "Reported", 3));
        moments.add(moment(11, "Fine", 2));
        final List<MomentInfo> opened = new ArrayList<>();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        MomentRecyclerViewAdapter adapter;
        list.setAdapter(adapter = new MomentRecyclerViewAdapter(moments, new MomentActionListener() {
            @Override public void onMomentClick(MomentInfo moment) { opened.add(moment); }
            @Override public void onUserImageClick(UserInfo user) { }
            @Override public void onMomentDelete(MomentInfo moment) { }
            @Override public void onUserProfile(UserInfo user) { }
            @Override public void onMomentEdit(MomentInfo moment) { }
            @Override public void onUserOptions(UserInfo user) { }
            @Override public void onUserExtraAction(UserInfo user) { }
        }));
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out, so both view holders exist before they are looked
        // up by position.
        shadowOf(Looper.getMainLooper()).idle();

        View hidden = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.moment_01), title(hidden));
        hidden.performClick();
        assertEquals(activity.getString(R.string.moment_02), ShadowToast.getTextOfLatestToast());
        assertTrue(opened.isEmpty());

        View shown = list.findViewHolderForAdapterPosition(1).itemView;
        // Category 0 from moment() indexes the first entry of moment_category, so the title reads
        // "[<first category>] Fine".
        String category = activity.getResources().getStringArray(R.array.moment_category)[0];
        assertEquals("[" + category + "] Fine", title(shown));
        shown.performClick();
        assertEquals(1, opened.size());
        assertEquals(11, opened.get(0).id);

        // the shown row recycled for the hidden moment hides its buttons, and shows them again after
        MomentRecyclerViewAdapter.ViewHolder row = (MomentRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        View[] buttons = {row.btNote, row.btVideoCall, row.btAddFriend, row.btReport};
        // Calling onBindViewHolder directly shows position 0 and then position 1 in the same
        // holder. This proves the button visibility is set on every bind, in both directions.
        adapter.onBindViewHolder(row, 0);
        for (View button : buttons) assertEquals(View.INVISIBLE, button.getVisibility());
        adapter.onBindViewHolder(row, 1);
        for (View button : buttons) assertEquals(View.VISIBLE, button.getVisibility());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Builds a moment by user 2 with no images; only id, title and reportCount vary between calls.
     */
    private static MomentInfo moment(int id, String title, int reportCount) {
        MomentInfo moment = new MomentInfo();
        moment.id = id;
        moment.title = title;
        moment.category = 0;
        moment.reportCount = reportCount;
        moment.imageUrls = new String[0];
        moment.createDate = "2026-12-18 10:00:00";
        moment.user = new UserInfo();
        moment.user.userId = 2;
        moment.user.nickname = "Ana";
        moment.user.sex = 1;
        moment.user.country = "kr";
        return moment;
    }
}

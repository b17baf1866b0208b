/*
 * Shows a scrollable list of ads for a user and reports to the server which of a server-chosen set
 * of packages are installed on the device. On the first resume it fetches that package list, sends
 * back one installed flag per package, and only then loads the ad list. Later resumes only reload
 * the list. The inner adapter lays out a header, ads with banners placed at their seq positions,
 * an optional completed section and a footer, and its holders open a detail activity or an
 * external link when tapped. Leaving through back or the close button runs the same package round
 * trip, with no target, and then finishes.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BannerItem;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.CompleteItem;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetPackages;
import com.brabelor.http.util.DialogUtil;
import com.brabelor.http.util.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AdSyncList extends Activity {

    /**
     * Identifiers read from the launching intent in onCreate are kept in these fields and sent
     * with each server call and to the detail screen.
     */
    private RelativeLayout mRootView;
    private RecyclerView mRvAdList;
    private AdAdapter mAdAdapter;
    private String mAdId;
    private String mUid;
    private String mPubIdx;
    private String mPartnerId;
    private int mVunglePoint;
    private String mDkey;
    private boolean mIsVideoView = false;
    /**
     * Set from each successful ad list load in reload and opened by the footer; it stays null
     * until the first load succeeds.
     */
    private String mCsUrl;
    /**
     * Six uppercase hex digits of the manifest title bar color, or null when that color is 0; it
     * is forwarded to the detail activity.
     */
    private String mTitleColor;
    private int mAdNo;

    private static final String BASE_URL = "base_url";

    /**
     * Maps one flat position range onto four lists. Position 0 is the header, banners sit at their
     * seq positions, ads fill the remaining slots, then come an optional completed header and
     * completed rows, and the footer is last. For example, 5 ads, 2 banners and 3 completed rows
     * give 13 rows: the completed header is at 8, completed rows at 9 to 11, and the footer at 12.
     */
    private class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_BANNER = 2;
        private static final int VIEW_TYPE_COMPLETED_HEADER = 3;
        private static final int VIEW_TYPE_COMPLETED = 4;
        private static final int VIEW_TYPE_FOOTER = 5;

        private List<AdItem> mAdList;
        private List<BannerItem> mBannerList;
        private List<CompleteItem> mCompleteList;
        /**
         * Positions of the kept banners, in the same order as mBannerList, so an index found here
         * also indexes mBannerList.
         */
        private List<Integer> mBannerIndex;
        private int mTotalSize;
        /**
         * Position of the completed header, which is ads plus banners plus one; it is only
         * meaningful while mCompleteList is non-empty.
         */
        private int mCompleteHeaderIndex;

        /**
         * Formatted with grouping separators in onBindViewHolder, so 12345 is shown as 12,345.
         */
        private int mSavePoint;

        public AdAdapter(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList, int savePoint) {
            mAdList = adList;
            mSavePoint = savePoint;
            mBannerList = bannerList;
            mCompleteList = completeList;
            mBannerIndex = new ArrayList<Integer>();
            // Out-of-range banners must be removed before setTotalSize runs, because the total
            // counts the banner list as it stands after that trimming.
            setBannerAndDone();
            setTotalSize();
            LogUtil.d("ad = " + mAdList.size() + ", banner = "
                    + mBannerList.size() + ", complete = " + mCompleteList.size()
                    + ", total size = " + mTotalSize);
        }

        /**
         * Subtracts the header and every banner at or before the position. The count starts at 1
         * for the header and stops at the first banner index past the position, so it assumes
         * mBannerIndex is ascending. With one banner at 3, position 5 gives 5 - 2 = 3, the fourth
         * ad.
         */
        private int getAdIndex(int position) {
            int bannerCount = 1;
            for(int bannerIndex : mBannerIndex){
                if(position < bannerIndex)
                    break;
                bannerCount++;
            }

            return position - bannerCount;
        }

        /**
         * Returns where the position appears in mBannerIndex. It is only called for positions
         * getItemType has already found there, so the loop always breaks before running off the
         * end.
         */
        private int getBannerIndex(int position){
            int index = 0;
            for(int bannerIndex : mBannerIndex){
                if(position == bannerIndex)
                    break;
                index++;
            }

            return index;
        }

        /**
         * The header test comes first, so position 0 is always the header even if a banner's seq
         * is 0. Banner positions are checked next, and everything else is decided by the
         * completed-section layout.
         */
        private ItemType getItemType(int position){
            if(position == 0){
                return ItemType.HEADER;
            }else if(mBannerList.size() > 0){
                if(mBannerIndex.contains(position)){
                    return ItemType.BANNER;
                }else{
                    return getTypeAfterComplete(position);
                }
            }else{
                return getTypeAfterComplete(position);
            }
        }

        /**
         * Without completed rows, every non-banner position between the header and the last row is
         * an ad. With completed rows, ads end just before mCompleteHeaderIndex. The footer is
         * always getItemCount() - 1.
         */
        private ItemType getTypeAfterComplete(int position){
            if(mCompleteList.size() > 0){
                if(position < mCompleteHeaderIndex){
                    return ItemType.AD_ITEM;
                }else if(position == mCompleteHeaderIndex){
                    return ItemType.COMPLETE_HEADER;
                }else if(position < getItemCount() - 1){
                    return ItemType.COMPLETED;
                }else{
                    return ItemType.FOOTER;
                }
            }else {
                if(position < getItemCount() - 1) {
                    return ItemType.AD_ITEM;
                }else{
                    return ItemType.FOOTER;
                }
            }
        }

        /**
         * A banner's seq is its absolute list position. Seqs above ads + banners would fall past
         * the ad range, so those banners are dropped, and the rest are checked again against the
         * range that is left. For example, 5 ads and 2 banners accept seq up to 7.
         */
        private void setBannerAndDone(){
            // Limiting seq to ads plus banners keeps every banner before the completed header,
            // which sits one past that range.
            int adCount = mAdList.size();
            int maxSeq = adCount + mBannerList.size();
            // Removal goes through the iterator on the list the caller passed in, so that list
            // loses the dropped banners too.
            Iterator<BannerItem> iterator = mBannerList.iterator();
            while(iterator.hasNext()){
                BannerItem banner = iterator.next();
                if(banner.getSeq() <= maxSeq) {
                    mBannerIndex.add(banner.getSeq());
                }else{
                    iterator.remove();
                }
            }
            // maxSeq still counts the banners from before this pass, so it is larger only when
            // something was removed. Each repeat shrinks the list or changes nothing, so the
            // recursion ends. With 5 ads and banners at seq 4 and 9, the first pass drops 9, and
            // the second pass accepts seq up to 6 and keeps 4.
            if(maxSeq > adCount + mBannerList.size()){
                mBannerIndex.clear();
                setBannerAndDone();
                return;
            }

            // 0 is only a placeholder. getTypeAfterComplete never reads it when mCompleteList is
            // empty.
            if(mCompleteList.isEmpty()){
                mCompleteHeaderIndex = 0;
            }else{
                mCompleteHeaderIndex = mAdList.size() + mBannerList.size() + 1;
            }

        }

        /**
         * Adds one for the header and one for the footer, plus one more for the completed header
         * when completed rows exist.
         */
        private void setTotalSize(){
            mTotalSize = mAdList.size() + mBannerList.size() + mCompleteList.size();

            if(mCompleteList.isEmpty()){
                mTotalSize = mTotalSize + 2;
            }else{
                mTotalSize = mTotalSize + 3;
            }
        }

        @Override
        public int getItemCount() {
            return mTotalSize;
        }

        /**
         * Turns the logical ItemType into the int constants onCreateViewHolder switches on. Any
         * type not listed falls back to the footer.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;

            switch (getItemType(position)){
                case HEADER:
                    viewType = VIEW_TYPE_HEADER;
                    break;
                case AD_ITEM:
                    viewType = VIEW_TYPE_ITEM;
                    break;
                case BANNER:
                    viewType = VIEW_TYPE_BANNER;
                    break;
                case COMPLETE_HEADER:
                    viewType = VIEW_TYPE_COMPLETED_HEADER;
                    break;
                case COMPLETED:
                    viewType = VIEW_TYPE_COMPLETED;
                    break;
                case FOOTER:
                default:
                    viewType = VIEW_TYPE_FOOTER;
                    break;
            }

            return viewType;
        }

        /**
         * The footer has no case because its text and click handling are all set when it is
         * created.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemType(position)) {
                case HEADER:
                    AdHeaderHolder headerHolder = (AdHeaderHolder)viewHolder;
                    DecimalFormat decimalFormat = new DecimalFormat("#,###");
                    String formattedPoint = decimalFormat.format(mSavePoint);
                    headerHolder.bindHeader(formattedPoint);
                    break;
                case BANNER:
                    BannerHolder bannerHolder = (BannerHolder)viewHolder;
                    int bannerIndex = getBannerIndex(position);
                    bannerHolder.bindBanner(mBannerList.get(bannerIndex));
                    break;
                case AD_ITEM:
                    int adIndex = getAdIndex(position);
                    AdHolder itemHolder = (AdHolder)viewHolder;
                    itemHolder.bindAd(mAdList.get(adIndex), adIndex);
                    break;
                case COMPLETED:
                    CompleteHolder completeHolder = (CompleteHolder)viewHolder;
                    // Completed rows start one past the header, so position mCompleteHeaderIndex +
                    // 1 is completed item 0.
                    int completeIndex = position - mCompleteHeaderIndex - 1;
                    completeHolder.bindCompleted(mCompleteList.get(completeIndex));
                    break;
                case COMPLETE_HEADER:
                    // The completed header is a bare TextView wrapped in CommonHolder, so its view
                    // is read directly instead of through a holder field.
                    TextView completedHeader = (TextView)viewHolder.itemView;
                    completedHeader.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    completedHeader.setText(R.string.completed);
                    completedHeader.setTextColor(Color.parseColor("#ffffff"));
                    completedHeader.setBackgroundColor(Color.parseColor("#747474"));
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    View header = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad_header, parent, false);
                    viewHolder = new AdHeaderHolder(header);
                    break;
                case VIEW_TYPE_ITEM:
                    View item = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad, parent, false);
                    viewHolder = new AdHolder(item);
                    break;
                case VIEW_TYPE_BANNER:
                    View banner = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_banner, parent, false);
                    viewHolder = new BannerHolder(banner);
                    break;
                case VIEW_TYPE_COMPLETED_HEADER:
                    // The completed header is built in code instead of inflated; its padding is in
                    // pixels and its text size in sp.
                    TextView completedHeader = new TextView(AdSyncList.this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    completedHeader.setPadding(10, 10, 10, 10);
                    completedHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    completedHeader.setLayoutParams(params);
                    completedHeader.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    viewHolder = new CommonHolder(completedHeader);
                    break;
                case VIEW_TYPE_COMPLETED:
                    View completed = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_completed, parent, false);
                    viewHolder = new CompleteHolder(completed);
                    break;
                case VIEW_TYPE_FOOTER:
                    View footer = LayoutInflater.from(AdSyncList.this).inflate(R.layout.as2_sdk_item_ad_footer, parent, false);
                    TextView txtFooter = (TextView)footer.findViewById(R.id.guide_enquiry);
                    txtFooter.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

                    TextView txtBrabelor = (TextView)footer.findViewById(R.id.adsync);
                    txtBrabelor.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

                    viewHolder = new FooterHolder(footer);
                    break;
            }

            return viewHolder;
        }

        /**
         * Replaces all four inputs and rebuilds the layout, but it does not notify the
         * RecyclerView itself. reload calls notifyDataSetChanged right after it.
         */
        public void setData(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList, int savePoint){
            mAdList = adList;
            mBannerList = bannerList;
            mCompleteList = completeList;
            mSavePoint = savePoint;
            // setBannerAndDone only appends, so the old positions must be cleared first or they
            // would mix with the new ones.
            mBannerIndex.clear();
            setBannerAndDone();
            setTotalSize();
        }
    }

    private class CommonHolder extends RecyclerView.ViewHolder{


        public CommonHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for an ad the user has already completed. It shows a grayscale thumbnail, and tapping it
     * reopens that ad's detail page.
     */
    private class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView mIvThumb;
        private TextView mTvTitle;
        private TextView mTvPoint;
        private String mDetUrl;
        /**
         * This field hides the activity's mAdNo inside this holder; it holds the ad number of the
         * bound completed item.
         */
        private int mAdNo;

        public CompleteHolder(View itemView) {
            super(itemView);
            mIvThumb = (ImageView)itemView.findViewById(R.id.img_thumbnail);
            mTvTitle = (TextView)itemView.findViewById(R.id.ad_title);
            mTvPoint = (TextView)itemView.findViewById(R.id.ad_point);
            mTvTitle.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            TextView txtEnquiry = (TextView)itemView.findViewById(R.id.enquiry);
            txtEnquiry.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            itemView.setOnClickListener(this);
        }

        public void bindCompleted(CompleteItem item){
            Picasso picasso = Picasso.with(AdSyncList.this);
            // The grayscale transformation marks the row as done, unlike the colored thumbnails of
            // active ads.
            picasso.load(item.getThumbImg())
                    .transform(new GrayscaleTransformation(picasso))
                    .into(mIvThumb);
            mTvTitle.setText(item.getAdSubject());
            String pointStr = getString(R.string.complete_point, item.getFrontPoint());
            mTvPoint.setText(pointStr);
            mDetUrl = item.getDetUrl();
            mAdNo = item.getAdNo();
        }

        @Override
        public void onClick(View v) {
            startDetailWeb(mDetUrl, mAdNo);
        }
    }

    /**
     * Does not call super. checkPackages(null) finishes the activity on every path, so the
     * activity closes only after the package calls end, whether they succeed or fail.
     */
    @Override
    public void onBackPressed() {
        checkPackages(null);
    }

    /**
     * A banner row with an off image and an on image. A tap reveals the on image and, for most ad
     * types, opens the banner URL outside the app.
     */
    private class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private String mUrl;
        private ImageView mOnImage;
        private BannerItem mBannerItem;
        private final int AD_TYPE_VUNGLE = 38;

        public BannerHolder(View itemBanner) {
            super(itemBanner);
            itemBanner.setOnClickListener(this);
        }

        public void bindBanner(BannerItem bannerItem){
            Picasso picasso = Picasso.with(AdSyncList.this);
            picasso.load(bannerItem.getThumbImg())
                    .into((ImageView) itemView.findViewById(R.id.img_banner));

            mOnImage = (ImageView)itemView.findViewById(R.id.img_banner_on);
            picasso.load(bannerItem.getThumbImgOn())
                    .into(mOnImage);
            // Each bind hides the on image again, so a recycled row does not keep the pressed look
            // from an earlier banner.
            mOnImage.setVisibility(View.GONE);
            mUrl = bannerItem.getAdUrl();
            mBannerItem = bannerItem;
        }

        @Override
        public void onClick(View v) {
            mOnImage.setVisibility(View.VISIBLE);

            // Banners whose ad type equals the type constant declared above only show the on image
            // and launch nothing.
            if(mBannerItem.getAdType() != AD_TYPE_VUNGLE) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                startActivity(intent);
            }
        }
    }

    private class AdHeaderHolder extends RecyclerView.ViewHolder {

        private TextView mTvTotalPoint;
        /**
         * Index in the formatted title string where the point value is assumed to start; the color
         * span is placed from here.
         */
        private static final int START_POINT = 3;

        public AdHeaderHolder(View itemView) {
            super(itemView);
            mTvTotalPoint = (TextView)itemView.findViewById(R.id.total_point);
            mTvTotalPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            TextView txtAdSync = (TextView)itemView.findViewById(R.id.header_adsync);
            txtAdSync.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        }

        public void bindHeader(String point){
            SpannableString totalPoint = new SpannableString(getString(R.string.title_total_point, point));
            // Colors exactly the point characters: "12,345" has length 6, so the span covers
            // indexes 3 to 9. This holds only if the title_total_point string puts the value at
            // index 3.
            totalPoint.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")), START_POINT, point.length() + START_POINT, 0);
            mTvTotalPoint.setText(totalPoint);

        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


        public FooterHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * Opens the support page URL from the last ad list load, with ad number 0 because no ad is
         * involved.
         */
        @Override
        public void onClick(View v) {
            startDetailWeb(mCsUrl, 0);
        }
    }

    /**
     * Row for an active ad. It shows a tinted action button, point text, a new or not-applied
     * marker and alternating row backgrounds, and a tap leads to the detail page.
     */
    private class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIvThumb;
        private ImageView mIvIconNew;
        private TextView mTvTitle;
        private TextView mTvAction;
        private TextView mTvPoint;
        private TextView mTvNotApplied;

        private AdItem mAdItem;

        public AdHolder(View itemView) {
            super(itemView);
            mIvThumb = (ImageView)itemView.findViewById(R.id.img_thumbnail);
            mIvIconNew = (ImageView)itemView.findViewById(R.id.ic_new);
            mTvNotApplied = (TextView)itemView.findViewById(R.id.ic_not_applied);
            mTvTitle = (TextView)itemView.findViewById(R.id.ad_title);
            mTvAction = (TextView)itemView.findViewById(R.id.ad_action);
            mTvPoint = (TextView)itemView.findViewById(R.id.ad_point);

            mTvTitle.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvAction.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            mTvNotApplied.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            TextView txtPoint = (TextView)itemView.findViewById(R.id.ad_point_txt);
            txtPoint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

            itemView.setOnClickListener(this);
        }

        /**
         * Builds a rounded rectangle filled with the ad's color, or white when the ad has none.
         * The eight radii are x and y pairs for the four corners, each 4 pixels.
         */
        private Drawable getBgDrawable(String argb){
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            if(argb == null){
                drawable.setColor(Color.parseColor("#ffffff"));
            }else {
                drawable.setColor(Color.parseColor(argb));
            }
            drawable.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f});
            return drawable;
        }

        public void bindAd(AdItem adItem, int index){
            mAdItem = adItem;

            Picasso.with(AdSyncList.this)
                    .load(adItem.getThumbImg())
                    .into(mIvThumb);
            mTvTitle.setText(adItem.getAdSubject());
            mTvAction.setText(adItem.getAdAction());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                mTvAction.setBackground(getBgDrawable(adItem.getColor()));
            }else{
                mTvAction.setBackgroundDrawable(getBgDrawable(adItem.getColor()));
            }

            mTvPoint.setText(adItem.getFrontPoint());
            mTvPoint.setTextColor(adItem.getColor() == null ? getResources().getColor(R.color.brabelor_text) : Color.parseColor(adItem.getColor()));

            // Click code 10 shows the not-applied marker. Code 0 shows the new icon unless the ad
            // was seen before. Any other code hides both markers.
            switch (adItem.getClickCode()){
                case 10:
                    mIvIconNew.setVisibility(View.GONE);
                    mTvNotApplied.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // A plain substring test on the stored string, so ad number 12 counts as seen
                    // whenever the stored text contains "12" anywhere.
                    if(sp.getString("key_ad_no", "").contains(String.valueOf(adItem.getAdNo()))){
                        mIvIconNew.setVisibility(View.GONE);
                    }else {
                        mIvIconNew.setVisibility(View.VISIBLE);
                    }
                    mTvNotApplied.setVisibility(View.GONE);
                    break;
                default:
                    mIvIconNew.setVisibility(View.GONE);
                    mTvNotApplied.setVisibility(View.GONE);
                    break;
            }

            // Striping uses the ad index, not the position, so banners between ads do not break
            // the alternation.
            if(index % 2 == 0){
                itemView.setBackgroundColor(getResources().getColor(R.color.light_gray));
            }else{
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        /**
         * The holder keeps the AdItem from its last bind so the click handler acts on the row
         * currently shown.
         */
        @Override
        public void onClick(View v) {
            final AdItem itemInfo = mAdItem;
            // Only not-applied ads with action type "I" register with the server first. setCpi
            // then continues to the same age check unless the server rejects the call.
            if(itemInfo.getClickCode() == 10 && itemInfo.getAdActionType().equals("I")){
                setCpi(itemInfo);
            }else {
                checkAgeLimitAndStartDetail(itemInfo);
            }
        }
    }

    /**
     * Ads with a positive age limit need the user to accept the ad's alert message before the
     * detail page opens. A null cancel listener means cancelling does nothing further.
     */
    private void checkAgeLimitAndStartDetail(final AdItem itemInfo){
        if (itemInfo.getAgeLimit() > 0) {
            DialogUtil.getInstance(AdSyncList.this).showMessageConfirm(itemInfo.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDetailWeb(itemInfo.getDetailUrl(), itemInfo.getAdNo());
                }
            }, null);
        }else{
            startDetailWeb(itemInfo.getDetailUrl(), itemInfo.getAdNo());
        }
    }

    /**
     * Sets up the toolbar title from the intent and the list's linear layout, then applies an
     * optional title bar color read from the app manifest.
     */
    private void initLayout(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.a2_sdk_toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.as2_sdk_title);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setText(getIntent().getStringExtra("com.brabelor.title"));
        mRvAdList = (RecyclerView) findViewById(R.id.as2_sdk_ad_list);
        mRvAdList.setLayoutManager(new LinearLayoutManager(this));

        ImageButton closeButton = (ImageButton)findViewById(R.id.as2_sdk_close);
        // The close button takes the same path as back: report packages, then finish.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });

        int titleColor = 0;
        try {
            // getInt returns 0 when the key is missing, and 0 means no custom color below.
            titleColor = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("title_bar_color");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(titleColor != 0){
            toolbar.setBackgroundColor(titleColor);
            // Masking drops the alpha byte, so 0xFF3366CC becomes "3366CC".
            mTitleColor = String.format("%06X", (0xFFFFFF & titleColor));
        }
    }

    /**
     * Registers the click for a not-applied ad with its number, the user and partner identifiers,
     * the device id from the intent and the advertising id, then continues to the detail flow.
     */
    private void setCpi(final AdItem adInfo){

        // The detail page still opens if the call fails on the network or with an HTTP error
        // status. It is blocked only when the response passes the check below.
        HttpManager.getInstance()
                .getApiService()
                .setCpi(String.valueOf(adInfo.getAdNo()),
                            mUid,
                            mPartnerId,
                            getIntent().getStringExtra("com.brabelor.device_id"),
                            mAdId)
                .enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        LogUtil.e("set cpi API Failed : " + t.getMessage());
                        checkAgeLimitAndStartDetail(adInfo);
                    }

                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        BaseResult result = response.body();
                        if (result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        LogUtil.d("set cpi API Res = " + result.getResult());
                        // Only a false result with a code below 3000 shows the error toast and
                        // stops. Any other response continues to the detail page.
                        if(!result.getResult() && (result.getResultCode() < 3000)){
                            LogUtil.e("Set CPI API Failed : " + result.getResultMesg());
                            Utils.showErrorToast(AdSyncList.this, result);
                        }else{
                            checkAgeLimitAndStartDetail(adInfo);
                        }
                    }
                });

    }

    /**
     * Opens the detail activity for a URL. Ad number, title color and identifiers come from this
     * activity's fields, and customer id, title and test flag are copied from the launching
     * intent.
     */
    private void startDetailWeb(String url, int adNo){
        Intent intent = new Intent(this, FreePangPang.class);
        intent.putExtra("com.brabelor.det_url", url);
        intent.putExtra("com.brabelor.cust_id", getIntent().getStringExtra("com.brabelor.cust_id"));
        intent.putExtra("com.brabelor.pub_idx", mPubIdx);
        intent.putExtra("com.brabelor.uid_num", mUid);
        intent.putExtra("com.brabelor.title", getIntent().getStringExtra("com.brabelor.title"));
        intent.putExtra("com.brabelor.ad_no", adNo);
        intent.putExtra("com.brabelor.title_color", mTitleColor);
        intent.putExtra("com.brabelor.test", getIntent().getBooleanExtra("com.brabelor.test", false));
        startActivity(intent);
    }

    /**
     * Fetches a list of package names, sends back one installed flag per name, then either
     * finishes the activity when target is null or reloads the ad list. If the first call fails,
     * returns no body or reports a false result, the activity finishes even when target is set.
     */
    private void checkPackages(final String target){
        final AdSyncApiService apiService = HttpManager.getInstance().getApiService();
        apiService
                .getPackages(mUid, mAdId, target)
                .enqueue(new Callback<ResGetPackages>() {
                    @Override
                    public void onFailure(Call<ResGetPackages> call, Throwable t) {
                        LogUtil.e("get packages API Failed : " + t.getMessage());
                        finish();
                    }

                    @Override
                    public void onResponse(Call<ResGetPackages> call, Response<ResGetPackages> response) {
                        ResGetPackages result = response.body();
                        if (result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // A false result shows the server's error and closes the activity without
                        // reporting packages.
                        if (!result.getResult()) {
                            LogUtil.e("get packages API Failed : " + result.getResultMesg());
                            Utils.showErrorToast(AdSyncList.this, result);
                            finish();
                            return;
                        }

                        // The flag string follows the order of the returned list, so the server
                        // can match each flag to its package number set.
                        String packageStr = checkInstallPackage(result.getData());

                        apiService
                                .setPackages(result.getPackageNum(), mUid, mAdId, packageStr)
                                .enqueue(new Callback<BaseResult>() {
                                    @Override
                                    public void onFailure(Call<BaseResult> call, Throwable t) {
                                        LogUtil.e("set packages API Failed : " + t.getMessage());
                                        // Both outcomes of the report take the same branch, so a
                                        // failed report still lets the list load or the activity
                                        // close.
                                        if(target == null){
                                            finish();
                                        }else{
                                            reload();
                                        }
                                    }

                                    @Override
                                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                                        LogUtil.d("set packages success");
                                        if(target == null){
                                            finish();
                                        }else{
                                            reload();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Fetches the ad list and shows it. The first success creates the adapter and later successes
     * reuse it. On failure only a toast appears and the current list stays.
     */
    private void reload(){
        HttpManager.getInstance().getApiService()
                .getAdList(mPartnerId, mUid, mPubIdx)
                .enqueue(new Callback<ResAdList>() {
                    @Override
                    public void onFailure(Call<ResAdList> call, Throwable t) {
                        LogUtil.e("get AdList API Fail : " + t.getMessage());
                        Toast.makeText(AdSyncList.this, R.string.err_network, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                        ResAdList result = response.body();
                        // A non-success HTTP status has no body, and is taken as a failed call.
                        if (result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        if (!result.getResult()) {
                            LogUtil.e("Get AdList API Error : " + result.getResultMesg());
                            Utils.showErrorToast(AdSyncList.this, result);
                        } else {
                            // setData mutates the existing adapter, so notifyDataSetChanged is
                            // needed for the RecyclerView to rebind every row.
                            if (mAdAdapter == null) {
                                mAdAdapter = new AdAdapter(result.getAdList(), result.getBannerList(), result.getCompleteList(), result.getSavePoint());
                                mRvAdList.setAdapter(mAdAdapter);
                            } else {
                                mAdAdapter.setData(result.getAdList(), result.getBannerList(), result.getCompleteList(), result.getSavePoint());
                                mAdAdapter.notifyDataSetChanged();
                            }

                            mCsUrl = result.getCsUrl();

                        }
                    }
                });
    }

    /**
     * Builds a flag string with "1" for each installed package and "0" for each missing one.
     */
    private String checkInstallPackage(List<String> packageNames){
        String packageStr = "";

        // A null list gives an empty string, and so does an empty list.
        if(packageNames != null){
            PackageManager pm = getPackageManager();
            for(String packageName : packageNames){
                try {
                    // getPackageInfo throws NameNotFoundException for packages that are not
                    // installed, so the catch block records 0. For example, three names where only
                    // the second is installed give "010".
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    packageStr += "1";
                } catch (PackageManager.NameNotFoundException e) {
                    packageStr += "0";
                }
            }
        }

        return packageStr;
    }

    /**
     * True until the first onResume, which sends the package report with target "61". Every later
     * resume only reloads the list.
     */
    private boolean mIsStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish only schedules the close, so the setup below still runs on a recreated instance.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.as2_sdk_ad_list);

        mRootView = (RelativeLayout)findViewById(R.id.root_layout);

        initLayout();

        mAdId = getIntent().getStringExtra("com.brabelor.advertising_id");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // If the advertising id saved in preferences differs from the one in the intent, a long
        // toast is shown and the activity finishes.
        if(!pref.getString("pref_key_adver_id", "").equals(mAdId)){
            Toast.makeText(this, "속성변경으로 광고가 종료됩니다", Toast.LENGTH_LONG).show();
            finish();
        }

        mPartnerId = getIntent().getStringExtra("com.brabelor.partner_no");
        mUid = getIntent().getStringExtra("com.brabelor.uid_num");
        mPubIdx = getIntent().getStringExtra("com.brabelor.pub_idx");

        String deviceId = getIntent().getStringExtra("com.brabelor.device_id");
        try {
            // If encryption throws, the exception is printed and mDkey stays null.
            mDkey = AES_Util.encrypt(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BrabelorSession.setIsStartedAdList(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume reaches reload only through checkPackages("61"). Later resumes, such as
        // returning from the detail page, reload directly so points and completion state refresh.
        if(mIsStart){
            checkPackages("61");
            mIsStart = false;
        }else{
            reload();
        }
    }

    /**
     * Logical row kinds. getItemViewType maps them to the adapter's int view types, and
     * onBindViewHolder switches on them directly.
     */
    private enum ItemType{
        HEADER, AD_ITEM, BANNER, COMPLETE_HEADER, COMPLETED, FOOTER
    }
}

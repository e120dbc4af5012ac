/*
 * Lists the push messages sent to the member's phone, with pull-to-refresh and a read flag per
 * message kept in MerchantInfoDB. loadMerchantInfo runs when the view is created and on each pull.
 * It queries pos/find/pushmsg and turns every element of "data" into a MerchantInfo paired with
 * its Merchant. It then calls setup to bind the adapter and the item click that opens the detail
 * screen. On each resume the read flags of the current list are reloaded from the database and the
 * rows redrawn. The database is opened in onCreate and closed in onDestroy.
 */
package com.miritro.member.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.MerchantInfoDetailActivity;
import com.miritro.member.R;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.adapter.SimpleBaseAdapter;
import com.miritro.member.db.MerchantInfoDB;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MerchantInfo;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantInfoFragment extends Fragment {

    private final static String TAG = "MerchantInfoFragment";

    /**
     * True only while a reload started by a pull is running. The reply handlers call
     * onRefreshComplete only in that case, so loads from onCreateView leave the refresh header
     * alone.
     */
    private boolean isPullToRefresh;

    private PullToRefreshListView lvMerchantInfos;
    private TextView tvErrorShow;

    /**
     * Stays null until the first reply with at least one message, and is replaced only by a list
     * that parsed completely.
     */
    private List<MerchantInfo> merchantInfoList;
    private ListView actualListView;
    /**
     * Built by setup whenever merchantInfoList becomes non-empty, so onResume can rely on it
     * existing then.
     */
    private MerchantInfoAdapter adapter;

    /**
     * Shows placeholders while loading, for an empty URI and on failure. Logos are cached in
     * memory and on disk and drawn with corners of radius 20.
     */
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private MerchantInfoDB db;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // init image loader config
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(false).displayer(new RoundedBitmapDisplayer(20)).build();
        // Opened here and closed in onDestroy, so it outlives any single view of the fragment.
        db = new MerchantInfoDB(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Reset because a new view starts with no pull in progress.
        isPullToRefresh = false;
        View view = inflater.inflate(R.layout.fragment_merchant_info, container, false);
        tvErrorShow = (TextView) view.findViewById(R.id.tv_error_show);
        lvMerchantInfos = (PullToRefreshListView) view.findViewById(R.id.lv_merchantinfos);
        lvMerchantInfos.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Set before the request so that the reply can stop the refresh header.
                isPullToRefresh = true;
                loadMerchantInfo();
            }
        });
        actualListView = lvMerchantInfos.getRefreshableView();
        registerForContextMenu(actualListView);
        loadMerchantInfo();
        return view;
    }

    private void setup() {
        // With no messages nothing is bound, and any adapter already set stays.
        if (merchantInfoList != null && merchantInfoList.size() != 0) {
            adapter = new MerchantInfoAdapter(getActivity(), merchantInfoList);
            actualListView.setAdapter(adapter);
            actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the pull-to-refresh header takes the first list position
                    MerchantInfo merchantInfo = merchantInfoList.get(position - 1);
                    Intent intent = new Intent(getActivity(), MerchantInfoDetailActivity.class);
                    intent.putExtra("infoId", merchantInfo.getId());
                    startActivity(intent);
                    // Slides the detail screen in from the right.
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                }
            });
        }
    }

    protected void loadMerchantInfo() {
        String telephone = MyPreference.getMyPreference(getActivity()).getPreference()
                .getString(RegisterLoginActivity.TELEPHONE, "");
        final String url = Util.appendUrl("pos", "find", "pushmsg");
        RequestParams params = new RequestParams();
        // Sends an empty phone when none has been stored.
        params.put("phone", telephone);
        MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(getActivity(), "正在加载数据......", url) {

            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                // The fragment may have been left before the reply came.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Stops the refresh header before parsing, so it stops even when the reply is
                    // an error or fails to parse.
                    if (isPullToRefresh) {
                        isPullToRefresh = false;
                        lvMerchantInfos.onRefreshComplete();
                    }
                    // A non-zero errNO only shows errMsg. The list and the adapter are kept.
                    if (response.getInt("errNO") != 0) {
                        Util.showErrorToast(getActivity(), response.getString("errMsg"));
                    } else {
                        // A missing or empty "data" shows tvErrorShow and leaves the previous list
                        // and adapter in place.
                        if (!response.has("data")) {
                            tvErrorShow.setVisibility(View.VISIBLE);
                        } else {
                            JSONArray dataArray = response.getJSONArray("data");
                            if (dataArray == null || dataArray.length() == 0) {
                                tvErrorShow.setVisibility(View.VISIBLE);
                            } else {
                                tvErrorShow.setVisibility(View.GONE);
                                List<MerchantInfo> loaded = new ArrayList<MerchantInfo>();

                                for (int i = 0; i < dataArray.length(); i++) {
                                    MerchantInfo merchantInfo = new MerchantInfo();
                                    JSONObject infoObject = dataArray.getJSONObject(i);
                                    Util.getObjectFromJson(infoObject, merchantInfo);
                                    // An id seen for the first time is inserted into the database
                                    // and keeps the read value from parsing. A known id takes the
                                    // stored flag.
                                    if(db.isExist(merchantInfo.getId())){
                                        boolean isRead = db.readMerchantInfoReadState(merchantInfo.getId());
                                        merchantInfo.setRead(isRead);
                                    }
                                    else{
                                        db.insertMerchantInfo(merchantInfo.getId());
                                    }

                                    // Every message gets a Merchant, left empty when there is no
                                    // "merchant" key, so the adapter can call getMerchant()
                                    // without a null check.
                                    Merchant merchant = new Merchant();
                                    if (infoObject.has("merchant")) {
                                        Util.getObjectFromJson(infoObject.getJSONObject("merchant"), merchant);
                                    }
                                    merchantInfo.setMerchant(merchant);
                                    loaded.add(merchantInfo);
                                }
                                // Kept only once every message parsed, so the list always matches
                                // the adapter that onResume and the clicks use.
                                merchantInfoList = loaded;
                                setup();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.sendCrashInfoToService(getActivity(), url, PussErrorMsg.ACTION_DATAERROR, e);
                }
            }

            // The two onFailure overloads cover error bodies parsed as JSON and plain-text bodies.
            // Each stops the refresh header if a pull started the load.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isPullToRefresh) {
                    lvMerchantInfos.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isPullToRefresh) {
                    lvMerchantInfos.onRefreshComplete();
                }
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * SimpleBaseAdapter supplies the holder, and getItemResurce names the row layout that it
     * inflates.
     */
    private class MerchantInfoAdapter extends SimpleBaseAdapter<MerchantInfo> {

        public MerchantInfoAdapter(Context context, List<MerchantInfo> data) {
            super(context, data);
        }

        @Override
        public int getItemResurce() {
            return R.layout.fragment_merchant_info_item;
        }

        @Override
        public View getItemView(int position, View convertView, ViewHolder holder) {
            MerchantInfo merchantInfo = getItem(position);
            ImageView merchant_logo = holder.getView(R.id.img_merchant_logo);
            ImageView tip = holder.getView(R.id.img_tip);
            ImageView messageImage = holder.getView(R.id.img_message_image);
            // The tip image marks unread messages.
            if(merchantInfo.isRead())
                tip.setVisibility(View.INVISIBLE);
            else
                tip.setVisibility(View.VISIBLE);
            // The image marker appears only when the message has a non-empty messageImage.
            if (!TextUtils.isEmpty(merchantInfo.getMessageImage()))
                messageImage.setVisibility(View.VISIBLE);
            else
                messageImage.setVisibility(View.GONE);
            TextView title = holder.getView(R.id.tv_info_title);
            title.setText(merchantInfo.getTitle());
            TextView content = holder.getView(R.id.tv_info_content);
            content.setText(merchantInfo.getContent());
            TextView createdAt = holder.getView(R.id.tv_created_at);
            createdAt.setText(Util.getNowTime(merchantInfo.getCreateAt()));
            // Loads the merchant logo asynchronously into the row with the shared options and
            // first-display listener.
            ImageLoader.getInstance().displayImage(merchantInfo.getMerchant().getNewLogo(), merchant_logo, options,
                    animateFirstListener);
            return convertView;
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Clears the listener's static displayedImages collection and closes the database opened
        // in onCreate. After this, db must not be used.
        AnimateFirstDisplayListener.displayedImages.clear();
        db.getDb().close();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // The list is non-empty only after a reply has run setup, so adapter is set here.
        // Reloading every flag from the database and redrawing lets the unread markers follow
        // whatever the database holds on return.
        if(merchantInfoList != null && merchantInfoList.size() != 0) {
            for (int i = 0; i < merchantInfoList.size(); i++) {
                MerchantInfo merchantInfo = merchantInfoList.get(i);
                boolean isRead = db.readMerchantInfoReadState(merchantInfo.getId());
                merchantInfo.setRead(isRead);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

}

/*
 * Shows the transaction history of the cardholder whose telephone is stored in preferences, one
 * row per record with merchant name, logo, amount and balance. With a network, netWorkRequst
 * fetches the records, parses them into consumeRecordList, rewrites the local cache on a
 * background thread and binds the list. Offline, a background thread reads the cache and posts a
 * code to MyHandler, which either binds the list or shows a no-record toast on the main thread.
 * consumeRecordList is the state all these paths share, and setupAdapter is the one place that
 * turns it into a new MyConsumeRecordAdapter.
 */
package com.miritro.member;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.miritro.member.db.ConsumeDatabaseHelper;
import com.miritro.member.model.ConsumeRecord;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyConsumeRecordActivity extends Activity {
    private final static String TAG = MyConsumeRecordActivity.class.getSimpleName();
    public final static String SOURCE_MARK = "2001";
    private PullToRefreshListView pullToRefreshListView;
    private ListView actualListView;
    /**
     * Page counter moved only by the pull handlers: set to 0 on a successful pull-down and
     * incremented on a successful pull-up.
     */
    private int page = 1;
    /**
     * Written by the HTTP callback and by the offline thread, read by setupAdapter; it stays null
     * until one of the loads assigns it.
     */
    private List<ConsumeRecord> consumeRecordList;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    /**
     * Built together with the activity on the main thread, so messages sent from the offline
     * thread are handled on the main thread, where views may be touched.
     */
    private MyHandler handler = new MyHandler();
    private ConsumeDatabaseHelper databaseHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_consume_record);
        databaseHelper = new ConsumeDatabaseHelper(this);
        animateFirstListener = new AnimateFirstDisplayListener();
        // Initializes the process-wide ImageLoader singleton; the adapter's displayImage calls
        // need it initialized before any row is drawn.
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);

        // Rows show a stub while a logo loads and fallback drawables for empty or failed URIs;
        // logos are cached in memory and on disk and drawn with rounded corners of radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // The data source is chosen once per creation: the server when a network is reported,
        // otherwise only the cache; a failed request does not fall back to the cache.
        boolean isNetWork = Util.isNetworkAvailable(this);

        if (isNetWork){
            netWorkRequst();
        } else {
            // Offline: load the cached records from the local database
            new Thread() {
                @Override
                public void run() {
                    // The query runs off the main thread, so its result is bound only through the
                    // handler and never directly from this thread.
                    consumeRecordList = databaseHelper.query();
                    Message msg = handler.obtainMessage();
                    // Code 2 covers both a null result and an empty list, so either case ends in
                    // the no-record toast rather than binding.
                    if (null != consumeRecordList && 0 != consumeRecordList.size()) {
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        }


        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_consume_record);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
                // Each pull callback issues its own request and acts only once that request
                // reports back.
                MiritroHttp.get(Util.appendUrl(""), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Every failure that reaches this overload is reported with the timeout
                        // message code, whatever the actual status code was.
                        Util.sendCrashInfoToService(MyConsumeRecordActivity.this,
                                Util.appendUrl(""), PussErrorMsg.REQUEST_TIMEOUT, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Trace: the shared list is emptied and page becomes 0, then setupAdapter
                        // sees size 0 and does not set a new adapter.
                        consumeRecordList.clear();
                        page = 0;
                        setupAdapter();
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase refreshView) {
                MiritroHttp.get(Util.appendUrl(""), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Util.sendCrashInfoToService(MyConsumeRecordActivity.this,
                                Util.appendUrl(""), PussErrorMsg.REQUEST_TIMEOUT, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A successful pull-up only advances page by one and rebinds the list
                        // already held; nothing from the response is read.
                        page++;
                        setupAdapter();
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }
        });
        // With mode DISABLED the library starts no pull gestures, so the two refresh listeners
        // above stay idle until the mode is changed.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });
        // Adapters are set on this inner ListView. It is assigned after the first load has
        // started, which works because both load paths hand their results to main-thread callbacks
        // that run only after onCreate has returned.
        actualListView = pullToRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
    }

    /**
     * If no telephone is saved, an empty string is passed as that URL segment.
     */
    private void netWorkRequst(){
        String telephone = MyPreference.getMyPreference(this).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");
        String url = Util.appendUrl("pos", "cardholder", telephone, "transaction");
        MiritroHttp.get(url, new MyJsonHttpResponseHandler(this, "正在加载数据......", url) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A non-zero errNO shows the server's errMsg and leaves the list, the cache
                    // and the adapter unchanged. A missing errNO or data key throws and ends up in
                    // the catch below.
                    if (response.getInt("errNO") != 0) {
                        Util.showErrorToast(MyConsumeRecordActivity.this, response.getString("errMsg"));
                    } else {
                        JSONArray array = response.getJSONArray("data");
                        if (array != null && 0 != array.length()) {
                            // A fresh list replaces the shared one only when the response has
                            // records, so an empty response keeps whatever was shown before.
                            consumeRecordList = new ArrayList<ConsumeRecord>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jo = array.getJSONObject(i);
                                ConsumeRecord consumeRecord = new ConsumeRecord();
                                Util.getObjectFromJson(jo, consumeRecord);
                                Merchant merchant = new Merchant();
                                // Every record must carry a merchant object. If one is missing,
                                // getJSONObject throws, the loop stops, and nothing from this
                                // response is bound or cached, because the assignment above has
                                // already happened but setupAdapter is never reached.
                                Util.getObjectFromJson(jo.getJSONObject("merchant"), merchant);
                                consumeRecord.setMerchant(merchant);
                                consumeRecordList.add(consumeRecord);
                            }
                            // Rewrites the cache off the main thread, calling delete before
                            // insert. setupAdapter below does not wait for it, so the list can
                            // appear before the cache is written.
                            new Thread() {
                                @Override
                                public void run() {
                                    databaseHelper.delete();
                                    databaseHelper.insert(consumeRecordList);
                                }
                            }.start();
                            setupAdapter();
                        }  else {
                            Util.showErrorToast(MyConsumeRecordActivity.this, R.string.no_record);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures are reported with a fixed URL built from the literal word
                    // telephone, together with a fixed screen label.
                    Util.sendCrashInfoToService(MyConsumeRecordActivity.this,
                            Util.appendUrl("pos", "cardholder", "telephone", "transaction"),
                            "消费界面", e);
                }

            }
        });
    }

    /**
     * Binds only a non-empty list and creates a new adapter on each call; for a null or empty list
     * the view keeps its previous adapter, or none.
     */
    private void setupAdapter() {
        if (null != consumeRecordList && 0 != consumeRecordList.size()) {
            actualListView.setAdapter(new MyConsumeRecordAdapter(consumeRecordList));
        }
    }

    /**
     * Resource id 0 is passed because getView below inflates its own row layout and never uses the
     * base class's row creation.
     */
    private class MyConsumeRecordAdapter extends ArrayAdapter<ConsumeRecord> {
        public MyConsumeRecordAdapter(List<ConsumeRecord> consumeRecordList) {
            super(MyConsumeRecordActivity.this, 0, consumeRecordList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View recycling: a new row is inflated and its child views are cached in a ViewHolder
            // stored as the tag; recycled rows reuse that tag instead of looking the views up
            // again.
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.activity_my_consume_record_item, parent, false);
                holder = new ViewHolder();
                holder.consumeDate = (TextView) convertView.findViewById(R.id.tv_consume_date);
                holder.consumeBalance = (TextView) convertView.findViewById(R.id.tv_consume_balance);
                holder.balance = (TextView) convertView.findViewById(R.id.tv_balance);
                holder.merchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
                holder.logo = (ImageView) convertView.findViewById(R.id.img_merchant_logo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ConsumeRecord consumeRecord = getItem(position);
            Merchant merchant = consumeRecord.getMerchant();
            holder.consumeDate.setText(consumeRecord.getDate());
            // Pay method "7" is shown as an incoming amount in the highlight color
            if ("7".equals(consumeRecord.getPayMethod())) {
                // Example: pay method "7" with finalAmt -30 formats 30.0 in the highlight color,
                // while any other method with finalAmt 30 shows "-" followed by the formatted 30,
                // in black.
                holder.consumeBalance.setText(Util.moneyFormat(-1.0 * consumeRecord.getFinalAmt()));
                holder.consumeBalance.setTextColor(getResources().getColor(R.color.color_actionbar_background));
            } else {
                holder.consumeBalance.setText("-" + Util.moneyFormat(consumeRecord.getFinalAmt()));
                holder.consumeBalance.setTextColor(getResources().getColor(R.color.black));
            }
            holder.balance.setText(Util.moneyFormat(consumeRecord.getBalance()));
            holder.merchantName.setText(consumeRecord.getMerchant().getName());
            // The shared options apply here, so a null or empty logo URL shows ic_empty and a
            // failed load shows ic_error.
            ImageLoader.getInstance().displayImage(merchant.getNewLogo(), holder.logo, options, animateFirstListener);
            return convertView;
        }
    }

    /**
     * Runs on the main thread: code 1 binds consumeRecordList, code 2 shows the no-record toast,
     * and any other code is ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    setupAdapter();
                    break;
                case 2:
                    Util.showErrorToast(MyConsumeRecordActivity.this, R.string.no_record);
                    break;
            }
        }
    }

    /**
     * Holds the child views of one row, kept as that row's tag.
     */
    static class ViewHolder {
        TextView merchantName, consumeDate, consumeBalance, balance;
        ImageView logo;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; overridePendingTransition must follow
        // the finish call for the slide animation to take effect.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Public with a single View parameter, the signature Android requires for a layout onClick
     * handler; it closes the screen with the same slide animation as the back key.
     */
    public void returnBack(View view){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the database helper and clears the static displayedImages collection reached
        // through AnimateFirstDisplayListener, so entries from this screen are not kept.
        databaseHelper.close();
        AnimateFirstDisplayListener.displayedImages.clear();
    }
}

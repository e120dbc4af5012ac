/*
 * Shows the recharge history of the cardholder whose telephone is stored in preferences, one row
 * per record with merchant, date, signed amount, bonus and balance. Online, netWorkRequst parses
 * the response into rechargeRecordList, rewrites the local cache on a background thread and binds
 * the list. Offline, a background thread reads the cache and posts a code to a MyHandler created
 * on the main thread. rechargeRecordList is volatile because that thread writes it while the main
 * thread reads it, and setupAdapter is where it gets bound.
 */
package com.miritro.member;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.db.RechargeDatabaseHelper;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.model.RechargeRecord;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.OnTouchFinish;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyRechargeRecordActivity extends Activity {
    private final static String TAG = MyRechargeRecordActivity.class.getSimpleName();
    private PullToRefreshListView pullToRefreshListView;
    private ListView actualListView;
    private volatile List<RechargeRecord> rechargeRecordList;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private RechargeDatabaseHelper databaseHelper =new RechargeDatabaseHelper(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recharge_record);
        OnTouchFinish onTouchFinish = new OnTouchFinish(this);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.body_text);
        onTouchFinish.setOnTouchListenerTest(rl);
        // Rows show a stub while a logo loads and fallbacks for empty or failed URIs, with memory
        // and disk caching and rounded corners of radius 20. ImageLoader is not initialized here;
        // displayImage needs the singleton already initialized, as MyConsumeRecordActivity does in
        // its onCreate.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // The data source is chosen once: the server when a network is reported, otherwise the
        // cache only.
        boolean isNetWork = Util.isNetworkAvailable(this);

        if (isNetWork){
            netWorkRequst();
        } else {
            // Offline: load the cached records from the local database
            final MyHandler handler = new MyHandler();
            new Thread() {
                @Override
                public void run() {
                    // The database read happens off the main thread. The volatile write makes the
                    // result visible to the main thread, whether the handler reads it or the
                    // setupAdapter call at the end of onCreate does.
                    rechargeRecordList = databaseHelper.query();
                    Message msg = handler.obtainMessage();
                    if (null != rechargeRecordList && 0 != rechargeRecordList.size()) {
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        }



        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_recharge_record);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
                // On success these requests only end the refresh animation; on failure they defer
                // to the library's default handling and report nothing.
                MiritroHttp.get(Util.appendUrl(""), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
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
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }
        });
        // DISABLED keeps the library from starting pull gestures, so neither listener above runs
        // until the mode is changed.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        actualListView = pullToRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);

        // Usually does nothing, since the request is still in flight and the list is null. It
        // binds here only if the offline thread has already stored a non-empty list, and in that
        // case the handler binds a second time.
        setupAdapter();
    }

    /**
     * An unset telephone preference yields an empty string for that URL segment; url is final
     * because the catch block reports it.
     */
    private void netWorkRequst(){
        String telephone = MyPreference.getMyPreference(this).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");
        final String url = Util.appendUrl("member", "cardholder", telephone, "recharges");
        MiritroHttp.get(url, new MyJsonHttpResponseHandler(this, "正在加载数据......", url) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // A non-zero errNO shows errMsg and returns early, which also skips the
                    // setupAdapter call at the end.
                    if (response.getInt("errNO") != 0) {
                        Util.showErrorToast(MyRechargeRecordActivity.this, response.getString("errMsg"));
                        return;
                    } else {
                        JSONArray array = response.getJSONArray("data");
                        // An empty data array shows no_record and returns, leaving the previous
                        // list, the cache and the adapter as they were.
                        if (null == array || 0 == array.length()){
                            Util.showErrorToast(MyRechargeRecordActivity.this, R.string.no_record);
                            return;
                        } else {
                            // The new list is assigned before parsing. If a record throws midway,
                            // the catch is followed by setupAdapter showing the records parsed so
                            // far, and the cache is not rewritten; for example, a failure on the
                            // third of five records binds two rows.
                            rechargeRecordList = new ArrayList<RechargeRecord>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jo = array.getJSONObject(i);
                                RechargeRecord rechargeRecord = new RechargeRecord();
                                Util.getObjectFromJson(jo, rechargeRecord);
                                // setMerchant is called only when tMerchant is present; otherwise
                                // the record is added without a merchant set here.
                                if (jo.has("tMerchant")) {
                                    Merchant merchant = new Merchant();
                                    Util.getObjectFromJson(jo.getJSONObject("tMerchant"), merchant);
                                    rechargeRecord.setMerchant(merchant);
                                }
                                rechargeRecordList.add(rechargeRecord);
                            }
                            // Rewrites the cache off the main thread, delete before insert,
                            // reading the volatile field after the loop has finished filling it.
                            new Thread() {
                                @Override
                                public void run() {
                                    databaseHelper.delete();
                                    databaseHelper.insert(rechargeRecordList);
                                }
                            }.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors are reported with the request URL and the data-error code.
                    Util.sendCrashInfoToService(MyRechargeRecordActivity.this, url, PussErrorMsg.ACTION_DATAERROR, e);
                }
                // Reached after a full parse or after a caught exception, but never after the two
                // early returns above.
                setupAdapter();

            }
        });
    }



    /**
     * Binds only a non-empty list and builds a new adapter on each call; a null or empty list
     * leaves the current adapter in place.
     */
    private void setupAdapter() {
        if (null != rechargeRecordList && 0 != rechargeRecordList.size()) {
            actualListView.setAdapter(new MyRechargeRecordAdapter(rechargeRecordList));
        }
    }

    private class MyRechargeRecordAdapter extends ArrayAdapter<RechargeRecord> {
        public MyRechargeRecordAdapter(List<RechargeRecord> rechargeRecordList) {
            // Resource id 0 is passed because getView below inflates its own row layout.
            super(MyRechargeRecordActivity.this, 0, rechargeRecordList);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views are cached in a ViewHolder tag; recycled
            // rows reuse that tag.
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.activity_my_recharge_record_item, parent, false);
                holder = new ViewHolder();
                holder.chargeDate = (TextView) convertView.findViewById(R.id.tv_recharge_date);
                holder.chargeBalance = (TextView) convertView.findViewById(R.id.tv_recharge_balance);
                holder.balance = (TextView) convertView.findViewById(R.id.tv_balance);
                holder.giveAmount = (TextView) convertView.findViewById(R.id.tv_give_amount);
                holder.merchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
                holder.logo = (ImageView) convertView.findViewById(R.id.img_merchant_logo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RechargeRecord rechargeRecord = getItem(position);
            Merchant merchant =rechargeRecord.getMerchant();

            // Both getName and getNewLogo are called on the merchant of every row, so each bound
            // record needs a merchant.
            holder.merchantName.setText(merchant.getName());
            holder.chargeDate.setText(rechargeRecord.getDate());
            // Negative amounts are formatted as they are; zero and positive ones get a "+" prefix,
            // so 0 shows as "+" followed by the formatted zero and 50 as "+" followed by the
            // formatted 50.
            if (rechargeRecord.getAmount() < 0) {
                holder.chargeBalance.setText(Util.moneyFormat(rechargeRecord.getAmount()));
            }
            else {
                holder.chargeBalance.setText("+"+Util.moneyFormat(rechargeRecord.getAmount()));
            }
            holder.balance.setText(Util.moneyFormat(rechargeRecord.getBalance()));
            // The bonus amount is shown after a fixed one-character label.
            holder.giveAmount.setText("送" + Util.moneyFormat(rechargeRecord.getGiveAmount()));
            ImageLoader.getInstance().displayImage(merchant.getNewLogo(), holder.logo, options, animateFirstListener);

            return convertView;
        }
    }

    static class ViewHolder {
        TextView merchantName, chargeDate, chargeBalance, balance, giveAmount;
        ImageView logo;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the transition call must follow
        // finish to apply the slide animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Public with one View parameter, the form Android requires for a layout onClick handler; it
     * leaves with the same animation as the back key.
     */
    public void returnBack(View view){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }


    @Override
    public void onDestroy(){
        // Closes the database helper and clears the static displayedImages collection reached
        // through AnimateFirstDisplayListener.
        super.onDestroy();
        databaseHelper.close();
        AnimateFirstDisplayListener.displayedImages.clear();
    }

    /**
     * Handles the offline thread's result on the main thread; codes other than 1 and 2 are
     * ignored.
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
                    Util.showErrorToast(MyRechargeRecordActivity.this, R.string.no_record);
                    break;
            }
        }
    }

}

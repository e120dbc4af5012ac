/*
 * Shows the recharge history of one card in a list. onCreateView reads the card number from the
 * host activity's intent extras and requests that card's records. When the reply has errNO 0 and a
 * non-empty data array, each element becomes a RechargeRecord, the list is stored in
 * rechargeRecordList and setupAdapter binds it to the inner ListView. The pull-to-refresh wrapper
 * gets refresh handlers but is set to DISABLED mode, so the list is filled by the request made
 * when the view is created.
 */
package com.miritro.member.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.miritro.member.R;
import com.miritro.member.model.RechargeRecord;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {

    private PullToRefreshListView pullToRefreshListView;
    private ListView actualListView;
    private String cardNO;
    private String merchantName;
    /**
     * Set only by a successful reply and null until then; setupAdapter treats null or empty as
     * nothing to show.
     */
    private List<RechargeRecord> rechargeRecordList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recharge, container, false);
        // The host activity must have been started with extras; getExtras returns null otherwise,
        // and this line throws before any request is sent.
        cardNO = getActivity().getIntent().getExtras().getString(CardListFragment.CARD_NO);
        merchantName = getActivity().getIntent().getExtras().getString(CardListFragment.MERCHANT_NAME);
        final String  url = Util.appendUrl("member",cardNO,"rechargerec");
         MiritroHttp.get(url, new MyJsonHttpResponseHandler(getActivity(),"正在加载数据......",url){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The screen may have been left before the records came.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // A non-zero errNO is a server-reported failure: its errMsg is shown
                            // and rechargeRecordList keeps whatever it held before.
                            if(response.getInt("errNO") != 0){
                                Util.showErrorToast(getActivity(),response.get("errMsg"));
                            }else {
                                //set JSONArray into RechargeRecord list
                                JSONArray  array = response.getJSONArray("data");
                                // org.json's getJSONArray throws rather than returning null when
                                // "data" is missing or is not an array, so that case lands in the
                                // catch below; an empty array shows the no_record message.
                                if (array != null && array.length() != 0) {
                                    rechargeRecordList = new ArrayList<RechargeRecord>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jo = array.getJSONObject(i);
                                        RechargeRecord rechargeRecord = new RechargeRecord();
                                        // jo and a new record go to Util.getObjectFromJson, and
                                        // records are added in array order, so row i of the list
                                        // is element i of data.
                                        Util.getObjectFromJson(jo, rechargeRecord);
                                        rechargeRecordList.add(rechargeRecord);
                                    }
                                    // setupAdapter uses actualListView, which is assigned further
                                    // down in onCreateView, so this call must come after that
                                    // assignment.
                                    setupAdapter();
                                }else{
                                    Util.showErrorToast(getActivity(),R.string.no_record);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here, such as a missing errNO key or a malformed
                            // element, is printed and reported with ACTION_DATAERROR and the
                            // request URL; it does not propagate.
                            e.printStackTrace();
                            Util.sendCrashInfoToService(getActivity(),url,PussErrorMsg.ACTION_DATAERROR,e);
                        }
                    }
                });


        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_recharge_record);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                MiritroHttp.get(Util.appendUrl(""),new JsonHttpResponseHandler() {
                    //请求失败
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        pullToRefreshListView.onRefreshComplete();
                        Util.sendCrashInfoToService(getActivity(), Util.appendUrl(""),PussErrorMsg.REQUEST_TIMEOUT, throwable);
                    }

                    //请求成功
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                MiritroHttp.get(Util.appendUrl(""),new JsonHttpResponseHandler() {
                    //请求失败
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        pullToRefreshListView.onRefreshComplete();
                        Util.sendCrashInfoToService(getActivity(), Util.appendUrl(""),PussErrorMsg.REQUEST_TIMEOUT, throwable);
                    }

                    //请求成功
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        pullToRefreshListView.onRefreshComplete();

                    }
                });
            }

        });
        // In DISABLED mode neither pull gesture is offered, so the user cannot start the refresh
        // handlers above.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        actualListView = pullToRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        // On a new instance the list is still null here, so this returns at once; if the same
        // fragment builds its view again, the list kept from the earlier reply is bound right
        // away.
        setupAdapter();
        return  view;
    }

    /**
     * Returns without touching the list when there are no records, so an empty reply leaves any
     * earlier adapter in place; otherwise a new adapter replaces the old one.
     */
    private void setupAdapter(){
        if(rechargeRecordList == null || rechargeRecordList.size() == 0){
            return;
        }
        RechargeRecordAdapter adapter = new RechargeRecordAdapter(rechargeRecordList);
        actualListView.setAdapter(adapter);
    }

    /**
     * Holds a row's five TextViews and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder{
        TextView payMethod;
        TextView chargeBalance;
        TextView chargeDate;
        TextView balance;
        TextView giveAmount;
    }

    private class RechargeRecordAdapter extends ArrayAdapter<RechargeRecord> {
        public RechargeRecordAdapter(List<RechargeRecord> rechargeRecordList) {
            // Resource id 0 is passed because getView is overridden and inflates its own row
            // layout, so ArrayAdapter's default view creation is never used.
            super(getActivity(), 0, rechargeRecordList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.activity_recharge_item, parent, false);
                holder = new ViewHolder();
                holder.payMethod = (TextView)convertView.findViewById(R.id.tv_pay_method);
                holder.chargeDate = (TextView)convertView.findViewById(R.id.tv_recharge_date);
                holder.chargeBalance = (TextView)convertView.findViewById(R.id.tv_recharge_balance);
                holder.balance = (TextView)convertView.findViewById(R.id.tv_balance);
                holder.giveAmount = (TextView)convertView.findViewById(R.id.tv_give_amount);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            RechargeRecord rechargeRecord = getItem(position);
            String payMehtod = rechargeRecord.getPayMethod();
            // A null code becomes "" so the equals calls below cannot throw; "" then falls through
            // to the catch-all label.
            if(payMehtod == null ){
                payMehtod = "";
            }
            String payMethodDesc = "" ;
            // Codes "1", "2", "3", "4", "6" and "8" each map to their own label; any other value,
            // such as "5" or "7", gets the catch-all label.
            if (payMehtod.equals("1")) {
                payMethodDesc = "现金充值";
            } else if (payMehtod.equals("2")) {
                payMethodDesc = "银行卡充值";
            } else if (payMehtod.equals("3")) {
                payMethodDesc = "微信充值";
            } else if (payMehtod.equals("4")) {
                payMethodDesc = "支付宝充值";
            } else if (payMehtod.equals("6")) {
                payMethodDesc = "支付宝在线充值";
            } else if ("8".equals(payMehtod)) {
                payMethodDesc = "银联在线充值";
            } else {
                payMethodDesc = "其它支付方式";
            }


            // Only rechargeType "1" is a recharge: its row shows the method label, a "+" before
            // the amount, and black text. Any other value, including null, shows the fixed
            // reversal label and the amount without "+", drawn in the action bar colour.
            if("1".equals(rechargeRecord.getRechargeType())){
                holder.payMethod.setText(payMethodDesc);
                holder.chargeBalance.setText("+" + Util.moneyFormat(rechargeRecord.getAmount()));
                holder.chargeBalance.setTextColor(getResources().getColor(R.color.black));
            }else{
                holder.payMethod.setText("撤销");
                holder.chargeBalance.setText(Util.moneyFormat(rechargeRecord.getAmount()));
                holder.chargeBalance.setTextColor(getResources().getColor(R.color.color_actionbar_background));
            }


            //设置控件
            holder.chargeDate.setText(rechargeRecord.getDate());
            // Every field is written on each call because convertView may be a recycled row that
            // still holds another record's values.
            holder.balance.setText(Util.moneyFormat(rechargeRecord.getBalance()));
            // The bonus shows only when the give amount is above zero; otherwise its text is
            // cleared, so a reused row cannot keep the previous record's bonus.
            if(rechargeRecord.getGiveAmount() > 0){
                holder.giveAmount.setText("送" + Util.moneyFormat(rechargeRecord.getGiveAmount()));
            }else{
                holder.giveAmount.setText("");
            }

            return convertView;
        }
    }
}

/*
 * Shows the recharge history of one card. The card number and merchant name come from intent
 * extras, and the card number forms the request URL. Each object in the reply's data array is
 * mapped into a RechargeRecord and shown in a pull-to-refresh list with pulling turned off.
 * setupAdapter runs at the end of onCreate and again once the records arrive, and only a non-empty
 * list gets an adapter.
 */
package com.miritro.member;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miritro.member.fragment.CardListFragment;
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

public class RechargeRecordActivity extends Activity {
	
	public static final String TRANS_ID = "com.miritro.member.TRANS_ID";
	
	private static final String TAG = "RechargeRecordActivity";
	private static final String SOURCE_MARK = "1002"; 
	
	/**
	 * Stays null until a reply with at least one record arrives, so setupAdapter leaves the list
	 * without an adapter until then.
	 */
	private List<RechargeRecord> rechargeRecordList;
	private PullToRefreshListView pullToRefreshListView;
	private ListView actualListView;
	private TextView errorShow;
	private TextView merchantNameextView;
	private String cardNO;
	private String merchantName;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recharge);
		
		errorShow = (TextView) findViewById(R.id.tv_error_show);
		
		// getExtras() must not be null here, so the caller has to pass the card number and
		// merchant name.
		cardNO = this.getIntent().getExtras().getString(CardListFragment.CARD_NO);
		merchantName = this.getIntent().getExtras().getString(CardListFragment.MERCHANT_NAME);
		merchantNameextView = (TextView) findViewById(R.id.tv_merchant_name);
		merchantNameextView.setText(merchantName);
		String url = Util.appendUrl("member", cardNO, "rechargerec");
		
		MiritroHttp.get(url, new MyJsonHttpResponseHandler(this, "正在加载数据......", url) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Any nonzero errNO shows the generic no-network message, not the server's own
					// text.
					if (response.getInt("errNO") != 0) {
						Util.showErrorToast(RechargeRecordActivity.this, R.string.not_network);
					} else {
						JSONArray dataArray = response.getJSONArray("data");
						// An empty array shows a no-record toast and leaves the list without an
						// adapter.
						if (dataArray == null || dataArray.length() == 0) {
							Util.showErrorToast(RechargeRecordActivity.this, R.string.no_record);
						} else {
							rechargeRecordList = new ArrayList<RechargeRecord>();
							for (int i = 0; i < dataArray.length(); i++) {
								JSONObject data = dataArray.getJSONObject(i);
								RechargeRecord rechargeRecord = new RechargeRecord();
								Util.getObjectFromJson(data, rechargeRecord);
								rechargeRecordList.add(rechargeRecord);
							}
							setupAdapter();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.sendCrashInfoToService(RechargeRecordActivity.this, url, PussErrorMsg.ACTION_DATAERROR, e);
					Util.showErrorToast(RechargeRecordActivity.this, R.string.common_service_response_error);
				}
			}
		});
		
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_recharge_record);
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
		
		// DISABLED turns off pull-to-refresh, so the list is loaded only once, in onCreate.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		actualListView = pullToRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The request runs asynchronously, so the list is normally still null here and this call
		// sets no adapter; the call inside onSuccess shows the records.
		setupAdapter();
	}
	
	private void setupAdapter() {
		Log.i(TAG, "setupAdadpter");
		if (rechargeRecordList != null && rechargeRecordList.size() != 0) {
			Log.i(TAG, "size2="+rechargeRecordList.size());
			actualListView.setAdapter(new RechargeRecordAdapter(rechargeRecordList));
		}
	}
	
	private class RechargeRecordAdapter extends ArrayAdapter<RechargeRecord> {
		
		public RechargeRecordAdapter(List<RechargeRecord> rechargeRecordList) {
			// The layout id is 0 because getView inflates its own row layout and never uses the
			// base class's one.
			super(RechargeRecordActivity.this, 0, rechargeRecordList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view is inflated only when no recycled one is offered; a recycled row
			// reuses its holder to skip the findViewById lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_recharge_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.payMethod = (TextView) convertView.findViewById(R.id.tv_pay_method);
				viewHolder.chargeDate = (TextView) convertView.findViewById(R.id.tv_recharge_date);
				viewHolder.chargeBalance = (TextView) convertView.findViewById(R.id.tv_recharge_balance);
				viewHolder.balance = (TextView) convertView.findViewById(R.id.tv_balance);
				viewHolder.giveAmount = (TextView) convertView.findViewById(R.id.tv_give_amount);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			RechargeRecord rechargeRecord = getItem(position);
			// Codes map as 1 cash, 2 bank card, 3 WeChat and 4 Alipay; null becomes "" so equals
			// cannot throw, and any other code shows the catch-all label.
			String source = rechargeRecord.getPayMethod();
			if (source == null) {
				source = "";
			}
			
			if (source.equals("1")) {
				viewHolder.payMethod.setText("现金充值");
			} else if (source.equals("2")) {
				viewHolder.payMethod.setText("银行卡充值");
			} else if (source.equals("3")) {
				viewHolder.payMethod.setText("微信充值");
			} else if (source.equals("4")) {
				viewHolder.payMethod.setText("支付宝充值");
			} else {
				viewHolder.payMethod.setText("其它支付方式");
			}
			
			viewHolder.chargeDate.setText(rechargeRecord.getDate());
			// Double.toString keeps the decimal, so 50 shows as "+50.0".
			viewHolder.chargeBalance.setText("+"+Double.toString(rechargeRecord.getAmount()));
			viewHolder.balance.setText(Double.toString(rechargeRecord.getBalance()));
			// The bonus is cleared when zero or less, because a recycled row may still show the
			// previous record's bonus.
			if (rechargeRecord.getGiveAmount()>0)
				viewHolder.giveAmount.setText("送"+Double.toString(rechargeRecord.getGiveAmount()));
			else
				viewHolder.giveAmount.setText("");
			
			return convertView;
		}
	}
	
	/**
	 * Caches the five text views of one row so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		TextView payMethod;
		TextView chargeDate;
		TextView chargeBalance;
		TextView balance;
		TextView giveAmount;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays a slide-out animation in place of the default transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
}

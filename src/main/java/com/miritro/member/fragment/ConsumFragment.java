/*
 * Shows a card's consumption records in a list. onCreateView reads the card number from the
 * hosting activity's intent extras, builds the record URL from it and starts a GET request. The
 * reply handler turns the reply's "data" array into ConsumeRecord objects and passes them to
 * setupAdapter. setupAdapter binds them through ConsumeRecordAdapter to the ListView inside the
 * pull-to-refresh widget. The pull listeners only close the refresh indicator once their requests
 * succeed, and pulling is switched off with Mode.DISABLED.
 */
package com.miritro.member.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.miritro.member.R;
import com.miritro.member.model.ConsumeRecord;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConsumFragment extends Fragment {
	private String cardNO;
	/**
	 * Null until the first successful reply is parsed, and replaced by a new list on each parse,
	 * so setupAdapter sees null if the request failed or threw before the list was made.
	 */
	private List<ConsumeRecord> consumeList;
	private PullToRefreshListView pullToRefreshListView;
	private String merchantName;
	private ListView actualListView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_consume, parent, false);
		// get the card number
		cardNO = getActivity().getIntent().getExtras().getString(CardListFragment.CARD_NO);
				
		// The card number is the middle of the three segments passed to Util.appendUrl, so each
		// card gets its own record URL.
		String url = Util.appendUrl("member",cardNO,"consumerec");
		
		merchantName = getActivity().getIntent().getExtras().getString(CardListFragment.MERCHANT_NAME);

		// get the consumer record list
		MiritroHttp.get(url,
				new MyJsonHttpResponseHandler(getActivity(), "正在加载数据......",url) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("ConsumFragment", response.toString());
						// The screen may have been left before the records came.
						if (getActivity() == null) {
							return;
						}

						try {
							// A non-zero errNO is treated as having no records: a toast is shown
							// and the method returns before setupAdapter, so the list stays as it
							// was.
							if (response.getInt("errNO") != 0) {
								Util.showErrorToast(getActivity(), "当前无记录");
								return;
							} else {
								JSONArray array = response.getJSONArray("data");
								// Each element of "data" fills a new ConsumeRecord through
								// Util.getObjectFromJson; an element that throws jumps to the
								// catch and leaves the records parsed before it in the list.
								consumeList = new ArrayList<ConsumeRecord>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject jo = array.getJSONObject(i);
									ConsumeRecord consumeRecord = new ConsumeRecord();
									Util.getObjectFromJson(jo, consumeRecord);
									consumeList.add(consumeRecord);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// After the failure is reported, control still reaches setupAdapter,
							// which shows whatever records were added before the failure.
							Util.sendCrashInfoToService(getActivity(), url,PussErrorMsg.ACTION_DATAERROR, e);
						}
						// put the consumer record list to adapter
						setupAdapter();
					}

				});

		
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_consume_record);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 更新数据
						MiritroHttp.get(Util.appendUrl(""),
								new JsonHttpResponseHandler() {
									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											Throwable throwable,
											JSONObject errorResponse) {
										super.onFailure(statusCode, headers,
												throwable, errorResponse);
										Util.sendCrashInfoToService(
												getActivity(),
												"onPullDownToRefresh",PussErrorMsg.REQUEST_TIMEOUT,
												throwable);
									}

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										// Only this success path closes the refresh indicator; the
										// response body is not read.
										pullToRefreshListView
												.onRefreshComplete();

									}
								});

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						
						MiritroHttp.get(Util.appendUrl(""),
								new JsonHttpResponseHandler() {
									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											Throwable throwable,
											JSONObject errorResponse) {
										super.onFailure(statusCode, headers,
												throwable, errorResponse);
										Util.sendCrashInfoToService(getActivity(),"onPullUpToRefresh",PussErrorMsg.REQUEST_TIMEOUT, throwable);
									}

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										pullToRefreshListView
												.onRefreshComplete();
									}
								});

					}
				});
		// With the mode disabled neither pull gesture is offered, so the two listeners above are
		// not triggered by the user.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		// setupAdapter fills this inner ListView, so the field must be set before the record reply
		// is handled.
		actualListView = pullToRefreshListView.getRefreshableView();

		return view;
	}

	/*
	 * setup the consumer record adapter
	 */
	private void setupAdapter() {
		// A missing or empty list returns early and leaves any adapter already set in place.
		if (consumeList == null || consumeList.size() == 0) {
			return;
		}

		// A new adapter is built on each call and wraps consumeList directly.
		actualListView.setAdapter(new ConsumeRecordAdapter(consumeList));

	}

	/*
	 * define the list view adapter
	 */
	private class ConsumeRecordAdapter extends ArrayAdapter<ConsumeRecord> {
		public ConsumeRecordAdapter(List<ConsumeRecord> consumeList) {
			super(getActivity(), 0, consumeList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.activity_consume_item, parent, false);

				holder = new ViewHolder();

				holder.consumeType = (TextView) convertView
						.findViewById(R.id.tv_consume_type);

				holder.consumeDate = (TextView) convertView
						.findViewById(R.id.tv_consume_date);

				holder.consumeBalance = (TextView) convertView
						.findViewById(R.id.tv_consume_balance);

				holder.transBalance = (TextView) convertView
						.findViewById(R.id.tv_trans_balance);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// set the model and display the model info
			ConsumeRecord consumeRecord = getItem(position);

			
			// Pay method "7" gets the first label and shows the amount negated, e.g. finalAmt 12.5
			// is formatted from -12.5, in the action-bar colour; every other method gets the
			// second label with "- " before the unsigned amount in black. Both branches set the
			// colour because a recycled row keeps the colour of its previous record.
			if("7".equals(consumeRecord.getPayMethod())){
				holder.consumeType.setText("消费撤销");
				holder.consumeBalance.setText(Util.moneyFormat(consumeRecord.getFinalAmt() * -1d));
				holder.consumeBalance.setTextColor(getResources().getColor(R.color.color_actionbar_background));				
			}else
			{
				holder.consumeType.setText("扫码消费");
				holder.consumeBalance.setText("- "
						+ Util.moneyFormat(consumeRecord.getFinalAmt()));	
				holder.consumeBalance.setTextColor(getResources().getColor(R.color.black));
			}
			holder.consumeDate.setText(consumeRecord.getDate());

			
			// The record's balance is formatted the same way for every pay method.
			holder.transBalance.setText(Util.moneyFormat(consumeRecord.getBalance()));
			return convertView;
		}

	}

	/**
	 * Holds one row's text views; being static it keeps no reference to the fragment.
	 */
	static class ViewHolder {
		TextView consumeType;
		TextView consumeDate;
		TextView consumeBalance;
		TextView consumeYue;
		TextView transBalance;
	}

}

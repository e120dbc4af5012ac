/*
 * Lists the coupons a member can still claim, grouped by merchant, and lets the member claim a
 * merchant's coupons. onCreate calls loadCouponInfoFromService, which posts the stored telephone
 * number with fixed coordinates. On success it flattens the merchant list into string keys in
 * keyList, "i" for a merchant header and "i_j" for coupon j of merchant i, and maps each coupon
 * key to its merchant name in companyNameMap. MyBaseAdapter turns each key back into indexes into
 * merchantlList to pick and fill the right row layout. A header's button calls
 * loadCouPonFromService, which on success empties the lists and reloads the whole page.
 */
package com.miritro.member.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.miritro.member.R;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.CouponModel;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.GsonUtils;
import com.miritro.member.util.LogUtil;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponCenterFragment extends Fragment {
	private TextView tvNoCoupon;
	private TextView backText;
	private ListView lv;
	/**
	 * merchantlList, keyList and companyNameMap are shared by the reply handlers and the adapter;
	 * a key is only meaningful against the merchantlList it was built from.
	 */
	List<Merchant> merchantlList = new ArrayList<Merchant>();
	Map<String, String> companyNameMap = new HashMap<String, String>();
	List<String> keyList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private Button but_getCoupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get the coupon info
		loadCouponInfoFromService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_coupon_center, parent, false);
		tvNoCoupon = (TextView) v.findViewById(R.id.textView11);
		lv = (ListView) v.findViewById(R.id.lv_couspon_center);
		backText = (TextView) v.findViewById(R.id.couponCenter);

		backText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// overridePendingTransition is called right after finish so the slide animation
				// applies to this exit.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
			}
		});

		return v;
	}

	/**
	 * loading coupon info
	 */
	public void loadCouponInfoFromService() {
		Map<String, String> params = new HashMap<String, String>();
		// send the mobile phone number
		params.put(
				"telephone",
				MyPreference.getMyPreference(getActivity()).getPreference()
						.getString(RegisterLoginActivity.TELEPHONE, ""));
		params.put("longitude", "1.111");
		params.put("latitude", "1.111");

		// The params map is serialised into the JSON request body by GsonUtils.
		String jsonRequest = GsonUtils.getJsonFromObject(params);
		String url = Util.appendUrl("member", "coupon", "willreceived");
		System.out.println("券包请求url:" + url);

		// The TypeToken makes the handler parse the data as a list of Merchant, which is why
		// getData() can be cast to List<Merchant> below.
		MiritroHttp.post(getActivity(), url, jsonRequest,
				new MyJsonHttpResponseHandler(getActivity(), "正在登陆......", url,
						new TypeToken<ApiResponse<List<Merchant>>>() {
						}) {
					@Override
					public void onSuccessObject(ApiResponse apiResponse) {
						super.onSuccessObject(apiResponse);
						// The screen may have been left before the reply came.
						if (getActivity() == null) {
							return;
						}
						System.out.println("券中心请求发送成功: "
								+ GsonUtils.getJsonFromObject(apiResponse));
						if (!apiResponse.isSuccess()) {
							// 没有下载的优惠卷
							if (apiResponse.getErrNO() == 80) {
								tvNoCoupon.setVisibility(View.VISIBLE);
							} else {
								Util.showErrorToast(getActivity(),
										apiResponse.getErrMsg());
							}
						} else {
							tvNoCoupon.setVisibility(View.INVISIBLE);

							merchantlList = (List<Merchant>) apiResponse
									.getData();
							if (merchantlList == null
									|| merchantlList.size() < 1) {
								return;
							}
							// For example, merchant 0 with two coupons and merchant 1 with one
							// give the keys "0", "0_0", "0_1", "1", "1_0", so each header is
							// followed by its coupons in list order.
							for (int i = 0; i < merchantlList.size(); i++) {
								keyList.add(i + "");
								for (int j = 0; j < merchantlList.get(i)
										.getCouponModelList().size(); j++) {
									String key = i + "_" + j;
									companyNameMap.put(key, merchantlList
											.get(i).getName());
									keyList.add(key);
								}
							}

							// This local adapter hides the adapter field of the same name.
							MyBaseAdapter adapter = new MyBaseAdapter(keyList);
							lv.setAdapter(adapter);

						}
					}
				});

	}

	/**
	 * receive the coupons of a merchant
	 */
	public void loadCouPonFromService(String merchantId) {
		Map<String, String> params = new HashMap<String, String>();
		// send the mobile phone number
		params.put(
				"telephone",
				MyPreference.getMyPreference(getActivity()).getPreference()
						.getString(RegisterLoginActivity.TELEPHONE, ""));
		params.put("merchantId", merchantId);
		String jsonRequest = GsonUtils.getJsonFromObject(params);
		String url = Util.appendUrl("member", "coupon", "receive");
		System.out.println("券包请求url:" + url);

		MiritroHttp.post(getActivity(), url, jsonRequest,
				new MyJsonHttpResponseHandler(getActivity(), "正在登陆......", url,
						new TypeToken<ApiResponse>() {
						}) {
					@Override
					public void onSuccessObject(ApiResponse apiResponse) {
						super.onSuccessObject(apiResponse);
						// The screen may have been left before the reply came.
						if (getActivity() == null) {
							return;
						}
						System.out.println("领券请求发送成功");
						System.out.println(""
								+ GsonUtils.getJsonFromObject(apiResponse));
						if (!apiResponse.isSuccess()) {
							Util.showErrorToast(getActivity(),
									apiResponse.getErrMsg());
						} else {
							Util.showOKToast(getActivity(), "领券成功");
							// The lists are replaced with empty ones and an empty adapter is shown
							// before loadCouponInfoFromService refills them, so no row renders
							// against the old merchant list in the meantime.
							keyList = new ArrayList<String>();
							merchantlList = new ArrayList<Merchant>();
							MyBaseAdapter adapter = new MyBaseAdapter(keyList);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							loadCouponInfoFromService();

						}
					}
				});

	}

	/**
	 * getView reads the keyList field rather than the list passed to the constructor, and both
	 * construction sites pass that same field. Each call inflates a fresh row, because the row
	 * layout depends on the key. Resource id 0 is passed since getView does its own inflating.
	 */
	private class MyBaseAdapter extends ArrayAdapter<String> {
		public MyBaseAdapter(List<String> keys) {
			super(getActivity(), 0, keys);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String key = keyList.get(position);

			View view;
			LogUtil.i("position", "" + position + "   " + key);

			// 优惠券条目
			if (key.contains("_")) {			
				
				view = getActivity().getLayoutInflater().inflate(
						R.layout.fragment_couposn_adapter_view, parent, false);
				TextView type = (TextView) view.findViewById(R.id.textView);
				TextView money = (TextView) view.findViewById(R.id.textView2);
				TextView company = (TextView) view.findViewById(R.id.textView3);
				TextView count = (TextView) view.findViewById(R.id.textView4);

				TextView startDate = (TextView) view
						.findViewById(R.id.textView5);
				RelativeLayout couponLayout = (RelativeLayout) view
						.findViewById(R.id.couLayout);

				// 对key的值分割
				String[] array = key.split("_");
				LogUtil.i("array", "array=" + array[0] + "   " + array[1]);
				// 取出数据
				CouponModel couponModel = merchantlList
						.get(Integer.parseInt(array[0])).getCouponModelList()
						.get(Integer.parseInt(array[1]));
				System.out.println("券类型"+couponModel.getType());
				// The type codes "d", "z" and "t" choose the label, background and value text; any
				// other code leaves the layout's defaults.
				if ("d".equals(couponModel.getType())) {
					type.setText("代金券");
					String amount = couponModel.getAmount()+"";
					// The amount's text is cut at its first dot, e.g. 50.0 becomes "50" and is
					// shown as "50元".
					money.setText(amount.substring(0, amount.indexOf("."))+"元");

				} else if ("z".equals(couponModel.getType())) {
					type.setText("折扣券");
					couponLayout.setBackground(getActivity().getResources()
							.getDrawable(R.drawable.coupon_zk_bg));
					money.setText(couponModel.getDiscount() + "折");

				} else if ("t".equals(couponModel.getType())) {
					type.setText("体验券");
					couponLayout.setBackground(getActivity().getResources()
							.getDrawable(R.drawable.coupon_ty_bg));
					money.setText(couponModel.getItem() + "体验券");
				}

				// 显示公司名称
				company.setText(companyNameMap.get(key));

				count.setText(couponModel.getCount() + "张");

				// Expire type "0" shows fixed text, "2" shows a day count starting from the claim,
				// and any other value joins the start and end dates.
				if ("0".equals(couponModel.getExpireType())) {
					startDate.setText("长期有效");
				} else if ("2".equals(couponModel.getExpireType())) {
					startDate.setText("自领取之日起"
							+ couponModel.getAvailableDays() + "天内有效");
				} else {
					String dates = couponModel.getStartDate() + "至"
							+ couponModel.getEndDate();
					startDate.setText(dates);
				}
			}

			// 是商家展现方式,显示领取啥的
			else {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.fragment_couponcentertwo, parent, false);
				TextView tvMerchant = (TextView) view
						.findViewById(R.id.textView9);
				// Header keys are plain merchant indexes, so the key "1" picks the second
				// merchant.
				final Merchant merchant = merchantlList.get(Integer
						.parseInt(key));
				tvMerchant.setText(merchant.getName());
				// The field is reassigned by every header row drawn; the click handler uses the
				// merchant captured for its own row, not this field.
				but_getCoupon = (Button) view.findViewById(R.id.button3);

				final String merchantId = merchant.getId() + "";
				but_getCoupon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadCouPonFromService(merchant.getId() + "");

					}
				});
			}
			return view;
		}
	}

}

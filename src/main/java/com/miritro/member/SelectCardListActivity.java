/*
 * Loads the signed-in member's cards for one merchant and leads to choosing recharge options for
 * one of them. onCreate reads merchantId from the launching intent and the phone saved by
 * RegisterLoginActivity, then fetches the cards. Each returned card not of type s is built with
 * its merchant and card template into cardList. With exactly one such card the activity goes
 * straight to SelectRechargeParamsActivity. Otherwise setup() binds the list to CardAdapter, and
 * tapping a row opens that screen with the card's number, balance, merchant number, template id
 * and discount.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miritro.member.adapter.SimpleBaseAdapter;
import com.miritro.member.model.Card;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.model.Merchant;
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

public class SelectCardListActivity extends Activity {
	private ListView lvCards;
	/**
	 * Filled only by the cards response; stays null until it arrives, and is read by setup(), the
	 * adapter and the row click listener.
	 */
	private List<Card> cardList;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_card_list);
		// Shared by every row image: stub, empty and error drawables, memory and disk caching, and
		// corners rounded with radius 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(false)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		lvCards = (ListView) findViewById(R.id.lv_cards);
		Intent intent = getIntent();
		if(intent == null){
			Util.showErrorToast(SelectCardListActivity.this, R.string.common_service_response_error);
		}else {
			// A missing extra defaults to 0, which the check below rejects like any id below 1.
			int merchantId = intent.getIntExtra("merchantId", 0);	
			if(merchantId < 1){
				Util.showErrorToast(SelectCardListActivity.this, R.string.common_merchantinfo_error);	
			}else {
				// Empty if no login has saved a number; the request is still sent with it.
				String telephone = MyPreference.getMyPreference(this).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");
				// Segments are passed to Util.appendUrl in this order: pos, the merchant id as
				// text, the phone, cards.
				String url = Util.appendUrl("pos", merchantId + "", telephone, "cards");
				MiritroHttp.get(url, 
						new MyJsonHttpResponseHandler(SelectCardListActivity.this, "正在加载数据......", url){
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								try {
									int errNO = response.getInt("errNO");
									if (errNO != 0) {
										Util.showErrorToast(SelectCardListActivity.this, response.getString("errMsg"));
									} else {
										JSONArray cards = response.getJSONArray("data");
										// An empty array shows a no-record toast and leaves
										// cardList unset.
										if(cards == null || cards.length() == 0){
											Util.showErrorToast(SelectCardListActivity.this, R.string.common_no_record);
										}else {
											cardList = new ArrayList<Card>();
											for (int i = 0; i < cards.length(); i++) {
												JSONObject cardObject = cards.getJSONObject(i);
												Card card = new Card();
												Util.getObjectFromJson(cardObject, card);
												// Cards of type s are left out without parsing their
												// merchant and template; every other card must carry
												// tMerchant and tCardModel objects, or the catch
												// below runs.
												if(!"s".equals(card.getType())){
													Merchant merchant = new Merchant();
													Util.getObjectFromJson(cardObject.getJSONObject("tMerchant"), merchant);
													card.setMerchant(merchant);
													CardTemplate cardTemplate = new CardTemplate();
													Util.getObjectFromJson(cardObject.getJSONObject("tCardModel"), cardTemplate);
													card.setCardTemplate(cardTemplate);
													cardList.add(card);
												}
											}
											// Counts only kept cards: three returned with two of
											// type s leave one and skip the list; if all are of
											// type s the size is 0 and setup() shows nothing.
											if(cardList.size() == 1){
												Intent intent = new Intent(SelectCardListActivity.this, SelectRechargeParamsActivity.class);
												intent.putExtra("cardNO", cardList.get(0).getCardNo());
												// oriDiscount is parsed from the card's discount
												// text; a non-numeric value throws and lands in the
												// catch below.
												intent.putExtra("balance", Util.moneyFormat(cardList.get(0).getBalance())).putExtra("merchantNo", cardList.get(0).getMerchant().getMerchantNo())
														.putExtra("oriCardModelId", cardList.get(0).getCardTemplate().getId()).putExtra("oriDiscount", Double.parseDouble(cardList.get(0).getDiscount()));
												startActivity(intent);
											}else {
												setup();
											}
										}
									}
								}catch(Exception e){
									// Catches any exception, not only JSON errors, so parse
									// failures and missing nested objects all report the URL and
									// show the generic response error.
									e.printStackTrace();
									Util.sendCrashInfoToService(SelectCardListActivity.this, url, PussErrorMsg.DATA_ANALYTICAL_ERROR, e);
									Util.showErrorToast(SelectCardListActivity.this, R.string.common_service_response_error);
								}
							}
				});
			}
		}
	}

	/** 显示卡列表*/
	public void setup() {
		// Does nothing when no cards were kept, so a response of only type-s cards leaves an empty
		// list with no message.
		if (cardList != null && cardList.size() != 0) {
			CardAdapter adapter = new CardAdapter(cardList);
			lvCards.setAdapter(adapter);
			lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Sends the same extras as the single-card shortcut in onCreate, taken from
					// the tapped row's card.
					Intent intent = new Intent(SelectCardListActivity.this, SelectRechargeParamsActivity.class);
					intent.putExtra("cardNO", cardList.get(position).getCardNo());
					intent.putExtra("balance", Util.moneyFormat(cardList.get(position).getBalance())).putExtra("merchantNo", cardList.get(position).getMerchant().getMerchantNo())
							.putExtra("oriCardModelId", cardList.get(position).getCardTemplate().getId()).putExtra("oriDiscount", Double.parseDouble(cardList.get(position).getDiscount()));
					startActivity(intent);
					// Slides the new screen in from the right; returnBack plays the mirror
					// animation.
					overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
				}
			});
		}
	}
	
	/** 点击返回*/
	public void returnBack(View view){
		finish();
		// Called after finish() so the closing transition uses these animations.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	/*********************************************************************
	 *  自定义的卡信息的List适配器  
	 *
	 *********************************************************************/
	private class CardAdapter extends SimpleBaseAdapter<Card> {

		public CardAdapter(List<Card> list) {
			super(SelectCardListActivity.this, list);
		}

		@Override
		public int getItemResurce() {
			// Row layout that SimpleBaseAdapter uses for each item.
			return R.layout.fragment_card_list_item;
		}

		@Override
		public View getItemView(int position, View convertView, 
				SimpleBaseAdapter<Card>.ViewHolder holder) {
			Card card = getItem(position);
			ImageView icon = holder.getView(R.id.img_card);
			// Loads the template's card face with the shared options; the listener is passed for
			// the first display of each image.
			ImageLoader.getInstance().displayImage(card.getCardTemplate().getNewCardFace(), icon,
					options,
					new AnimateFirstDisplayListener());
			TextView tv_merchant_name = holder.getView(R.id.tv_merchant_name);
			tv_merchant_name.setText(card.getMerchant().getName());
			TextView tv_cardNO = holder.getView(R.id.tv_cardNO);
			// The card number is passed through Util.subCardNO before display.
			tv_cardNO.setText(Util.subCardNO(card.getCardNo()));
			TextView tv_expire = holder.getView(R.id.tv_expire);
			tv_expire.setText(card.getExpire());
			TextView tv_balance = holder.getView(R.id.tv_balance);
			tv_balance.setText(Util.moneyFormat(card.getBalance()));
			// Returns convertView after filling the views found through the holder.
			return convertView;
		}
	}
}

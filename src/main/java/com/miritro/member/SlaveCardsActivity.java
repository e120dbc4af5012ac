/*
 * Shows the secondary cards linked to one main card, which arrives as a card number, and lets the
 * user add a card by phone number or cancel one by long-pressing it. handleData fetches the cards,
 * builds cardList from the JSON reply and calls setupAdapter, which binds a fresh SlaveCardAdapter
 * and the long-press handler. Adding a card posts the phone number and then calls handleData again
 * to reload the whole list. Cancelling a card posts its card number and, on success, removes that
 * card from cardList locally. An empty-list message and a delete hint are switched so that only
 * one of them shows once data is known.
 */
package com.miritro.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.fragment.CardListFragment;
import com.miritro.member.model.Card;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.model.MyPreference;
import com.miritro.member.model.Users;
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

public class SlaveCardsActivity extends Activity {

	private String cardNO;
	private String merchantName;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ListView slaveListView;
	private TextView tvErrorShow;
	private TextView tvDeleteTip;
	/**
	 * Filled only by handleData; the rows, the long-press lookup and the removal after a cancel
	 * all read this same list object, which the adapter wraps.
	 */
	private List<Card> cardList;
	private SlaveCardAdapter slaveCardAdapter;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slave_cards);
		tvErrorShow = (TextView) findViewById(R.id.tv_error_show);
		tvDeleteTip = (TextView) findViewById(R.id.tv_delete_tip);
		// Rows show the card template's face image with corners rounded to 20 pixels, cached in
		// memory and on disk; a null face URL shows the empty drawable.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
				.showImageForEmptyUri(R.drawable.ic_empty) // resource or
															// drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		slaveListView = (ListView) findViewById(R.id.lv_slaves);
		// The starting intent must carry extras holding the main card number under
		// CardListFragment.CARD_NO, because every request here uses it.
		cardNO = getIntent().getExtras().getString(
				CardListFragment.CARD_NO);
		merchantName = getIntent().getExtras().getString(
				CardListFragment.MERCHANT_NAME);

		// setupAdapter returns at once while cardList is null or empty; handleData calls it again
		// after the cards are parsed.
		handleData();
		setupAdapter();

	}

	/**
	 * Builds a new adapter over the current cardList each time it runs, replacing any earlier one,
	 * and sets the long-press handler that opens the cancel dialog.
	 */
	public void setupAdapter() {
		if (cardList == null || cardList.size() == 0) {
			return;
		}
		slaveCardAdapter = new SlaveCardAdapter(cardList);
		slaveListView.setAdapter(slaveCardAdapter);
		slaveListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						LayoutInflater inflater = getLayoutInflater();
						final View layout = inflater.inflate(
								R.layout.activity_delete_slave_card,
								(ViewGroup) findViewById(R.id.rl_dialog));
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SlaveCardsActivity.this);					
						final AlertDialog dialog = builder.setView(layout).show();
						TextView tvDeleteSlaveCard = (TextView) layout
								.findViewById(R.id.tv_delete_slave_card);
						tvDeleteSlaveCard
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										MyPreference myPreference = MyPreference
												.getMyPreference(SlaveCardsActivity.this);
										// The user's own phone is read from stored preferences and
										// is empty text when none is saved.
										String phone = myPreference
												.getPreference()
												.getString(
														RegisterLoginActivity.TELEPHONE,
														"");
										RequestParams params = new RequestParams();
										params.put("phone", phone);
										// The card is looked up by the position captured when the
										// long-press happened, and that card is the one removed
										// when the reply comes.
										final Card card = cardList.get(position);
										params.put("cardNo", card.getCardNo());

										String url = Util
												.appendUrl("pos", "cancel",
														"secondarycard");

										// The dialog is closed before the request is sent, so it
										// is gone whatever the reply turns out to be.
										dialog.cancel();										
										
										MiritroHttp
												.post(url,
														params,
														new MyJsonHttpResponseHandler(
																	SlaveCardsActivity.this,
																	"\u6b63\u5728\u4e0a\u4f20\u6570\u636e......",
																	url) {

															@Override
															public void onSuccess(
																	int statusCode,
																	Header[] headers,
																	JSONObject response) {
																try {
																	if (response
																			.getInt("errNO") != 0) {
																		Util.showErrorToast(
																				SlaveCardsActivity.this,
																				response.getString("errMsg"));
																	} else {
																		// Removing by object takes out the card captured
																		// above; because the adapter wraps this same list,
																		// notifyDataSetChanged then shows the shorter list.
																		cardList.remove(card);
																		// When the last card is removed, the empty-list
																		// message replaces the delete hint.
																		if(cardList.size() == 0){
																			tvErrorShow.setVisibility(View.VISIBLE);
																			tvDeleteTip.setVisibility(View.GONE);
																		}else{
																			tvErrorShow.setVisibility(View.GONE);
																			tvDeleteTip.setVisibility(View.VISIBLE);																			
																		}
																		slaveCardAdapter.notifyDataSetChanged();
																	}

																} catch (Exception exception) {
																	exception.printStackTrace();
																	Util.sendCrashInfoToService(SlaveCardsActivity.this, url, PussErrorMsg.DATA_ANALYTICAL_ERROR, exception);
																}
															}

														});

									}
								});

						return true;
					}

				});

	}

	private void handleData() {
		RequestParams params = new RequestParams();
		// The main card number is sent under the parameter name mastCardNo.
		params.put("mastCardNo", cardNO);
		String url = Util.appendUrl("pos", "slaveCards");

		MiritroHttp
				.get(url,
						params,
						new MyJsonHttpResponseHandler(SlaveCardsActivity.this,
								"\u6b63\u5728\u52a0\u8f7d\u6570\u636e......", url) {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {

								try {
									int errNO = response
											.getInt("errNO");
									if (errNO != 0) {
										Util.showErrorToast(
												SlaveCardsActivity.this,
												response.getString("errMsg"));
										// On a non-zero errNO, setupAdapter is skipped, so any
										// list already on screen stays as it was.
										return;
									} else {
										JSONArray jsonArray = response
												.getJSONArray("data");
										// An empty "data" array shows the empty message and
										// unbinds any earlier list before it returns.
										if (jsonArray == null
												|| jsonArray.length() == 0) {
											tvErrorShow.setVisibility(View.VISIBLE);
											tvDeleteTip.setVisibility(View.GONE);
											slaveListView.setAdapter(null);
											return;
										}

										tvErrorShow.setVisibility(View.GONE);
										tvDeleteTip.setVisibility(View.VISIBLE);																
										// A new list replaces the old one, and setupAdapter then
										// wraps it in a new adapter.
										cardList = new ArrayList<Card>();
										for (int index = 0; index < jsonArray
												.length(); index++) {
											JSONObject jsonObject = jsonArray
													.getJSONObject(index);
											Card card = new Card();
											Util.getObjectFromJson(jsonObject,
													card);
											// "member" and "tCardModel" are optional in the JSON;
											// the row view draws a card missing either without
											// its phone or its face.
											if (jsonObject.has("member")) {
												Users users = new Users();
												Util.getObjectFromJson(
														jsonObject
																.getJSONObject("member"),
														users);
												card.setMember(users);
											}
											if (jsonObject.has("tCardModel")) {
												CardTemplate cardTemplate = new CardTemplate();
												Util.getObjectFromJson(
														jsonObject
																.getJSONObject("tCardModel"),
														cardTemplate);
												card.setCardTemplate(cardTemplate);
											}
											cardList.add(card);
										}

									}
								} catch (Exception exception) {
									exception.printStackTrace();
									Util.sendCrashInfoToService(SlaveCardsActivity.this, url, PussErrorMsg.ACTION_DATAERROR, exception);
								}

								// Reached after a full parse or after a caught exception; in the
								// second case whatever cardList then holds is bound, including
								// cards parsed before the failure.
								setupAdapter();
							}

						});
	}

	/**
	 * 点击加号添加从卡，关联主卡
	 * 
	 * @param view
	 */
	public void addSlaves(View view) {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.activity_add_slave_card,
				(ViewGroup) findViewById(R.id.rl_dialog));
		final EditText slavePhone = (EditText) layout
				.findViewById(R.id.et_slave_card);
		slavePhone.setFocusable(true);
		slavePhone.setFocusableInTouchMode(true);
		new AlertDialog.Builder(SlaveCardsActivity.this)
				.setTitle(R.string.slavecardsactivity_add_slavecard)
				.setView(layout)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Spaces are stripped before any check, so "123 4567 8901" becomes
								// an 11-character string and passes the length test below.
								String phone = slavePhone.getText().toString().replaceAll(" ", "");
								MyPreference myPreference = MyPreference
										.getMyPreference(SlaveCardsActivity.this);
								String telephone = myPreference.getPreference()
										.getString(
												RegisterLoginActivity.TELEPHONE,
												"");
								// Entering the user's own stored phone is refused with a toast,
								// and no request is sent.
								if (telephone.equals(phone)) {
									Toast.makeText(
											SlaveCardsActivity.this,
											R.string.slavecardsactivity_open_self,
											Toast.LENGTH_SHORT).show();

								} else {
									// Only the length is checked here: any 11 characters left
									// after removing spaces are sent as the phone number.
									if (phone == null || phone.equals("")
											|| phone.replaceAll(" ", "").length() != 11) {
										Util.showErrorToast(
												SlaveCardsActivity.this,
												R.string.slavecardsactivity_input_correct_phone);
									} else {
										RequestParams params = new RequestParams();
										params.put("mastCardNo", cardNO);
										params.put("userPhoneNo", phone);
										String url = Util.appendUrl("pos",
												"SlaveCard");

										MiritroHttp
												.post(url,
														params,
														new MyJsonHttpResponseHandler(
																	SlaveCardsActivity.this,
																	"\u6b63\u5728\u4e0a\u4f20\u6570\u636e......",
																	url) {

															@Override
															public void onSuccess(
																	int statusCode,
																	Header[] headers,
																	JSONObject response) {

																try {
																	if (response
																			.getInt("errNO") != 0) {
																		Util.showErrorToast(
																				SlaveCardsActivity.this,
																				response.getString("errMsg"));
																	}
																} catch (Exception exception) {
																	exception.printStackTrace();
																	Util.sendCrashInfoToService(SlaveCardsActivity.this, url, PussErrorMsg.ACTION_DATAERROR, exception);
																}
																// The list is reloaded after every reply, whether
																// the add succeeded, was refused by errNO, or failed
																// to parse.
																handleData();

															}

														});
									}
								}
							}
						})
				.setNegativeButton(R.string.common_cancle, null).show();
	}

	private class SlaveCardAdapter extends ArrayAdapter<Card> {

		public SlaveCardAdapter(List<Card> cards) {
			super(SlaveCardsActivity.this, 0, cards);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_slave_cards_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.merchantLogo = (ImageView) convertView
						.findViewById(R.id.img_merchant_logo);
				viewHolder.phone = (TextView) convertView
						.findViewById(R.id.tv_phone);
				viewHolder.cardNO = (TextView) convertView
						.findViewById(R.id.tv_cardNO);
				viewHolder.createAt = (TextView) convertView
						.findViewById(R.id.tv_createAt);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Card card = getItem(position);
			Users member = card.getMember();

			viewHolder.cardNO.setText(Util.subCardNO(card.getCardNo()));
			// A card without a member shows an empty phone, and one without a template passes a
			// null image URL, which the options above show as the empty drawable.
			viewHolder.phone.setText(member == null ? "" : member.getPhone());
			viewHolder.createAt.setText(Util.subTime(card.getCreateAt()));

			ImageLoader.getInstance().displayImage(
					card.getCardTemplate() == null ? null : card.getCardTemplate().getNewCardFace(),
					viewHolder.merchantLogo, options, animateFirstListener);
			return convertView;
		}
	}

	/**
	 * Holds a row's views and is stored in that row's tag, so later binds skip the view lookups.
	 */
	static class ViewHolder {

		ImageView merchantLogo;
		TextView phone;
		TextView cardNO;
		TextView createAt;

	}

	@Override
	public void onBackPressed() {
		// Calls finish() and then sets the slide animation, so leaving by the back key looks the
		// same as returnBack.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}

	/**
	 * Takes a single View parameter, the form a layout onClick attribute needs, and closes with
	 * the same slide animation as the back key.
	 */
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}

}

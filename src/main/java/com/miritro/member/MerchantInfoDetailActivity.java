/*
 * Records the message as read in the local database, then fetches the member's whole push message
 * list by phone number and shows the entry whose id matches. The database handle opened in
 * onCreate stays open for the activity's life and is closed in onDestroy; the views are bound
 * before the request so the reply can fill them.
 */
package com.miritro.member;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miritro.member.db.MerchantInfoDB;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MerchantInfo;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One merchant message (extra "infoId"), opened from the message list or a "promotion" push: marks
 * it read in the local database and shows it, taken from the member's merchant messages.
 */
public class MerchantInfoDetailActivity extends ActionBarActivity {

	private TextView tvTitle;
	private TextView tvMerchantName;
	private TextView tvCreatedAt;
	private TextView tvContent;
	private ImageView imgMessageImage;

	private MerchantInfoDB db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_info_detail);
		tvTitle = (TextView) findViewById(R.id.tv_info_title);
		tvMerchantName = (TextView) findViewById(R.id.tv_merchant_name);
		tvCreatedAt = (TextView) findViewById(R.id.tv_created_at);
		tvContent = (TextView) findViewById(R.id.tv_info_content);
		imgMessageImage = (ImageView) findViewById(R.id.img_message_image);

		// A missing extra gives 0, which is then inserted and marked read like any other id.
		int infoId = getIntent().getIntExtra("infoId", 0);
		db = new MerchantInfoDB(this);
		// a message opened from a push may not be in the list's database yet
		if (!db.isExist(infoId)) {
			db.insertMerchantInfo(infoId);
		}
		// Marking read happens before the request, so the message counts as read even if loading
		// fails.
		db.updateMerchantInfoReadState(infoId);
		loadMerchantInfo(infoId);
	}

	private void loadMerchantInfo(final int infoId) {
		// An unset phone number is sent as an empty string.
		String telephone = MyPreference.getMyPreference(this).getPreference()
				.getString(RegisterLoginActivity.TELEPHONE, "");
		final String url = Util.appendUrl("pos", "find", "pushmsg");
		RequestParams params = new RequestParams();
		params.put("phone", telephone);
		MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(this, Util.LOADING, url) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A nonzero errNO shows the server's message and leaves the views empty.
					if (response.getInt("errNO") != 0) {
						Util.showErrorToast(MerchantInfoDetailActivity.this, response.getString("errMsg"));
						return;
					}
					JSONArray dataArray = response.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject infoObject = dataArray.getJSONObject(i);
						// The loop does not stop at a match, so a repeated id is shown again and
						// the last copy stays on screen; no match leaves the views empty.
						if (infoObject.getInt("id") == infoId) {
							MerchantInfo merchantInfo = new MerchantInfo();
							Util.getObjectFromJson(infoObject, merchantInfo);
							Merchant merchant = new Merchant();
							// Without a merchant object the name shown is that of an empty
							// Merchant.
							if (infoObject.has("merchant")) {
								Util.getObjectFromJson(infoObject.getJSONObject("merchant"), merchant);
							}
							show(merchantInfo, merchant);
						}
					}
				} catch (Exception e) {
					// Any parse failure is printed and reported with the request url, and nothing
					// is shown.
					e.printStackTrace();
					Util.sendCrashInfoToService(MerchantInfoDetailActivity.this, url, PussErrorMsg.ACTION_DATAERROR, e);
				}
			}
		});
	}

	private void show(MerchantInfo merchantInfo, Merchant merchant) {
		tvTitle.setText(merchantInfo.getTitle());
		tvMerchantName.setText(merchant.getName());
		tvCreatedAt.setText(merchantInfo.getCreateAt());
		tvContent.setText(merchantInfo.getContent());
		// The image view is made visible only for a non-empty url; otherwise it keeps its layout
		// visibility.
		if (!TextUtils.isEmpty(merchantInfo.getMessageImage())) {
			imgMessageImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(merchantInfo.getMessageImage(), imgMessageImage);
		}
	}

	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database handle opened in onCreate.
		db.getDb().close();
	}
}

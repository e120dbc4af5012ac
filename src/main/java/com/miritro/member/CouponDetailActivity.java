/*
 * Shows one coupon's details and lets the user share it or give it away through WeChat. onCreate
 * registers the WeChat API and starts a POST for the coupon whose id arrives as the "extra"
 * string, then binds the views. When the response arrives, its handler fills the texts, the
 * merchant logo, the coupon code and the list of allowed share actions. The share icon opens a
 * chain of dialogs that ends in share2weixin, which receives the code, a per-screen id and a scene
 * type. The use button forwards the code to CouponPayActivity.
 */
package com.miritro.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.Coupon;
import com.miritro.member.model.CouponModel;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.GsonUtils;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CouponDetailActivity extends ActionBarActivity
{
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private Bundle bundle;

	private TextView tvUseDate;
	private TextView tvStackable;
	private TextView tvMinSpend;
	private TextView tvCouponName;
	private TextView tvUseCompany;
	private Button btnUse;
	private TextView tvTitle;
	/**
	 * Generated once per activity instance and sent with every share from this screen, so all
	 * shares from one visit carry the same id.
	 */
	private String myUUid;
	private static final String tag = "MainActivity";

	private static final int THUMB_SIZE = 150;
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	private ImageView imageView,ivShare;
	/**
	 * Starts empty and gets the coupon code only when the detail request succeeds; before that,
	 * the use button and shares pass an empty code.
	 */
	private String code = "";
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Labels for the first share dialog, set from the detail response; stays null until then.
	 */
	String[] shareActions = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The request started below fills views that are looked up further down in this method, so
		// those lookups must finish before its response handler runs.
		myUUid = getuuid();
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);		
		String couponModelId = getIntent().getStringExtra("extra");
		System.out.println("---"+couponModelId);
		loadCouponDetailFromService(couponModelId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_detail);
		btnUse = (Button)findViewById(R.id.button);
		btnUse.setOnClickListener(new View.OnClickListener() {
			
			@Override 	
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(CouponDetailActivity.this, CouponPayActivity.class);
				// The pay screen receives the code under the key "Code".
				intent.putExtra("Code", code);
				startActivity(intent);
			}
		});
		tvUseDate = (TextView)findViewById(R.id.textView6);
		tvStackable = (TextView)findViewById(R.id.textView7);
		tvMinSpend = (TextView)findViewById(R.id.textView8);
		tvCouponName = (TextView)findViewById(R.id.textView18);
		tvUseCompany = (TextView) findViewById(R.id.tv_useCompany);
		tvTitle = (TextView)findViewById(R.id.quanxiangqing);
		imageView = (ImageView)findViewById(R.id.imageView);
	
		ivShare = (ImageView)findViewById(R.id.img_share);
		// Hidden until the detail response says the coupon may be shared or given.
		ivShare.setVisibility(View.GONE);
		ivShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				System.out.println("点了分享");
				new AlertDialog.Builder(CouponDetailActivity.this)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems
				(
					shareActions,
					3,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							// Picking the share label sends scene type "1" to share2weixin. Any
							// other label, which can only be the give label, sends "2".
							if ("分享".equals(shareActions[which])) {
								
								new AlertDialog.Builder(CouponDetailActivity.this)
								.setTitle("分享")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems
								(
									new String[]{"微信","微信朋友圈"},
									3,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Entry 0 sends to scene 0 and entry 1 to scene 1;
											// both pass the code and the id held by the activity.
											if (which==0) {
												share2weixin(0, code, myUUid, "1");
											}else{
												share2weixin(1, code, myUUid, "1");
											}
											dialog.dismiss();
										}
									}
								
								)
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								})
								.show();
							}else {
								new AlertDialog.Builder(CouponDetailActivity.this)
								.setTitle("转赠")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems
								(
									new String[]{"微信","微信朋友圈"},
									3,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which==0) {
												share2weixin(0, code, myUUid, "2");
											}else{
												share2weixin(1, code, myUUid, "2");
											}
											dialog.dismiss();
										}
									}
								
								)
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								})
								.show();
							}
							// The first dialog closes right after opening the second, so only the
							// second stays on screen.
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show();
				
			}
		});
		
		
	}
	/**
	 * Builds a random UUID string, drops its four hyphens and appends "xy", so 36 characters
	 * become 32 and then 34.
	 */
	public static String getuuid() {
        return (UUID.randomUUID().toString().replaceAll("-", ""))+"xy";
    }
	
	/**
	 * flag becomes the WeChat request scene, and code, uuid and sene go into the query of the
	 * shared page link. If the WeChat app is not installed, it only shows a toast and sends
	 * nothing.
	 */
	private  void share2weixin(int flag,String code,String uuid,String sene) {
		if (!api.isWXAppInstalled()) {
	        Toast.makeText(CouponDetailActivity.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
	    } else {
	    	
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://webservice.example/wxbackstage/share_coupon_show.jsp?uuid="+uuid+"&scene="+sene+"&couponCode="+code;
            System.out.println("请求url--"+webpage.webpageUrl);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "超值优惠券又飞过来了，还不快快接招！";
            msg.description = "在指定商户消费，立刻享受惊喜优惠，别等了，再等就没了!";
            // The launcher icon is used as the thumbnail of every shared page.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction label, so sends
            // made in different milliseconds get different labels.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            api.sendReq(req);
        }
	}
	
	private void shares() {
		
	}
	
	private String getTransaction()
	{
		GetMessageFromWX.Req getMessage = new GetMessageFromWX.Req(bundle);
		return getMessage.transaction;
	}	
	
	
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	/**
	 * Posts telephone, coupon model id and status "1" as JSON to the member/coupon/detail
	 * endpoint. The telephone comes from the preference saved under
	 * RegisterLoginActivity.TELEPHONE, or is an empty string if none is saved. The handler parses
	 * the reply as ApiResponse<Coupon>.
	 */
	public void loadCouponDetailFromService(String couponModelId) {
		System.out.println("券详情请求");
		Map<String, String> map = new HashMap<String, String>();
		map.put("telephone", MyPreference.getMyPreference(CouponDetailActivity.this).getPreference()
				.getString(RegisterLoginActivity.TELEPHONE, ""));
		map.put("couponModelId", couponModelId);
		map.put("status", "1");
		String json = GsonUtils.getJsonFromObject(map);

		String url = Util.appendUrl("member", "coupon", "detail");
		System.out.println("券详情请求url:" + url);

		MiritroHttp.post(CouponDetailActivity.this, url, json, new MyJsonHttpResponseHandler(CouponDetailActivity.this,
				"正在登陆......", url, new TypeToken<ApiResponse<Coupon>>() {
				}) {

			@Override
			public void onSuccessObject(ApiResponse apiResponse) {
				// A failed response only shows its error message; the views keep their layout
				// defaults.
				if (!apiResponse.isSuccess()) {
					Util.showErrorToast(CouponDetailActivity.this, apiResponse.getErrMsg());
				} else {
					System.out.println("券详情请求发送成功");

	
					Coupon detail = (Coupon) apiResponse.getData();
					// giveAble and shareAble are "y" or "n". When both are "n" the share icon
					// stays hidden. Any other mix shows the icon with only the allowed actions,
					// and values that are neither "y" nor "n" leave shareActions unchanged.
					if("n".equals(detail.getCouponModel().getGiveAble())&&"n".equals(detail.getCouponModel().getShareAble())){
						ivShare.setVisibility(View.GONE);
					}else{
						ivShare.setVisibility(View.VISIBLE);
						if ("y".equals(detail.getCouponModel().getGiveAble())) {
							if ("n".equals(detail.getCouponModel().getShareAble())) {
								shareActions = new String[]{"转赠"};
							} else if("y".equals(detail.getCouponModel().getShareAble())){
								shareActions = new String[]{"分享","转赠"};
							}
						}else if ("n".equals(detail.getCouponModel().getGiveAble())&&"y".equals(detail.getCouponModel().getShareAble())) {
							shareActions = new String[]{"分享"};
						}
					}
					
					// Stored for the use button and for the share link.
					code = detail.getCode();
					System.out.println("券详情" + GsonUtils.getJsonFromObject(detail));
					CouponModel couponModel = detail.getCouponModel();
		
					String stackAble = couponModel.getStackable();
					String amount = couponModel.getAmount()+"元";
					String type = couponModel.getType();
					// type picks the coupon kind: "d" shows the amount, "z" the discount and "t"
					// the item, while any other value leaves the name and title unchanged. For
					// example, amount 20 gives a name starting with "20元".
					if ("d".equals(type)) {
						tvCouponName.setText(amount+"代金券");
						tvTitle.setText("代金券详情");
					} else if ("z".equals(type)) {
						String discount = couponModel.getDiscount()+"折";
						tvCouponName.setText(discount+"折扣券");
						tvTitle.setText("折扣券详情");
					} else if ("t".equals(type)) {
						tvCouponName.setText(couponModel.getItem()+"体验券");
						tvTitle.setText("体验券详情");
					}
					String useDate;
					// An expire type of "0" means no end date is shown; any other value shows the
					// coupon's end date.
					if ("0".equals(couponModel.getExpireType())) {
						
						useDate = "永久有效";
					}else {
						useDate = "请在"+detail.getEndDate()+"之前使用";
					}
					String useQuan;
					// Only "y" counts as stackable; every other value, null included, gives the
					// not-stackable text.
					if ("y".equals(stackAble)) {
						useQuan = "可与其他券叠加使用";
					}else {
						useQuan = "不可与其他券叠加使用";
					}
					String minSpend = "满"+couponModel.getHowMuch()+"可使用";
					List<Merchant> merchants = detail.getChgOffMerchList();
					// Only the first merchant of the redemption list is shown, with its name and
					// logo.
					Merchant merchant = merchants.get(0);
					String logoUrl = merchant.getNewLogo();
					tvUseCompany.setText("可用商户:\n" + merchant.getName());
					ImageLoader.getInstance().displayImage(logoUrl, imageView, options, animateFirstListener);
					
					
					
					tvUseDate.setText(useDate);
					tvStackable.setText(useQuan);
					tvMinSpend.setText(minSpend);
					
				}

			}
		});

	}
}

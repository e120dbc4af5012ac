/*
 * Fetches and shows the detail of a coupon redemption for the "posOrderId" extra. onCreate starts
 * the POST first and binds the views afterwards. The success handler, typed through the TypeToken
 * to ApiResponse<PosOreder>, fills the order amount, the coupon count and value, the paid amount,
 * the card tail and balance, and the merchant logo. When the order has no card number, the card
 * rows and their divider lines are hidden instead. The confirm button closes the screen with a
 * slide transition.
 */
package com.miritro.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.MyPreference;
import com.miritro.member.model.PosOreder;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.GsonUtils;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.HashMap;
import java.util.Map;

public class UseCouponDetailActivity extends ActionBarActivity
{

    private Button but_back;
    private ImageView ig_logo;
    private TextView  tv_title, tv_ordAmt, tv_couponCount, tv_couponAmt, tv_cardNo, tv_ttNo, tv_cardBalance,tv_give_amount,tv_paymoney;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_coupon_detail);
        Intent intent = getIntent();
        String code = intent.getStringExtra("posOrderId");
        System.out.println("传过来---" + code);
        // Called before the views below are looked up; the success handler writes to those fields,
        // so it relies on running after onCreate has finished.
        this.loadCouponDetailFromService(code);

        this.tv_title = (TextView) findViewById(R.id.activity_pay_success_merchantName);
        this.tv_ordAmt = (TextView) findViewById(R.id.activity_pay_success_jine2);
        this.tv_couponCount = (TextView) findViewById(R.id.activity_pay_success_jine);
        this.tv_couponAmt = (TextView) findViewById(R.id.activity_pay_success_time);
        this.tv_cardNo = (TextView) findViewById(R.id.textView16);
        this.tv_cardBalance = (TextView) findViewById(R.id.textView17);
        this.tv_ttNo = (TextView) findViewById(R.id.activity_pay_success_sure_text);
        this.ig_logo = (ImageView) findViewById(R.id.activity_pay_success_img_logo);
        this.tv_give_amount = (TextView)findViewById(R.id.tv_give_amount);
        this.tv_paymoney = (TextView)findViewById(R.id.activity_pay_success_jine5);

        this.but_back = (Button) this.findViewById(R.id.activity_pay_success_btn_sure);
        this.but_back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                returnMe(view);
            }
        });

    }

    public void returnMe(View view)
    {
        // Finish first, then override the transition, so the closing uses the in_from_left and
        // out_from_right animations.
        UseCouponDetailActivity.this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);

    }

    public void loadCouponDetailFromService(String posOrderId)
    {

        System.out.println("核券推送请求");
        // The request body is a one-key JSON object, {"posOrder": id}, produced by Gson.
        Map<String, String> map = new HashMap<String, String>();
        MyPreference pref = MyPreference.getMyPreference(UseCouponDetailActivity.this);
        pref.getPreference();
        map.put("posOrder", posOrderId);

        String json = GsonUtils.getJsonFromObject(map);
        String url = Util.appendUrl("phone", "posorder", "reqtrans");
        System.out.println("核券详情请求url:" + url);
        // The anonymous TypeToken subclass keeps the generic type ApiResponse<PosOreder> available
        // at runtime for parsing; the success handler casts the data to PosOreder.
        MiritroHttp.post(this, url, json, new MyJsonHttpResponseHandler(this, "正在登陆......", url, new TypeToken<ApiResponse<PosOreder>>()
        {
        })
        {
            @Override
            public void onSuccessObject(ApiResponse response)
            {

                // An unsuccessful response only shows its error message, and the labels keep their
                // layout text.
                if (!response.isSuccess())
                {
                    Util.showErrorToast(UseCouponDetailActivity.this, response.getErrMsg());
                }
                else
                {
                    System.out.println("核券推送请求发送成功" + GsonUtils.getJsonFromObject(response));
                    PosOreder detail = (PosOreder) response.getData();
                    tv_title.setText(detail.getMerchnantName());
                    // The order total and the coupon value are converted with doubleValue before
                    // subPoint, while transAmt is passed as it is; each label is wrapped as "￥"
                    // plus the amount plus "元".
                    String orderAmt = Util.subPoint(detail.getOrderTotalAmt().doubleValue());
                    tv_ordAmt.setText("￥" + orderAmt + "元");
                    tv_couponCount.setText(detail.getCouponCount());
                    String couAm = Util.subPoint(detail.getCouponAmt().doubleValue());
                    tv_couponAmt.setText("￥" + couAm + "元");
                    // The transaction amount feeds two labels: the headline without currency
                    // marks, and the paid-amount row with them.
                    String orderToAm = Util.subPoint(detail.getTransAmt());
                    tv_ttNo.setText(orderToAm + "");
                    //实付券
                    String orGiveAm = Util.subPoint(detail.getCouponAmt().doubleValue());
                    tv_give_amount.setText("￥"+orGiveAm+"元");
                    //实付款
                    String tranAm = Util.subPoint(detail.getTransAmt());
                    tv_paymoney.setText("￥"+tranAm+"元");

                    // With no card number, the two card rows and their two divider lines are
                    // hidden rather than filled.
                    if(detail.getCardNo()==null){
                        RelativeLayout rr = (RelativeLayout)findViewById(R.id.relativeLayout);
                        RelativeLayout r2 = (RelativeLayout)findViewById(R.id.relativeLayout2);
                        View line7 = findViewById(R.id.xian7);
                        View line6 = findViewById(R.id.xian6);
                        line6.setVisibility(View.GONE);
                        line7.setVisibility(View.GONE);
                        rr.setVisibility(View.GONE);
                        r2.setVisibility(View.GONE);
                    }else{
                        // Shows the card number from index 12 on; a non-null number shorter than
                        // 12 characters makes substring throw.
                        tv_cardNo.setText(detail.getCardNo().substring(12));
                        String balances = Util.subPoint(detail.getCardBalance().doubleValue());
                        tv_cardBalance.setText("￥"+balances+"元");
                    }

                    String logoUrl = detail.getMerchantLogo();
                    ImageLoader.getInstance().displayImage(logoUrl, ig_logo, options, animateFirstListener);
                }
            }
        });
    }

}

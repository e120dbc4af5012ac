/*
 * Shows the receipt after a recharge, a purchase, or the reversal of either. onCreate vibrates,
 * then picks the title and the request kind from the "type" extra. It then fetches the record for
 * the "transLogId" extra. The JSON callback fills a shared RechargeRecord and its Merchant and
 * writes them into the views that init binds. init must run first, because it binds every view and
 * sets up the image loader and display options that the callback uses. The back image and the
 * confirm button both just close the screen.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.RechargeRecord;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class SuccessPayActivity extends Activity implements View.OnClickListener{

    protected static final String TAG = "SuccessPayActivity";

    /**
     * Built in init with loading, empty and error placeholders, memory and disk caching, and
     * 20-pixel rounded corners; passed to the logo display in the callback.
     */
    private DisplayImageOptions options;
    private ImageView imageBack;
    private ImageView imageLogo;
    private Button sureBtn;
    private TextView payAmount,data,merchantName,time,dangQianYuE,kaoHao7Wei,tvGiveAmount;
    private TextView title,tvRMB;
    private TextView jine;
    private RelativeLayout rlGiveAmount;
    private Vibrator mVibrator01;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Filled field by field from the response "data" object and then given the nested merchant;
     * the callback reads every label from it.
     */
    RechargeRecord rechargeRecord = new RechargeRecord();
    /**
     * Set in onCreate to "rechargedetail" or "transdetail" from the type extra, and used for both
     * the request path and the choice of the merchant's JSON key; it stays empty if the type
     * matches none of the four cases.
     */
    String reqType ="";

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_pay_success);  
        init();
        sureBtn.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        Intent intent = getIntent();

        mVibrator01 = ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE));
        // The pattern is wait 100 ms, buzz 10 ms, wait 100 ms, buzz 400 ms; the repeat index -1
        // plays it once.
        mVibrator01.vibrate(new long[]{100, 10, 100, 400}, -1);

        String type = intent.getStringExtra("type");

        // Recharge and recharge reversal use the recharge detail and show the bonus-amount row;
        // purchase and purchase reversal use the transaction detail and hide that row.
        if("recharge".equals(type)){
            reqType = "rechargedetail";
            title.setText(R.string.common_recharge_success);
            rlGiveAmount.setVisibility(View.VISIBLE);
        }else if("consume".equals(type)){
            reqType = "transdetail";
            title.setText(R.string.common_consume_success);
            rlGiveAmount.setVisibility(View.GONE);
        }else if("revoke".equals(type)){
            reqType = "transdetail";
            title.setText(R.string.common_revoke_success);
            rlGiveAmount.setVisibility(View.GONE);
        }else if("rechargeRevoke".equals(type)){
            reqType = "rechargedetail";
            title.setText(R.string.common_recharge_revoke_success);
            rlGiveAmount.setVisibility(View.VISIBLE);
        }

        String transId = intent.getStringExtra("transLogId");

        // reqType must already be chosen here, because it is a segment of the request path.
        final String url = Util.appendUrl("member", transId,reqType);
        Log.i("url","url = "+url);
        MiritroHttp.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request is only reported, under the timeout code, whatever the status;
                // the views keep their layout defaults.
                Util.sendCrashInfoToService(SuccessPayActivity.this,url,PussErrorMsg.REQUEST_TIMEOUT,throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any errNO other than 0 shows the server's errMsg and leaves the views
                    // untouched.
                    int errNO = response.getInt("errNO");
                    if(errNO != 0) {
                        Util.showErrorToast(SuccessPayActivity.this,response.getString("errMsg"));
                    }else{
                        Util.getObjectFromJson(response.getJSONObject("data"),rechargeRecord);
                        Merchant merchant = new Merchant();
                        String mStr ="";
                        String oper = "";
                        // The merchant sits under "tMerchant" in recharge details and under
                        // "merchant" in transaction details. An empty reqType leaves the key
                        // empty, and the lookup throws unless the data holds that key, which lands
                        // in the catch below.
                        if("rechargedetail".equals(reqType)){
                            mStr = "tMerchant";
                            oper = "￥";
                        }else if("transdetail".equals(reqType)){
                            mStr = "merchant";
                            oper = "￥";
                        }
                        Util.getObjectFromJson(response.getJSONObject("data").getJSONObject(mStr),merchant);
                        rechargeRecord.setMerchant(merchant);
                        // For recharges, both the amount label and the headline go through
                        // moneyFormat, and the bonus row comes from giveAmount.
                        if("rechargedetail".equals(reqType)){
                            jine.setText(oper + Util.moneyFormat(rechargeRecord.getAmount()));
                            payAmount.setText(oper+Util.moneyFormat(rechargeRecord.getAmount()));
                            tvGiveAmount.setText(Util.moneyFormat(rechargeRecord.getGiveAmount()));
                        }
                        //撤单
                        if("rechargedetail".equals(reqType) && "rechargeRevoke".equals(type)){
                            jine.setText(oper + Util.moneyFormat(rechargeRecord.getAmount()));
                            payAmount.setText(oper+Util.moneyFormat(rechargeRecord.getAmount()));
                            payAmount.setTextColor(getResources().getColor(R.color.color_actionbar_background));
                            tvRMB.setTextColor(getResources().getColor(R.color.color_actionbar_background));
                            tvGiveAmount.setText(Util.moneyFormat(rechargeRecord.getGiveAmount()));
                        }
                        //消费撤单
                        if("transdetail".equals(reqType) && "revoke".equals(type)){
                            jine.setText(oper + Double.toString(rechargeRecord.getFinalAmt()*-1));
                            payAmount.setText(oper+Util.moneyFormat(rechargeRecord.getFinalAmt()*-1));
                            payAmount.setTextColor(getResources().getColor(R.color.color_actionbar_background));
                            tvRMB.setTextColor(getResources().getColor(R.color.color_actionbar_background));
                        }
                        // Any other transaction detail, such as a plain purchase, shows finalAmt
                        // unchanged, with Double.toString for one label and moneyFormat for the
                        // other.
                        if("transdetail".equals(reqType) && !("revoke".equals(type))){
                            jine.setText(oper + Double.toString(rechargeRecord.getFinalAmt()));
                            payAmount.setText(oper+Util.moneyFormat(rechargeRecord.getFinalAmt()));
                        }

                        // These fields are set for every successful response, whatever the type.
                        data.setText(rechargeRecord.getDate());
                        merchantName.setText(rechargeRecord.getMerchant().getName());
                        time.setText(rechargeRecord.getTime());
                        dangQianYuE.setText(Util.moneyFormat(rechargeRecord.getBalance()));
                        kaoHao7Wei.setText(Util.subCardNO(rechargeRecord.getCardNo()));
                        // The listener fades the logo in only the first time its URL loads.
                        ImageLoader.getInstance().displayImage(rechargeRecord.getMerchant().getNewLogo(),imageLogo,options,animateFirstListener);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any JSON or view error in the block is logged and reported as a data error;
                    // views already set keep their new text.
                    Util.sendCrashInfoToService(SuccessPayActivity.this,url,PussErrorMsg.ACTION_DATAERROR,e);
                }
            }
        });
    }

    private void init (){
        imageBack = (ImageView)findViewById(R.id.activity_pay_success_btn_back);
        sureBtn = (Button)findViewById(R.id.activity_pay_success_btn_sure);
        title = (TextView) findViewById(R.id.tv_title);
        imageLogo =(ImageView)findViewById(R.id.activity_pay_success_img_logo);
        payAmount = (TextView)findViewById(R.id.activity_pay_success_sure_text);
        jine = (TextView)findViewById(R.id.activity_pay_success_jine);
        merchantName = (TextView)findViewById(R.id.activity_pay_success_merchantName);
        data = (TextView)findViewById(R.id.activity_pay_success_data);
        time = (TextView)findViewById(R.id.activity_pay_success_time);
        dangQianYuE = (TextView)findViewById(R.id.activity_pay_success_jine5);
        kaoHao7Wei = (TextView)findViewById(R.id.activity_pay_success_jine2);
        tvRMB = (TextView)findViewById(R.id.tv_rmb);
        rlGiveAmount = (RelativeLayout)findViewById(R.id.rl_give_amount);
        tvGiveAmount = (TextView)findViewById(R.id.tv_give_amount);

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        // Configures the process-wide loader with defaults before the callback calls displayImage.
        ImageLoader.getInstance().init(configuration);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @Override
    public void onClick(View v) {
        // Shared by the back image and the confirm button; either one closes the screen.
        finish();
    }

    /**
     * Fades a logo in over 500 ms the first time its URI finishes loading; later loads of the same
     * URI appear without the animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record spans every screen in the process; entries are only added, never
         * removed, and the synchronized wrapper makes each list call synchronized.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap gets no fade, and its URI is not recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}

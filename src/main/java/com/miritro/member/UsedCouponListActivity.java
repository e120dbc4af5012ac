/*
 * Shows the logged-in member's coupon usage history in a list. onCreate inflates the layout and
 * attaches a click listener, then calls loadCouponInfoFromService. That method posts the stored
 * phone number as JSON, and on a successful response it replaces the list and binds a new
 * MyBaseAdapter. The adapter inflates a row only when there is no view to recycle, caches the
 * row's views in a ViewHolder through setTag, and fills them from one UseCoupon. It picks the
 * usage label from the coupon model type and leaves the amount blank for type "t". returnMe closes
 * the screen with a slide-out animation.
 */
package com.miritro.member;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.MyPreference;
import com.miritro.member.model.UseCoupon;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.GsonUtils;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsedCouponListActivity extends ActionBarActivity {
    private ArrayAdapter<String> adapter;
    /**
     * Starts empty and is replaced by the response data on success, so the list view shows nothing
     * until the request succeeds.
     */
    List<UseCoupon> list = new ArrayList<UseCoupon>();
    private ListView lv;
    private TextView tback;
    private DisplayImageOptions options;
    /**
     * One listener instance is shared by every row's image request.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_used_coupon_list);
        lv= (ListView)findViewById(R.id.lv_useCoupon);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("点我干啥");
            }
        });

        // The adapter is only attached inside the response callback, so the ListView has no
        // adapter between onCreate and a successful reply.
        loadCouponInfoFromService();
    }

    public void returnMe(View v) {
        finish();
        // Called right after finish so the custom slide animation replaces the default exit
        // transition for this activity.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    //获得优惠券使用记录
    public void loadCouponInfoFromService() {
        Map<String, String> params = new HashMap<String, String>();
        // Falls back to an empty string when no telephone number is stored, and the request is
        // still sent with that value.
        String phone = MyPreference.getMyPreference(UsedCouponListActivity.this).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");

        params.put("phone",phone);
        String json = GsonUtils.getJsonFromObject(params);

        String url = Util.appendUrl("phone", "coupon", "log");
        System.out.println("券包请求url:" + url);

        // The TypeToken tells the handler to parse the body into ApiResponse<List<UseCoupon>>,
        // which is what makes the cast in onSuccessObject hold.
        MiritroHttp.post(this,url, json,new MyJsonHttpResponseHandler(this, "正在登陆......",url,
                new TypeToken<ApiResponse<List<UseCoupon>>>(){}) {

                    @Override
                    public void onSuccessObject(ApiResponse obj) {
                        super.onSuccessObject(obj);
                        ApiResponse<List<UseCoupon>> response = (ApiResponse<List<UseCoupon>>) obj;
                        if(!response.isSuccess()){
                            // Error number 80 gets no toast; for any other failure the server's
                            // message is shown. In both cases the list keeps its previous
                            // contents.
                            if(response.getErrNO() != 80){
                                Util.showErrorToast(UsedCouponListActivity.this,response.getErrMsg());
                        }
                        }else{
                        list = response.getData();
                        // A new adapter is built on every success, backed directly by the list
                        // returned in the response.
                        MyBaseAdapter adapter = new MyBaseAdapter(list);
                        lv.setAdapter(adapter);
                    }
                }
                }
        );

    }
    /**
     * Uses resource id 0 because getView inflates its own layout instead of relying on
     * ArrayAdapter's default text row.
     */
    private class MyBaseAdapter extends ArrayAdapter<UseCoupon> {

         public MyBaseAdapter(List<UseCoupon> list) {
            super(UsedCouponListActivity.this, 0, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means no recycled row is available, so the layout is inflated and its
            // views are looked up once; recycled rows reuse the cached holder.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.activity_usecoupon_adapter, viewGroup, false);
                holder = new ViewHolder();
                holder.money = (TextView) view.findViewById(R.id.textView15);
                holder.company = (TextView) view.findViewById(R.id.textView12);
                holder.count = (TextView) view.findViewById(R.id.textView14);
                holder.date = (TextView) view.findViewById(R.id.textView13);
                holder.logo = (ImageView) view.findViewById(R.id.ig_logo);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            UseCoupon coupon = getItem(i);
            holder.company.setText(coupon.getChargeOffMerchantName());

            // The empty-string concatenation turns the type into text, so a null becomes "null"
            // and matches none of the branches, leaving the label empty.
            String cmt = ""+coupon.getCouponModelType();
            String uu = "";
            if (cmt.equals("z")) {
                uu = "使用折扣券";
            } else if(cmt.equals("d")) {
                uu = "使用代金券" ;
            }else if("t".equals(cmt)){
                    uu = "体验券";
            }
            // The count gets a unit suffix, so a count of 3 on a "d" coupon displays the voucher
            // label followed by 3 and the suffix.
            String cou = coupon.getCount()+"张";
            holder.count.setText(uu+cou);

            String mon = Util.subPoint(coupon.getFormatAmount());
            // Type "t" coupons show no amount text, while other types show the formatted amount
            // with currency wording.
            if ("t".equals(cmt)){
                holder.money.setText("");
            }else{
                holder.money.setText("优惠金额:￥"+mon+"元");
            }
            holder.date.setText(coupon.getDate());
            String logoUrl=coupon.getChargeOffMerchantNewLogo();
            ImageLoader.getInstance().displayImage(logoUrl, holder.logo, options, animateFirstListener);
            return view;
        }
    }
    /**
     * Holds references to a row's child views so that findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder{
        TextView money;
        TextView company;
        TextView count;
        TextView date;
        TextView type;
        ImageView logo;
        TextView title;
        private RelativeLayout couponLayout;
    }
}

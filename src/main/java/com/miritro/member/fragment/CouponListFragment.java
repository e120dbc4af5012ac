/*
 * Shows the coupons the signed-in member has received and opens a coupon's detail or the coupon
 * center. loadCouponInfoFromService posts the stored telephone to the member/coupon/received
 * endpoint. A successful reply replaces couponModelList and binds a new MyBaseAdapter over that
 * same list. The item click listener reads couponModelList by position, so the list and the
 * adapter must always be replaced together. Error 80 switches the screen to its empty state, and a
 * successful reply switches it back.
 */
package com.miritro.member.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.miritro.member.CouponCenterActivity;
import com.miritro.member.CouponDetailActivity;
import com.miritro.member.R;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.CouponModel;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.GsonUtils;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponListFragment extends Fragment {

    private ListView lv;
    /**
     * Shared between the reply handler, which replaces the whole list, and the item click
     * listener, which indexes into it. It starts empty, so a tap before any reply has nothing to
     * read.
     */
    List<CouponModel> couponModelList = new ArrayList<>();
    private Button btnEmptyGoCenter;
    private TextView tvNoCoupon;
    private Button btnGoCenter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the first request when the fragment is created, before its views exist.
        loadCouponInfoFromService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first, which follows the request already sent
        // from onCreate. Each reply replaces the list.
        loadCouponInfoFromService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_list, container, false);
        // button4 and textView10 appear only in the empty state, and button2 only when coupons are
        // listed. The reply handler flips all three together.
        btnEmptyGoCenter = (Button) view.findViewById(R.id.button4);
        tvNoCoupon = (TextView) view.findViewById(R.id.textView10);
        btnEmptyGoCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到领卷中心
                Intent intent = new Intent();
                intent.setClass(getActivity(),CouponCenterActivity.class);
                startActivity(intent);
            }
        });
        btnGoCenter = (Button)view.findViewById(R.id.button2);
        lv = (ListView) view.findViewById(R.id.lv_couspon);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println("点我干啥");
                Intent intent = new Intent();
                intent.setClass(getActivity(), CouponDetailActivity.class);
                // A plain ListView has no header row, so position i maps directly to index i. For
                // example, the third row is couponModelList.get(2).
                CouponModel couponModel = couponModelList.get(i);
                String  couponId = ""+couponModel.getId();
                // The id goes to the detail screen as a string under the key "extra". For example,
                // id 42 is sent as "42".
                intent.putExtra("extra",couponId);
                startActivity(intent);

            }
        });


        btnGoCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),CouponCenterActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }


    public void loadCouponInfoFromService(){
        Map<String,String> map = new HashMap<>();
        // Falls back to an empty telephone when none has been stored.
        map.put("telephone", MyPreference.getMyPreference(getActivity()).getPreference()
                .getString(RegisterLoginActivity.TELEPHONE, ""));
        map.put("longitude", "1.111");
        map.put("latitude", "1.111");
        String json = GsonUtils.getJsonFromObject(map);
        String url = Util.appendUrl("member","coupon","received");
        System.out.println("卷包请求url:"+url);
        // The TypeToken makes the handler parse the "data" field as List<CouponModel>. The cast in
        // the success branch relies on it.
        MiritroHttp.post(getActivity(), url, json, new MyJsonHttpResponseHandler(getActivity(), "正在登陆......", url, new TypeToken<ApiResponse<List<CouponModel>>>() {}) {

            @Override
            public void onSuccessObject(ApiResponse apiResponse) {
                super.onSuccessObject(apiResponse);
                // The fragment may have been left before the reply came.
                if (getActivity() == null) {
                    return;
                }
                System.out.println("卷包请求发送成功"+GsonUtils.getJsonFromObject(apiResponse));
                if(!apiResponse.isSuccess()){
                    // Error 80 is handled as "no coupons" by clearing the list and showing the
                    // empty-state text and the link to the coupon center. Any other error only
                    // shows a toast and leaves the current list in place.
                    if(apiResponse.getErrNO()==80){
                        // Removing the adapter clears the rows while leaving couponModelList as it
                        // was.
                        lv.setAdapter(null);
                        tvNoCoupon.setVisibility(View.VISIBLE);
                        btnEmptyGoCenter.setVisibility(View.VISIBLE);
                        btnGoCenter.setVisibility(View.INVISIBLE);
                    }else{
                        Util.showErrorToast(getActivity(), apiResponse.getErrMsg());
                    }
                }else{
                    tvNoCoupon.setVisibility(View.INVISIBLE);
                    btnEmptyGoCenter.setVisibility(View.INVISIBLE);
                    btnGoCenter.setVisibility(View.VISIBLE);
                    System.out.println("卷包json"+GsonUtils.getJsonFromObject(apiResponse));
                    // Assigned before the adapter is built, so click positions index the same list
                    // that the adapter shows.
                    couponModelList = (List<CouponModel>) apiResponse.getData();
                    System.out.println("卷集合"+couponModelList);
                    MyBaseAdapter adapter = new MyBaseAdapter(couponModelList);
                    lv.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates and binds its own row layout.
     */
    private class MyBaseAdapter extends ArrayAdapter<CouponModel> {

        public MyBaseAdapter(List<CouponModel> items) {
            super(getActivity(),0,items);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a new row and caches its views in a ViewHolder tag. Recycled rows reuse the
            // tag and skip findViewById.
            if(convertView==null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_couposn_adapter_view,parent,false);
                holder = new ViewHolder();
                holder.type = (TextView) convertView.findViewById(R.id.textView);
                holder.money = (TextView) convertView.findViewById(R.id.textView2);
                holder.company = (TextView) convertView.findViewById(R.id.textView3);
                holder.count = (TextView) convertView.findViewById(R.id.textView4);
                holder.startDate = (TextView) convertView.findViewById(R.id.textView5);
                holder.couponLayout = (RelativeLayout) convertView.findViewById(R.id.couLayout);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            CouponModel couponModel = getItem(i);
            String type = couponModel.getType();
            // The type code picks the label, the background and the value text. "d" shows an
            // amount in yuan, "z" a discount and "t" the item name. Any other code leaves the
            // recycled row's previous label, background and value in place.
            if ("d".equals(type)){
                holder.type.setText("代金券");
                holder.couponLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.coupon_bg));
                String amount = Util.subPoint(couponModel.getAmount());
                // Keeps only the text before the first dot. For example, an amount string of
                // "20.00" becomes "20元".
                holder.money.setText(amount.substring(0,amount.indexOf("."))+"元");
            }else if("z".equals(type)){
                holder.type.setText("折扣券");
                holder.couponLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.coupon_zk_bg));
                holder.money.setText(couponModel.getDiscount()+"折");
            }else if("t".equals(type)){
                holder.type.setText("体验券");
                holder.couponLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.coupon_ty_bg));
                holder.money.setText(couponModel.getItem()+"体验券");
            }
            // The merchant that issued the coupon supplies the company line, and the count gets
            // the 张 suffix.
            Merchant merchant = couponModel.getMakeMerchant();
            holder.company.setText(merchant.getName());
            holder.count.setText(couponModel.getCount()+"张");
            String expireType = couponModel.getExpireType();

            // An expireType of "0" shows the long-term-valid text. Any other value shows the
            // range, for example "2020-01-01至2020-02-01".
            if("0".equals(expireType)){
                holder.startDate.setText("长期有效");
            }else{
                String dates = couponModel.getStartDate()+"至"+couponModel.getEndDate();
                holder.startDate.setText(dates);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views so that binding a recycled row needs no lookups.
     */
    static class ViewHolder{
        TextView type;
        TextView money;
        TextView company;
        TextView count;
        TextView startDate;
        private RelativeLayout couponLayout;
    }
}

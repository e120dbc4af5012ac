/*
 * Fetches the merchant's card templates, flattens every recharge option of every template into one
 * list, and shows that list with one choice allowed. The chosen row is kept as an index into that
 * list in selectRechargeParams. The radio buttons of bound rows are kept in
 * rechargeRadioButtonMap, so a new selection can uncheck the others at once. Picking a row also
 * shows a tip when the option's template or discount differs from the ones passed in. The next
 * button sends the chosen option's id and the card number to PaymentMethodActivity; before a row
 * is picked the index is still -1 and the button only shows a toast.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.miritro.member.adapter.SimpleBaseAdapter;
import com.miritro.member.model.ApiResponse;
import com.miritro.member.model.CardRecharge;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.util.LogUtil;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 选择充值参数
 */
public class SelectRechargeParamsActivity extends Activity {
    private static final String TAG = "PM";
    /*
        取到的值都是顺序的，
     */
    private List<CardRecharge> cardRechargeList;
    private ListView lvCharge;
    private Button btnNext;
    private String cardNO;
    private TextView tvTip;  //提示
    
    private int oriCardModelId;  //原来卡模板
    private double oriDiscount;  //原来折扣
    
    
    /**
     * 当前选中的充值参数，-1代表没有选中
     */
    private int selectRechargeParams = -1;

    private ChargeAdapter chargeAdapter;
    /**
     * Keyed by row position as a string. Recycled rows re-register under their new position and
     * leave the old one, so each button sits under one key.
     */
    public HashMap<String, RadioButton> rechargeRadioButtonMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_rechargeparams);
        lvCharge = (ListView) findViewById(R.id.pay_method_listview);
        rechargeRadioButtonMap = new HashMap<String, RadioButton>();
        TextView cardNOTV = (TextView) findViewById(R.id.car_no);
        TextView tvBalance = (TextView) findViewById(R.id.balance_charge);
        tvTip = (TextView)findViewById(R.id.tv_tip);
       
        Intent intent = getIntent();
        cardNO = intent.getStringExtra("cardNO");
        cardNOTV.setText(Util.subCardNO(cardNO));
        String balanceStr = intent.getStringExtra("balance");
        tvBalance.setText(balanceStr);
        String merchantNoStr = intent.getStringExtra("merchantNo");
        //用这两个值判断是否显示提示
        oriCardModelId = intent.getIntExtra("oriCardModelId", -1);
        oriDiscount = intent.getDoubleExtra("oriDiscount", -1);
       
        RequestParams params = new RequestParams();
        params.put("merchantNo", merchantNoStr);
        LogUtil.i(TAG, params.toString());
        String url = Util.appendUrl("pos", "merchant", "cardmodels");
        // The handler is given the generic type ApiResponse<List<CardTemplate>>, which is why
        // getData() can be cast to a template list below.
        MiritroHttp.get(url, params,
                new MyJsonHttpResponseHandler(this, "\u6b63\u5728\u52a0\u8f7d\u6570\u636e......", url, new TypeToken<ApiResponse<List<CardTemplate>>>() {
                }.getType()) {
                    @Override
                    public void onSuccessObject(ApiResponse apiResponse) {
                        super.onSuccessObject(apiResponse);
                        if (!apiResponse.isSuccess()) {
                            Util.showErrorToast(SelectRechargeParamsActivity.this, apiResponse.getErrMsg());
                        } else {
                            List<CardTemplate> cardTemplateList = (List<CardTemplate>) apiResponse.getData();
                            // With a missing or empty template list there is nothing to choose, so
                            // the screen closes right after the toast.
                            if (cardTemplateList == null || cardTemplateList.size() < 1) {
                                Util.showErrorToast(SelectRechargeParamsActivity.this, R.string.common_no_cardmodel);
                                SelectRechargeParamsActivity.this.finish();
                            } else {
                                cardRechargeList = new ArrayList<CardRecharge>();
                                //注意这里的顺序是固定的
                                for (CardTemplate cardTemplate : cardTemplateList) {
                                    List<CardRecharge> cardRecharges = cardTemplate.getRechargeParms();
                                    for (CardRecharge cardRecharge : cardRecharges) {
                                        // Each option keeps a link to its template, because the
                                        // tip check reads the template id and each row shows the
                                        // template's type text.
                                        cardRecharge.setTemplate(cardTemplate);
                                        cardRechargeList.add(cardRecharge);
                                    }
                                }
                                LogUtil.i(TAG, "cardRechargeList=" + cardRechargeList.size());
                                setup();
                            }
                        }
                    }

                }
        );


        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectRechargeParams is -1 both before data arrives and before any row
                        // is picked, so in either case a tap only shows the toast and nothing is
                        // started.
                        if (selectRechargeParams < 0) {
                            btnNext.setEnabled(true);
                            Util.showOKToast(SelectRechargeParamsActivity.this, R.string.paymentmethodactivity_please_select_recharge_params);
                        } else {
                            Intent pmIntent = new Intent(SelectRechargeParamsActivity.this, PaymentMethodActivity.class);
                            // 把充值参数ID传给支付那里
                            pmIntent.putExtra("rechargeParamId", "" + cardRechargeList.get(selectRechargeParams).getId());
                            pmIntent.putExtra("cardNO", cardNO);
                            Log.i(TAG, "rechargeParamsId=" + cardRechargeList.get(selectRechargeParams).getId() + "   " + "cardNO=" + cardNO);
                            startActivity(pmIntent);
                        }
                    }
                }
        );
    }

    private void setup() {
        if (cardRechargeList == null || cardRechargeList.size() < 1) return;
        chargeAdapter = new ChargeAdapter(cardRechargeList);
        lvCharge.setAdapter(chargeAdapter);
        // Row taps and radio button taps both end in rechargeParamsSelect, so either way of
        // picking gives the same state.
        lvCharge.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        rechargeParamsSelect(position);
                    }
                }
        );
        Util.setListViewHeightBasedOnChildren(lvCharge);
    }

    /**
     * Records the position, checks the radio button registered under that position's key and
     * unchecks every other registered one. It then compares the chosen option with the original
     * template and discount to set the tip. The final notifyDataSetChanged rebinds the rows, so
     * any button not yet in the map also follows the new index.
     */
    private void rechargeParamsSelect(int position) {
        selectRechargeParams = position;
        Iterator<String> iterator = rechargeRadioButtonMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            RadioButton radioButton = rechargeRadioButtonMap.get(key);
            if (key.equals(Integer.toString(position))) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }
        
        CardRecharge cardRecharge = cardRechargeList.get(position);
        
        Log.i(TAG, "cardRecharge.getTemplate().getId()="+cardRecharge.getTemplate().getId());
        Log.i(TAG, "oriCardModelId="+oriCardModelId);
        Log.i(TAG, "cardRecharge.getDiscount()="+cardRecharge.getDiscount());
        Log.i(TAG, "oriDiscount="+oriDiscount);
        Log.i(TAG, "(cardRecharge.getDiscount() - oriDiscount)="+(cardRecharge.getDiscount()-oriDiscount));
        
        // Discounts count as different only when they are more than 0.01 apart. For example, an
        // original of 0.8 against an option of 0.9 differs by 0.1, so the tip appears; it also
        // appears for any other template id.
        if((cardRecharge.getTemplate().getId()!=oriCardModelId)||
        		(Math.abs(cardRecharge.getDiscount()-oriDiscount)>0.01)){
        	tvTip.setVisibility(View.VISIBLE);
        }else{
        	tvTip.setVisibility(View.GONE);
        }
        
        chargeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Calls finish() and sets the same slide animation as returnBack, so leaving by the back
        // key looks the same as tapping the back view.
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

    private class ChargeAdapter extends SimpleBaseAdapter<CardRecharge> {

        @Override
        public int getItemResurce() {
            return R.layout.listview_charge_method_item;//传layout进来设计好的
        }

        public ChargeAdapter(List<CardRecharge> items) {
            super(SelectRechargeParamsActivity.this, items);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewHolder holder) {
            CardRecharge cardRecharge = getItem(position);
            RadioButton rbSelect = holder.getView(R.id.radio_btn);
            // The checked state comes from the stored index, not from the view, so a recycled row
            // never keeps the check of the row it showed before.
            rbSelect.setChecked(position == selectRechargeParams);
            // The listener holds this row's position and is replaced on every bind, so a recycled
            // button always selects the row it now shows.
            rbSelect.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rechargeParamsSelect(position);
                        }
                    }
            );
            TextView tvRecharge = holder.getView(R.id.tv_recharge);
            TextView tvGive = holder.getView(R.id.tv_give);
            TextView tvDiscount = holder.getView(R.id.tv_discount);
            TextView tvCardModel = holder.getView(R.id.tv_cardmodel);
            rechargeRadioButtonMap.values().remove(rbSelect);
            rechargeRadioButtonMap.put(position + "", rbSelect);
            tvRecharge.setText(cardRecharge.getRechargeAmount() + "");
            tvGive.setText(cardRecharge.getGiveAmount() + "");
            // A discount at or outside 0 to 1 shows the no-discount text; inside that range it is
            // scaled by ten, so 0.85 goes to Util.sunOnePoint as 8.5.
            if (cardRecharge.getDiscount() >= 1 || cardRecharge.getDiscount() <= 0) {
                tvDiscount.setText(R.string.common_no_discount);
            } else {
                tvDiscount.setText(Util.sunOnePoint(cardRecharge.getDiscount() * 10) + "");
            }

            tvCardModel.setText(cardRecharge.getTemplate().getTypeDescrip());
            return convertView;
        }
    }

}

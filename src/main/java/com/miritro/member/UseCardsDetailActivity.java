/*
 * Shows a purchase receipt built only from Intent extras, with no network request: the amount, the
 * tail of the card number, the balance, the merchant name and the logo. The button closes the
 * screen with a slide transition.
 */
package com.miritro.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritro.member.util.AnimateFirstDisplayListener;

public class UseCardsDetailActivity extends ActionBarActivity
{

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_cards_detail);
        Button but = (Button) this.findViewById(R.id.activity_pay_but);
        but.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                returnMe(view);
            }
        });
        Intent intent = getIntent();
        String posOrderId = intent.getStringExtra("posOrderId");
        // A missing amount reads as 0, so both amount labels show "0.0"; a value such as 12.5
        // shows as "12.5" through string concatenation.
        Double amount = intent.getDoubleExtra("amount", 0);
        String cardNo = intent.getStringExtra("cardNo");
        String merchantName = intent.getStringExtra("merchantName");
        String logo = intent.getStringExtra("logo");
        String cardBalance = intent.getStringExtra("cardBalance");

        ImageView img = (ImageView) findViewById(R.id.activity_pay_merchat_logo);
        TextView amt = (TextView) findViewById(R.id.textView19);
        TextView title = (TextView) findViewById(R.id.activity_pay_result);

        TextView merchantNames = (TextView) findViewById(R.id.activity_pay_success_merchantName);
        TextView cardBal = (TextView) findViewById(R.id.textView17);
        TextView cardNos = (TextView) findViewById(R.id.textView16);
        TextView paymo = (TextView) findViewById(R.id.activity_pay_success_jine5);

        title.setText("支付成功");
        merchantNames.setText(merchantName);
        amt.setText(amount + "");

        cardBal.setText(cardBalance);
        // Shows the card number from index 12 on, for example the last four digits of a 16-digit
        // number; cardNo must be non-null and at least 12 characters long, or substring throws.
        cardNos.setText(cardNo.substring(12));
        paymo.setText(amount + "");
        // The logo loads asynchronously, and the shared listener fades it in the first time that
        // URL is displayed.
        ImageLoader.getInstance().displayImage(logo, img, options, animateFirstListener);
        intent.putExtra("mark", "push");
    }

    public void returnMe(View view)
    {
        UseCardsDetailActivity.this.finish();
        // Called right after finish, so the closing uses the in_from_left and out_from_right
        // animations instead of the default ones.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);

    }

}

/*
 * Shows the member's cards, with the first card in a header panel and the rest in a list, and
 * opens PayActivity for whichever card is tapped. Each load runs on view creation, on every start
 * and on a pull in either direction. It first configures and starts the location client, then
 * fetches from the server when a network is available, or else falls back to the cards stored in
 * the local database. A successful server reply replaces the stored cards, so the local path shows
 * what the last good reply held. The location listener writes longitude and latitude into static
 * fields that the next server request reads, so requests made before the first fix send zero.
 */
package com.miritro.member.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miritro.member.PayActivity;
import com.miritro.member.R;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.db.MemberDatabaseHelper;
import com.miritro.member.model.Card;
import com.miritro.member.model.CardTemplate;
import com.miritro.member.model.Merchant;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.AnimateFirstDisplayListener;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CardListFragment extends Fragment {
    private static final String TAG = "CardListFragment";
    /**
     * Bundle keys for the merchant name and card number passed to PayActivity; the card type
     * travels under the literal key "type".
     */
    public static final String MERCHANT_NAME = "com.miritro.member.fragmen.MERCHANT_NAME";
    public static final String CARD_NO = "com.miritro.member.fragmen.CARD_NO";

    /**
     * Header views for the first card, filled by handleFirstCard from either load path.
     */
    private RelativeLayout firstCardRelativeLayout;
    private TextView merchantName;
    private ImageView cardImage;
    private TextView cardNO;
    private TextView expire;
    private TextView balance;
    private View line;
    private TextView firstFuTV;
    private TextView errorShow;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private ScrollView scrollView;
    private ListView cardListView;
    /**
     * Rebuilt by every setupAdapter call with a non-empty list rather than updated in place.
     */
    private ValueCardAdapter adapter;
    private DisplayImageOptions options;
    private MemberDatabaseHelper db;
    /**
     * Holds only the list rows. It excludes the first card, which is shown in the header.
     */
    List<Card> cards=null;
    /**
     * Set true by either pull gesture; each load's completion path checks it before calling
     * onRefreshComplete.
     */
    private boolean isPullToRefresh;
    /**
     * Result of the last network check in loadCardInfo, which picks the server or the local load.
     */
    boolean networkAvailable=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is built on the application context; it gets its options and its start call
        // later, in initLocalBD, on each load.
        myListener = new MyLocationListener();
        mLocationClient = new LocationClient(getActivity().getApplicationContext()); //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);   //注册监听函数
        mVibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(getActivity().VIBRATOR_SERVICE);

        isPullToRefresh=false;
        // The database helper lives as long as the fragment and is closed in onDestroy.
        db=new MemberDatabaseHelper(getActivity());
        // Display options shared by the header and row images: placeholder drawables for loading,
        // an empty URI and failure, memory and disk caching, and corners rounded with a 20-pixel
        // radius.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_list, container, false);

        firstCardRelativeLayout=(RelativeLayout)view.findViewById(R.id.rl_first_business);
        cardImage=(ImageView)view.findViewById(R.id.img_card);
        merchantName=(TextView)view.findViewById(R.id.tv_merchant_name);
        cardNO=(TextView)view.findViewById(R.id.tv_cardNO);
        expire=(TextView)view.findViewById(R.id.tv_expire);
        balance=(TextView)view.findViewById(R.id.tv_balance);
        line=view.findViewById(R.id.line);
        firstFuTV=(TextView)view.findViewById(R.id.tv_second_card_tip);
        errorShow =(TextView)view.findViewById(R.id.tv_error_show);

        pullToRefreshScrollView=(PullToRefreshScrollView)view.findViewById(R.id.sv_cards);
        // The inner ScrollView of the pull-to-refresh wrapper; setupAdapter scrolls it back to the
        // top after each list rebuild.
        scrollView=pullToRefreshScrollView.getRefreshableView();
        scrollView.smoothScrollTo(0, 0);
        // Both pull directions do the same full reload; Mode.BOTH below enables both gestures.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                isPullToRefresh=true;
                loadCardInfo();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                isPullToRefresh=true;
                loadCardInfo();
            }
        });
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);

        cardListView=(ListView)view.findViewById(R.id.lv_cardListView);
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cards, which holds only the list rows, so row 0 is the second
                // card overall.
                handleCardListOnCLick(cards.get(position));
            }
        });

        // On first display this load is followed by another from onStart, which runs after
        // onCreateView.
        loadCardInfo();

        return view;
    }

    /**
     * Passes the merchant name, card number and type in the extras, then plays a slide-in
     * transition.
     */
    private void handleCardListOnCLick(Card card){
        Intent i = new Intent(getActivity(), PayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MERCHANT_NAME, card.getMerchant().getName());
        bundle.putString(CARD_NO, card.getCardNo());
        bundle.putString("type",card.getType());
        i.putExtras(bundle);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
    }

    /**
     * initLocalBD runs before the network check on both paths, so the location client runs even
     * offline; a fix that arrives later affects only the next server request.
     */
    private void loadCardInfo(){
        initLocalBD();
        networkAvailable= Util.isNetworkAvailable(getActivity());
        if(networkAvailable){
            loadCardInfoFromService();
        }else {
            // Offline, the refresh animation is ended here because the local load has no callback
            // of its own.
            if(isPullToRefresh){
                pullToRefreshScrollView.onRefreshComplete();
            }
            loadCardInfoFromLocal();
        }
    }

    /**
     * Reads every card saved by the last successful server load. On an empty table it shows a
     * message and clears the list.
     */
    public void loadCardInfoFromLocal(){
        try {
            // Replaces cards with the whole stored set; index 0 then goes to the header and is
            // removed below.
            cards = db.queryAllCard();
            if(cards.size()<1){
                errorShow.setText(R.string.no_record);
                setupAdapter();
                return;
            }
            double balanceSum = 0.0;
            for(int i=0;i<cards.size();i++){
                Card card = cards.get(i);
                if(i==0){
                    firstCardRelativeLayout.setVisibility(View.VISIBLE);
                    handleFirstCard(card);
                }
                if(!"s".equals(card.getType())){
                    balanceSum = Util.doubleAdd(balanceSum, cards.get(i).getBalance());
                }
            }
            // The first card is in the header, so it is not a list row too.
            cards.remove(0);

        } catch (Exception e) {
            // Any exception is printed and reported with the data-error action, and the method
            // still falls through to setupAdapter with whatever cards holds at that point.
            e.printStackTrace();
            Util.sendCrashInfoToService(getActivity(), TAG, PussErrorMsg.ACTION_DATAERROR, e);
        }
        setupAdapter();
    }

    /**
     * Fills the header from one card: the number shortened by Util.subCardNO with the discount
     * text in brackets, the expiry, the formatted balance and the card face image. The
     * secondary-card tip shows only for type "s". Both load paths call this for index 0, and the
     * click listener is set again each time, so the header opens the latest first card.
     */
    public void handleFirstCard(final Card firstCard){
        merchantName.setText(firstCard.getMerchant().getName());
        cardNO.setText(Util.subCardNO(firstCard.getCardNo()) + "  (" + Util.getDisCountDesc(Double.valueOf(firstCard.getDiscount())) + ")");
        expire.setText(firstCard.getExpire());
        balance.setText(Util.moneyFormat(firstCard.getBalance()));
        if(!"s".equals(firstCard.getType())){
            firstFuTV.setVisibility(View.GONE);
        }else {
            firstFuTV.setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(firstCard.getCardTemplate().getNewCardFace(),
                cardImage, options, new AnimateFirstDisplayListener());
        cardImage.setVisibility(View.VISIBLE);
        firstCardRelativeLayout.setVisibility(View.VISIBLE);
        firstCardRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCardListOnCLick(firstCard);
            }
        });
    }

    /**
     * A null or empty list detaches the adapter rather than building an empty one. Otherwise a new
     * adapter is attached, the scroll view returns to the top and
     * Util.setListViewHeightBasedOnChildren sizes the list to its rows.
     */
    private void setupAdapter(){
        //避免加载图片后造成当前位置不为（0,0）
        if(cards == null || cards.size() == 0){
            cardListView.setAdapter(null);
        }else {
            adapter = new ValueCardAdapter(cards);
            cardListView.setAdapter(adapter);
            scrollView.smoothScrollTo(0, 0);
            Util.setListViewHeightBasedOnChildren(cardListView);
        }
    }

    /**
     * Builds a GET to the member's cards URL from the stored telephone and the last known
     * coordinates, then handles the JSON reply in the callbacks below.
     */
    public void loadCardInfoFromService(){
        // The telephone defaults to an empty string when none is stored.
        String telephone = MyPreference.getMyPreference(getActivity()).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");
        RequestParams requestParams=new RequestParams();
        // new BigDecimal(double) prints the exact binary value, so the string can be long: 0.1
        // becomes 0.1000000000000000055511151231257827021181583404541015625, which the substring
        // below cuts to 15 characters, 0.1000000000000. Before any fix the statics are 0.0 and the
        // string is 0.
        String lon = new BigDecimal(CardListFragment.jingdu).toString();
        String lat = new BigDecimal(CardListFragment.weidu).toString();
        if(TextUtils.isEmpty(lon)){
            lon = "0.00";
        }
        if(TextUtils.isEmpty(lat)){
            lat = "0.00";
        }
        // Math.min keeps substring in range for short strings such as 0.
        requestParams.put("longitude", lon.substring(0, Math.min(lon.length(), 15)));
        requestParams.put("latitude", lat.substring(0, Math.min(lat.length(), 15)));
        Log.i(TAG, requestParams.toString());
        final String url=Util.appendUrl("member", telephone, "cards");
        MiritroHttp.get(url, requestParams, new MyJsonHttpResponseHandler(getActivity(), "正在加载数据......", url) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The fragment may have been left before the reply came.
                if(getActivity() == null){
                    return;
                }
                if(isPullToRefresh){
                    pullToRefreshScrollView.onRefreshComplete();
                }
                // A failure with a plain-text body ends the refresh, shows a service error toast
                // and reports the throwable with the URL.
                Log.i(TAG, "" + statusCode);
                Util.showErrorToast(getActivity(), R.string.common_service_response_error);
                Util.sendCrashInfoToService(getActivity(), url, PussErrorMsg.SERVICE_RESPONSE_ERROR, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  java.lang.Throwable throwable, JSONObject errorResponse) {
                // This overload, for a failure that carries a JSON body, is treated as a request
                // timeout in both the toast and the report.
                if(getActivity() == null){
                    return;
                }
                if(isPullToRefresh){
                    pullToRefreshScrollView.onRefreshComplete();
                }
                Util.showErrorToast(getActivity(), R.string.common_request_time_out);
                Util.sendCrashInfoToService(getActivity(), url, PussErrorMsg.REQUEST_TIMEOUT, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(getActivity() == null){
                    return;
                }
                try {
                    if(isPullToRefresh){
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    // errNO 0 means success; any other value shows the server's errMsg and leaves
                    // the current cards on screen. A missing errNO throws and lands in the catch
                    // below.
                    if(response.getInt("errNO") != 0){
                        Util.showErrorToast(getActivity(), response.getString("errMsg"));
                    }else{
                        // A missing data key and an empty data array get the same handling: the
                        // no-card message, a hidden header and a detached list.
                        if(!response.has("data")){
                            errorShow.setText(R.string.cardpagefragment_no_card);
                            errorShow.setVisibility(View.VISIBLE);
                            firstCardRelativeLayout.setVisibility(View.GONE);
                            cardListView.setAdapter(null);
                        }else {
                            JSONArray cardsArray = response.getJSONArray("data");
                            if(cardsArray == null || cardsArray.length() == 0){
                                errorShow.setText(R.string.cardpagefragment_no_card);
                                errorShow.setVisibility(View.VISIBLE);
                                firstCardRelativeLayout.setVisibility(View.GONE);
                                cardListView.setAdapter(null);
                            }else {
                                firstCardRelativeLayout.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                                errorShow.setVisibility(View.GONE);
                                // The stored cards are cleared before parsing, and each card is
                                // inserted as it is built, so the table holds this reply's cards.
                                db.deleteCardAll();// 删除所有Card对象
                                List<Card> rows = new ArrayList<Card>();
                                for(int i=0;i<cardsArray.length();i++){
                                    JSONObject cardJO = cardsArray.getJSONObject(i);
                                    Card card = new Card();
                                    // getObjectFromJson fills the card from the top-level fields.
                                    // The merchant and card template come from the nested
                                    // tMerchant and tCardModel objects, and getJSONObject throws
                                    // if either is missing.
                                    Util.getObjectFromJson(cardJO, card );

                                    Merchant merchant = new Merchant();
                                    Util.getObjectFromJson(cardJO.getJSONObject("tMerchant"), merchant );
                                    card.setMerchant(merchant);

                                    CardTemplate cardTemplate = new CardTemplate();
                                    Util.getObjectFromJson(cardJO.getJSONObject("tCardModel"), cardTemplate);
                                    card.setCardTemplate(cardTemplate);
                                    db.insertCard(card);
                                    // Index 0 goes to the header and every later card to rows, the
                                    // same split as the local path.
                                    if(i==0){
                                        handleFirstCard(card);
                                    }else{
                                        rows.add(card);
                                    }
                                }
                                // Replaced only once every card parsed, so cards stays the list
                                // that the adapter shows and the clicks index.
                                cards = rows;
                                setupAdapter();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse or display failures are reported with the data-error action and shown
                    // as a service error toast.
                    e.printStackTrace();
                    Util.sendCrashInfoToService(getActivity(), url, PussErrorMsg.ACTION_DATAERROR, e);
                    Util.showErrorToast(getActivity(), R.string.common_service_response_error);
                }
            }
        });
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Closes the helper opened in onCreate.
        db.close();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        // displayedImages is static on AnimateFirstDisplayListener, so it is emptied when this
        // view is torn down.
        AnimateFirstDisplayListener.displayedImages.clear();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        // Stops location updates while the fragment is stopped; initLocalBD starts the client
        // again on the next load.
        mLocationClient.stop();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // Reloads each time the fragment starts, so coming back to it refreshes the cards.
        loadCardInfo();
    }


    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView cardImage;
        TextView merchantName;
        TextView cardNO;
        TextView expire;
        TextView balance;
        TextView fukaTextView;

    }

    private class ValueCardAdapter extends ArrayAdapter<Card> {

        public ValueCardAdapter(List<Card> cards) {
            // Resource id 0 is passed because getView inflates fragment_card_list_item itself and
            // never uses the ArrayAdapter default view.
            super(getActivity(), 0, cards);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_card_list_item,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.cardImage=(ImageView)convertView.findViewById(R.id.img_card);
                viewHolder.merchantName=(TextView)convertView.findViewById(R.id.tv_merchant_name);
                viewHolder.cardNO=(TextView)convertView.findViewById(R.id.tv_cardNO);
                viewHolder.expire=(TextView)convertView.findViewById(R.id.tv_expire);
                viewHolder.balance=(TextView)convertView.findViewById(R.id.tv_balance);
                viewHolder.fukaTextView=(TextView)convertView.findViewById(R.id.fuka);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Rows show the same fields as the header, formatted the same way, and load the card
            // face with the shared display options.
            Card card = getItem(position);
            viewHolder.merchantName.setText(card.getMerchant().getName());
            viewHolder.cardNO.setText(Util.subCardNO(card.getCardNo()) + "  ("+ Util.getDisCountDesc(Double.valueOf(card.getDiscount()))+ ")");
            viewHolder.expire.setText(card.getExpire());
            viewHolder.balance.setText(Util.moneyFormat(card.getBalance()));
            // The "fuka" label shows only on "s" cards and is hidden on every other, so a recycled
            // row never keeps it.
            if("s".equals(card.getType())){
                viewHolder.fukaTextView.setVisibility(View.VISIBLE);
            }else {
                viewHolder.fukaTextView.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(card.getCardTemplate().getNewCardFace(),
                    viewHolder.cardImage, options, new AnimateFirstDisplayListener());
            return convertView;
        }

    }

    /**
     * Applies the same options on every load and starts the client only when it is not already
     * running. The options ask for high accuracy, gcj02 coordinates, GPS, the address, a location
     * description and a POI list, with a scan span of 1000*60*5 = 300000 ms, that is every five
     * minutes.
     */
    private void initLocalBD(){
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度
        option.setCoorType("gcj02");
        option.setIsNeedAddress(true);
        option.setScanSpan(1000*60*5);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        if(!mLocationClient.isStarted()){
            mLocationClient.start();
        }
    }

    /***
     *
     * 定位结果回调，保存经纬度
     *
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // Each fix overwrites the static coordinates, which every CardListFragment instance
            // shares; nothing else is done with the location.
            jingdu=location.getLongitude();
            weidu= location.getLatitude();
        }
    }

    /**
     * The client, listener and vibrator are set in onCreate; option is one object reused by every
     * initLocalBD call.
     */
    public LocationClient mLocationClient = null;
    public MyLocationListener myListener = null;
    public Vibrator mVibrator;
    LocationClientOption option = new LocationClientOption();
    /**
     * Static, so the values outlive fragment instances; they stay 0.0 until the first fix.
     */
    private static double jingdu=0.0;
    private static double weidu=0.0;
}

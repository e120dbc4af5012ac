/*
 * Stateless static helpers for the member app: verification codes, network and list-height checks,
 * reflection-based JSON filling, money and discount formatting, URL path building, custom toasts,
 * date labels relative to today, and crash reporting. Crash reporting chains helpers:
 * sendCrashInfoToService gathers collectDeviceInfo and getCrashInfo output plus the saved phone
 * number, then posts them to a path built by appendUrl. The date helpers share the yyyy-MM-dd
 * pattern in the default time zone, so their strings compare directly.
 */
package com.miritro.member.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.miritro.member.R;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.model.MyPreference;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class Util {

	public static final String SOURCE_MARK = "com.miritro.member.util.SOURCE_MARK";
	public static final String UPLOAD = "正在上传数据......";
	public static final String LOADING = "正在加载数据......";
	public static final String LOGIN = "正在登陆......";
	public static final String SEND_VALIDATE = "正在发送验证码......";
	public static final String VALIDATE_PAY_SUCCESS = "正在查询支付结果，请稍后...";
	
	public static final String REQUEST_TIME_OUT_ERROR = "request time out";
	public static final String SERVICE_RESPONSE_ERROR = "service response error";

	/**
	 * @獲取验证码
	 * */
	public static int getValidateCode(){
		SecureRandom random = new SecureRandom();
        // nextInt(9000) yields 0 to 8999, so adding 1000 gives a four-digit code from 1000 to
        // 9999.
        return random.nextInt(9000)+1000;
	}

	/**
	 *  TD：判断网络连接
	 */
	public static boolean isNetworkAvailable(Activity context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return false;
		} else {
			// Returns true as soon as any network reports CONNECTED; a null manager or null array
			// counts as offline.
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}

			}
		}

		return false;
	}
	
	 /** 
     * 把listView的长度改为适合其子项的长度 
     * @param listView 
     */  
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		if (listView == null)
			return;
		 ListAdapter listAdapter = listView.getAdapter();  // 得到适配器
        if (listAdapter == null) {
            return;
        }
        
        int totalHeight = 0; // 计算总高度
        for (int i = 0; i < listAdapter.getCount(); i++) {
        	// 循环累加ListView的item的高度
    		View listItem = listAdapter.getView(i, null, listView);// 计算子项View的宽高  
    		// measure(0, 0) passes UNSPECIFIED specs, so each freshly inflated row reports its
    		// natural height.
    		listItem.measure(0, 0);
        	totalHeight += listItem.getMeasuredHeight();
        }
 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three rows of 100 px with a 2 px divider
        // give 300 + 2 * 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));// 最后加上分割线高度
        
        listView.setLayoutParams(params);
	}
	
	/**
	 * 从json对象中填充object，以object的变量名字为索引
	 */
	public static void getObjectFromJson(JSONObject jo, Object object)
			throws Exception {

		// getDeclaredFields covers only fields declared on the object's own class, not inherited
		// ones.
		Field[] field = object.getClass().getDeclaredFields();// 获取属性
		Field.setAccessible(field, true);// 将属性全部设置为可访问的

		for (Field f : field) {
			String name = f.getName();// 取得属性的名字
			// A field named Amount therefore reads the JSON key amount.
			name = name.substring(0, 1).toLowerCase() + name.substring(1);// 首字母转为小写
			String propertyType = f.getType().getName();// 获取该属性的类型
			// Keys absent from the JSON leave the field untouched, and field types other than int,
			// double, String and long are skipped; a value that cannot convert throws out of the
			// method.
			if (jo.has(name)) {
				if ("int".equals(propertyType)) {
					f.setInt(object, jo.getInt(name));
				} else if ("double".equals(propertyType)) {
					f.setDouble(object, jo.getDouble(name));
				} else if ("java.lang.String".equals(propertyType)) {
					f.set(object, jo.getString(name));
				} else if ("long".equals(propertyType)) {
					f.set(object, jo.getLong(name));
				}
			}
		}
	}
	
	/** 消费金额显示 */
	public static String subPoint(double x) {
		// Always two decimals with DecimalFormat's default HALF_EVEN rounding: 3.456 gives 3.46
		// and 5 gives 5.00.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(x);
	}

	public static String subPoint(String x) {

		// Null or empty text formats as 0.00; any other text must parse as a double, or
		// parseDouble throws NumberFormatException.
		if (x == null || x.equals("")){
			
			return "0.00";
		}else{
			
			DecimalFormat df = new DecimalFormat("0.00");
		return	df.format(Double.parseDouble(x));
		}

	}

	public static String appendUrl(String... options) {

		if (options == null || options.length == 0 ) {
			return "";
		}

		// Joins parts under a leading slash with no trailing slash: (member, phoneid, 123) gives
		// /member/phoneid/123.
		StringBuilder sb = new StringBuilder("/");
		for (int i = 0; i < options.length; i++) {
			sb.append(options[i]);
			if (i == options.length - 1) {
				break;
			}
			sb.append("/");
		}

		return sb.toString();
	}
	
	private static void showToast(Activity activity, Object tip, String type,boolean showLongTime){
		
		LayoutInflater inflater = activity.getLayoutInflater();
		//1、获取定义的View资源
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id));
		
		TextView toastText = (TextView) layout.findViewById(R.id.toasttext); 
		// A non-String tip must be an Integer string resource id, which setText looks up.
		if (tip instanceof String) {
			toastText.setText((String) tip);
		} else {
			toastText.setText((Integer) tip);
		}
		
		ImageView img = (ImageView) layout.findViewById(R.id.img); 
		
		// Only the type kulian picks ic_kulian; every other type gets ic_xiaolian.
		if("kulian".equals(type)){
			img.setBackgroundResource(R.drawable.ic_kulian);
		}else{
			img.setBackgroundResource(R.drawable.ic_xiaolian);
		}
		
		Toast toast = new Toast(activity);
		
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//屏幕垂直居中显示
		if(showLongTime){
			toast.setDuration(Toast.LENGTH_LONG);
		}else{
			toast.setDuration(Toast.LENGTH_SHORT);
		} 
		toast.setView(layout);
		
		toast.show();
		
	}
	
	public static void showOKToast(Activity activity,Object tip,boolean... showLongTime){
		
		boolean flag = false;
		// Only the first optional flag is read; leaving it out gives a short toast.
		if(showLongTime == null || showLongTime.length == 0){
			flag = false;
		}else{
			flag = showLongTime[0];
		}
		
		showToast(activity, tip, "xiaolian",flag);
		
	}
	
	/**
	 * Same as showOKToast but with the kulian image.
	 */
	public static void showErrorToast(Activity activity, Object tip,boolean... showLongTime){
		boolean flag = false;
		if(showLongTime == null || showLongTime.length == 0){
			flag = false;
		}else{
			flag = showLongTime[0];
		}
		
		showToast(activity, tip, "kulian",flag);
		
	}
	
	/**
	 * 将一个字符串分割成两个字符串
	 */
	public static String[] fjString(String back){
		
		// Puts the first two characters in str[0] and the rest in str[1]: 123456 gives 12 and
		// 3456; input shorter than two characters throws StringIndexOutOfBoundsException.
		String str[] = new String[2];
		str[0]=back.substring(0, 2);
		str[1]=back.substring(2);
		
		return str;
		
	}
	
	public static double doubleAdd(double value1,double value2){
		// new BigDecimal(double) keeps each operand's exact binary value and only the sum is
		// rounded, HALF_UP to two places, so 0.1 + 0.2 returns 0.3.
		BigDecimal b1 = new BigDecimal(Double.valueOf(value1));
		BigDecimal b2 = new BigDecimal(Double.valueOf(value2));
		BigDecimal b3 = b1.add(b2);
		BigDecimal b4 = b3.setScale(2, RoundingMode.HALF_UP);//消费金额四舍五入
		return b4.doubleValue();
		
	}
	
	
	public static String moneyFormat(double money){
		String balance = "";
        // Whole amounts drop the decimal part: 12.0 gives 12, while 12.5 stays 12.5 through string
        // concatenation.
        if(money%1==0){
            balance = (int) money+"";
        }else{
           balance = money +"";
        }
        
        return balance;
	}
	
	/**
	 * 显示卡号后7位
	 * @param cardNo
	 * @return
	 */
	public static String subCardNO(String cardNo){
		
		// Null input or input shorter than seven characters comes back unchanged; otherwise the
		// last seven characters are kept, so 1234567890 gives 4567890.
		if(cardNo == null || cardNo.length() < 7){
			return cardNo; 
		}
		
		return cardNo.substring(cardNo.length()-7);
		
	}
	
	/**
	 * 将有空格的时间转为无空格的时间
	 * @param str
	 * @return
	 */
	public static String subTime(String str){
		
		// Keeps only the text before the first space; str must not be null.
		if(str.contains(" ")){
			return str.split(" ")[0];
		}
		
		return str;
	}
	/**
	 * 计算预设折扣
	 * 
	 * @param disCount 预设折扣
	 * @return 返回折扣文本
	 */
	public static String getDisCountDesc(Double disCount){
		
		// Values outside the open range 0 to 1 mean no discount; a null argument throws on
		// unboxing.
		if(disCount >=1 || disCount <= 0){
			return "无折扣";
		}else{
			// The length of Double.toString picks the precision: 0.8 has length 3 and gives 8.0 折,
			// while 0.85 has length 4 and gives 8.50 折.
			int len = Double.toString(disCount).length();
			
			return len >= 4 ? sunTwoPoint(disCount * 10) +" 折"  : sunOnePoint(disCount * 10) +" 折" ;
		}
		
	}
	
	/**
	 *  消费金额显示(一位小数)
	 * @param x
	 * @return
	 */
	public static String sunOnePoint(double x) {
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(x);
	}
	
	/**
	 *  消费金额显示(两位小数)
	 * @param x
	 * @return
	 */
	public static String sunTwoPoint(double x) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(x);
	}

	/**
	 * 发送异常到服务器
	 * @param context
	 * @param url
	 * @param action
	 * @param ex
	 */
	public static void sendCrashInfoToService(Context context, String url,String action, Throwable ex) {
		// Device and build details travel as one nested JSON string under phoneInfo.
		JSONObject json = new JSONObject(collectDeviceInfo(context));
		
		// The phone is empty when none has been saved under RegisterLoginActivity.TELEPHONE.
		String phone = MyPreference.getMyPreference(context).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");
		
		Map<String ,String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("phoneInfo",json.toString());
		map.put("url", url);
		map.put("action", action);
		map.put("message", Util.getCrashInfo(ex));
		map.put("source", "android");
		
		// The post is asynchronous: success logs the response and failure prints the response
		// text; nothing is retried.
		MiritroHttp.post(context, Util.appendUrl("member", "save", "crash"), new JSONObject(map).toString(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i("save crash", response.toString());
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				
				System.out.println(responseString);
				
			}
		});
		
	}
	

	/**
	 * 收集设备参数信息
	 * @param ctx
	 */
	public static Map<String, String> collectDeviceInfo(Context ctx) {
		Map<String, String> infos = new HashMap<String, String>();
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as the text null, so the map value itself is
				// never null.
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (Exception e) {
			Log.e("Util 收集设备信息-版本信息",
					"an error occured when collect package info", e);
		}
		// Copies every static field of android.os.Build (model, brand, version and the rest).
		// Fields that fail are logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				Log.e("Util 收集设备信息",
						"an error occured when collect crash info", e);
			}
		}

		return infos;
	}
    
	/**
	 * 打印错误信息
	 * @param ex
	 * @return
	 */
	public static String getCrashInfo(Throwable ex) {

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The main trace is written first, then each cause's own trace in turn down the chain, all
		// into one string.
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		printWriter.close();

		return writer.toString();
	}
    
	public static String getVersion(Context ct){
		String result = "";
		try {
		    PackageManager manager = ct.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(ct.getPackageName(), 0);
		    // Gives versionName_versionCode, or stays empty if the package lookup throws.
		    result += info.versionName + "_" + info.versionCode;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public static String getNowTime(String time){
		// Null or empty input is returned unchanged.
		if(time != null && time.length() != 0){
			String nowDate = getNowDate();
			// The first ten characters are read as a yyyy-MM-dd date and compared with today,
			// yesterday and the day before; any other date returns just this date part.
			String timeDate = time.substring(0,Math.min(10, time.length()));
			if(nowDate.equals(timeDate)){//是直接显示时间
				// For today, characters 11 to 16 are shown, which is HH:mm for input in the form
				// yyyy-MM-dd HH:mm:ss; the input must then be at least 16 characters long.
				timeDate = time.substring(11,16);
			}else{
				String yDate= getNDayDate(-1);//获取昨天
				if(yDate.equals(timeDate)){
					timeDate = "昨天";
				}else{//前天
					String qDate= getNDayDate(-2);//获取前天
					if(qDate.equals(timeDate)){
						timeDate = "前天";
					}
				}
				
			}
			return timeDate;
		}else{
			return time;
		}
	}
	/**
	 * 获得偏移n天的时间
	 * @param n (偏移天数：如果想要返回昨天的时间，就可以写-1)
	 * @return
	 */
	public static String getNDayDate(int n){
        Calendar calendar = Calendar.getInstance();  //获取当前的日历的日期。
        // Calendar.add rolls over month and year boundaries, so -1 on the first day of a month
        // gives the last day of the previous month.
        calendar.add(Calendar.DATE,n);  //正数为将来时间，负数为过去时间。
       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }
	
	/**
	 * 获得当前时间
	 * @return
	 */
	public static String getNowDate(){
        Calendar calendar = Calendar.getInstance();  //获取当前的日历的日期。
        // Formats today's date in the default time zone, the same form getNDayDate(0) returns.
        calendar.setTimeInMillis(System.currentTimeMillis()); 
       SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }
}

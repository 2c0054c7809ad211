/*
 * Singleton that starts payments from an Android activity. getInstance rebinds the current
 * activity through a weak reference, and init stores the app key and user id, then starts an
 * OrderRequestThread. Each pay method validates its arguments and stores the callback and a
 * PayParam in shared fields. It then launches TrPayAcitivity, starts an AlipayOrderThread, or
 * opens a WebView page and posts a polling message. The threads, handlers and web view client are
 * built with this manager, and the package-private fields are left for same-package code to read.
 */
package garbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.base.bj.trpayjar.TrPayAcitivity;

import model.PayParam;
import model.PayType;
import callback.PayCallback;

import java.lang.ref.WeakReference;

public class GarbeLorManager {
	private static final String TAG = "GarbeLor";
	/**
	 * Created lazily by getInstance. Nothing here resets it, so appKey, userId and the last
	 * payParam carry over to later activities.
	 */
	private static GarbeLorManager instance = null;
	/**
	 * Weak so the manager does not keep the activity alive. Every get() can return null once the
	 * activity is gone, and closePayPage sets the reference itself to null.
	 */
	WeakReference activityRef  = null;
	
	private String appKey  = null;  		//应用的ID
	private int payType;			//支付方式
	private String userId = null; 
	private String sdkVersion = "1.2.2";	//SDK版本，当前为1.2.2版本
	private String osName = "android";		//操作系统名称
	WebView  webView = null;
	boolean pageLoaded = false;
	private PayCallback  payCallback;//支付反馈 

	/**
	 * Set through setActivityRef and used only by closePayPage to finish that activity. It may
	 * point to a different activity than activityRef.
	 */
	private WeakReference  finishRef = null; 
	LoadingDialog loadingDialog = new LoadingDialog();
	/**
	 * Both handlers receive this manager; scheduleWxPoll posts message 6 to wxHandler.
	 */
	Handler  orderHandler = new OrderHandler(this), wxHandler = new WxPayHandler(this);
	PayParam payParam;
	String orderId;
	
	private GarbeLorManager(){
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Each call replaces the
	 * bound activity, so the latest caller's activity is used for dialogs, toasts and intents. A
	 * new call is needed after closePayPage clears activityRef.
	 */
	public static synchronized GarbeLorManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new GarbeLorManager();
			instance.bindActivity(activity);
		}
		instance.bindActivity(activity);
		return instance;
	}

	/**
	 * 组装参数
	 */
	public String buildParams(){
		 StringBuilder sb = new StringBuilder();
	        // Always sent empty. Values are appended without URL encoding, giving a raw key=value
	        // string joined by ampersands with none after the final package field.
	        String deviceName = "";
	        sb.append("devicename").append("=").append(deviceName).append("&");
	        sb.append("appkey").append("=").append(appKey).append("&");
	        // Needs a bound, live activity, which supplies the Context for the device id, app
	        // version and package name.
	        sb.append("deviceid").append("=").append(DeviceInfo.getDeviceId((Context)activityRef.get())).append("&");
	        sb.append("sdkversion").append("=").append(sdkVersion).append("&");
	        sb.append("os").append("=").append(osName).append("&");
	        sb.append("phonemodel").append("=").append(DeviceInfo.getPhoneModel()).append("&");
	        sb.append("brand").append("=").append(DeviceInfo.getBrand()).append("&");
	        sb.append("ipaddress").append("=").append(DeviceInfo.getIpAddress()).append("&");
	        sb.append("appversion").append("=").append(DeviceInfo.getAppVersion((Context)activityRef.get())).append("&");
	        sb.append("package").append("=").append(DeviceInfo.getPackageName((Context)activityRef.get()));
	        return sb.toString();
	}
	
	public void startRequest(){
		//启动线程
		new OrderRequestThread(this).start();
	}
	
	
	private void bindActivity(Activity activity){
		activityRef = new WeakReference(activity);
	}
	/**
	 * 用于初始化SDK
	 * @param appKey  应用的ID
	 * @param userId  用来区分用户的标识
	 */
	public void init(String appKey, String userId) {
		// Stored before the thread starts, so the OrderRequestThread given this manager sees them;
		// the pay methods later copy them into each PayParam.
		this.appKey = appKey;
		this.userId = userId;
		try{
			startRequest();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * 启动支付页面
	 * @param outTradeNo  必填参数，订单号
	 * @param tradeName 必填参数，商品名称
	 * @param totalFee  必填参数，总金额
	 * @param description 非必填参数，商品描述
	 * @param payParams   非必填参数，支付参数
	 * @param cardNo  非必填参数
	 * @param payCallback 必填参数，支付结果回调
	 */
	public void startPayActivity(String outTradeNo, String tradeName, Long totalFee, String description,
			String payParams, String cardNo, PayCallback payCallback) {
		
		// Missing required arguments only log an error and return. The callback is never invoked,
		// so the caller receives no result. Description, payParams and cardNo may be null.
		if(outTradeNo == null || tradeName == null || totalFee == null || payCallback == null){
			Log.e(TAG, "支付参数有误！");
			return;
		}
		
		this.payCallback = payCallback;  
		
		PayParam payParamTemp = new PayParam();
		payParamTemp.setOutTradeNo(outTradeNo);
		payParamTemp.setTradeName(tradeName);
		payParamTemp.setTotalFee(totalFee);
		payParamTemp.setDescription(description);
		payParamTemp.setUserId(userId);
		payParamTemp.setAppKey(appKey);
		payParamTemp.setPayParams(payParams);
		payParamTemp.setCardNo(cardNo);
		
		// Kept in the shared field as well as sent in the intent, so code holding this manager can
		// read the pending order.
		payParam = payParamTemp;
		
		Intent intent = new Intent(((Context) activityRef.get()), TrPayAcitivity.class);
		intent.putExtra("PayParam", payParamTemp);
		((Activity) activityRef.get()).startActivity(intent);
		
	}
	
	/**
	 * 直接支付宝支付
	 * @param outTradeNo  必填参数，订单号
	* @param tradeName 必填参数，商品名称
	* @param totalFee  必填参数，总金额
	* @param description 非必填参数，商品描述 可以为null
	* @param payParams   非必填参数，支付参数
	* @param cardNo  非必填参数
	* @param payCallback 必填参数，支付结果回调
	*/
	public void payByAlipay(String outTradeNo, String tradeName, Long totalFee, String description,
			String payParams, String cardNo, PayCallback payCallback) {
		if(outTradeNo == null || tradeName == null || totalFee == null  ||  payCallback == null){
			Log.e(TAG, "支付参数有误！");
	
			return;
		}
		
		this.payCallback = payCallback;  
		
		PayParam payParamTemp = new PayParam();
		payParamTemp.setOutTradeNo(outTradeNo);
		payParamTemp.setTradeName(tradeName);
		payParamTemp.setTotalFee(totalFee);
		// Unlike startPayActivity, a null or empty description or userId becomes an empty string
		// here.
		payParamTemp.setDescription(StringUtils.isEmpty(description)? "" : description);
		payParamTemp.setUserId(StringUtils.isEmpty(userId)? "" : userId);
		payParamTemp.setAppKey(appKey);
		payParamTemp.setPayParams(payParams);
		payParamTemp.setCardNo(cardNo);
		
		// payType is written only by payByAlipay and payByWeixin, and startPayActivity leaves it
		// unchanged. closePayPage reads it to decide whether to finish the activity.
		payType = PayType.TR_PAY_TYPE_ALIPAY.getCode();
		payParam = payParamTemp;
		createAlipayOrder();
		
	}

	/**
	 * 直接微信支付
	 * @param outTradeNo
	 * @param tradeName
	 * @param totalFee
	 * @param description
	 * @param payParams 非必填
	 * @param cardNo 非必填
	 * @param payCallback
	 */
	public void payByWeixin(String outTradeNo, String tradeName, Long totalFee, String description,
							String payParams, String cardNo, PayCallback payCallback){
		if(outTradeNo == null || tradeName == null || totalFee == null  ||  payCallback == null){
			Log.e(TAG, "支付参数有误！");
			return;
		}

		this.payCallback = payCallback;

		PayParam payParamTemp = new PayParam();
		payParamTemp.setOutTradeNo(outTradeNo);
		payParamTemp.setTradeName(tradeName);
		payParamTemp.setTotalFee(totalFee);
		payParamTemp.setDescription(StringUtils.isEmpty(description)? "" : description);
		payParamTemp.setUserId(StringUtils.isEmpty(userId)? "" : userId);
		payParamTemp.setAppKey(appKey);
		payParamTemp.setPayParams(payParams);
		payParamTemp.setCardNo(cardNo);

		payType = PayType.TR_PAY_TYPE_WEIXIN.getCode();
		payParam = payParamTemp;

		// The page is opened before the first poll message is posted, and both depend on the
		// payParam and payType set just above.
		openWeixinH5Pay();
		scheduleWxPoll();
	}

	public  PayCallback getPayCallback(){
		return this.payCallback;
	}



	
	/***********************************
	 * 页面关闭后回收资源
	 */
	public void closePayPage() {
		try{
			//若为支付宝或微信支付，则不关闭activity
			if(payType == PayType.TR_PAY_TYPE_ALIPAY.getCode() ||
					payType == PayType.TR_PAY_TYPE_WEIXIN.getCode()){ 	
			}else{
				Activity activity = (Activity) finishRef.get();
				activity.finish();
				activityRef = null;
			} 	
			
		}catch(Exception e){
			e.printStackTrace();
		}
	} 


	private void scheduleWxPoll(){
		wxHandler.sendEmptyMessage(6);
	}

	private void createAlipayOrder(){
		try{
			// The dialog is best effort: any exception, such as one from a collected activity, is
			// swallowed, and the order thread still starts.
			loadingDialog.showWithMessage((Context) activityRef.get(), "正在生成订单...");
		}catch(Exception e){} 
		
		//启动线程
		new AlipayOrderThread(this).start(); 
	}
	
	private void openWeixinH5Pay(){
		try{
			loadingDialog.show((Context) activityRef.get());
		}catch(Exception e){} 
		
		// The WebView is built without being attached to a layout and is kept in webView.
		// JavaScript and automatic window opening are enabled for the payment page.
		webView = new WebView((Context)activityRef.get());
        WebSettings webSettings = webView.getSettings();  
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setDefaultTextEncodingName("UTF-8");
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.setWebChromeClient(new WebChromeClient());

		PayWebViewClient client = new PayWebViewClient(this);
		webView.setWebViewClient(client);
		webView.loadUrl("https://pay.trsoft.xin/h5/pay/wxpay.jsp");

        if(payParam == null){
			showToast("支付参数不全！");
		}else{
			// Reset for each new page load, so load state starts fresh for the PayWebViewClient
			// built with this manager.
			pageLoaded = false; 
		} 
	}


	/**
	 * Runs the result query on its own thread, like the other network steps, so this method
	 * returns at once.
	 */
	public void queryPayResult(){
		//启动线程
		new PayQueryThread(this).start();
	}
	
	/**
	 * Despite its name, this sets finishRef, not activityRef; closePayPage finishes the activity
	 * held in this reference.
	 */
	public void setActivityRef(WeakReference finishRef){
		this.finishRef = finishRef;
	}
	
	private void showToast(String out){
		// Uses the bound activity as the Context. openWeixinH5Pay reaches this only when payParam
		// is null.
		Toast.makeText((Context)activityRef.get(), out, Toast.LENGTH_LONG).show();
	}

}

package com.mi.payment;

import android.content.Context;

import com.mi.ui.PaymentFlowController;
import com.mi.util.DeviceUtil;

import java.net.URLEncoder;

public class PayDataStore {
	public static String orderRequestData = "";
	public static String payRequestData = "";
	private static int amount = 0;
	private static String deviceId = "";
	private static String phoneNumber = "";
	private static String verifyCode = "";
	private static String orderId = "";
	private static String requestId = "";
	private static String authToken = "";

	public static void init(Context context, int amount, String product){
		PayDataStore.amount = amount;
		deviceId = DeviceUtil.getDeviceId(context);
		phoneNumber = "";
		verifyCode = "";
		orderId = "";
		requestId = "";
		authToken = "";
		orderRequestData = "amount=" + amount + "&product=" + encode(product) + "&deviceid=" + encode(deviceId)
				+ "&model=" + encode(DeviceUtil.getDeviceModel());
		payRequestData = orderRequestData;
	}

	private static String encode(String value){
		try{
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch(Exception ex){
			return "";
		}
	}

	public static int getAmount(){
		return amount;
	}

	public static void setPhoneNumber(String phoneNumber){
		PayDataStore.phoneNumber = phoneNumber;
	}

	public static String getPhoneNumber(){
		return phoneNumber;
	}

	public static void setVerifyCode(String verifyCode){
		PayDataStore.verifyCode = verifyCode;
	}

	public static void setOrderId(String orderId){
		PayDataStore.orderId = orderId;
	}

	public static void setRequestId(String requestId){
		PayDataStore.requestId = requestId;
	}

	public static void setAuthToken(String authToken){
		PayDataStore.authToken = authToken;
	}

	public static String buildPayRequest(){
		return "phone=" + encode(phoneNumber) + "&orderid=" + encode(orderId) + "&Sequence=" + encode(requestId)
				+ "&code=" + encode(verifyCode) + "&token=" + encode(authToken) + "&amount=" + amount
				+ "&deviceid=" + encode(deviceId);
	}

	public static String buildMobileCodeRequest(){
		return "type=" + PaymentFlowController.requestType + "&" + buildPayRequest();
	}
}

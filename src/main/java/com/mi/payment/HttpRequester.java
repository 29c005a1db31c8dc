package com.mi.payment;

import android.app.Activity;
import android.os.Handler;

import com.mi.ui.ChannelActivity;
import com.mi.util.HandlerMessenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester {

	public static void sendRequest(Activity activity, String data, String url, int type, Handler handler){
		post(activity, data, url, type, handler, false);
	}

	public static void checkCharge(Activity activity, String data, int step, Handler handler){
		post(activity, data, "http://tv.paysvc.example:6520/mobilecode/chargestatus", step, handler, true);
	}

	private static void post(final Activity activity, final String data, final String url, final int step,
			final Handler handler, final boolean charge){
		new Thread(new Runnable(){
			public void run(){
				final String body = fetch(data, url);
				activity.runOnUiThread(new Runnable(){
					public void run(){
						if(ChannelActivity.pd != null) ChannelActivity.pd.dismiss();
						if(body == null)
							HandlerMessenger.sendMessage(handler, 0, 0, "网络异常，请稍后重试");
						else if(charge)
							new PayResponse().handleChargeResult(activity, body, handler, step);
						else
							new PayResponse().handleSendResult(activity, body, handler, step);
					}
				});
			}
		}).start();
	}

	private static String fetch(String data, String url){
		try{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();
			return body.toString("UTF-8");
		} catch(Exception ex){
			return null;
		}
	}
}

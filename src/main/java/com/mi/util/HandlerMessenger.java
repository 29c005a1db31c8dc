package com.mi.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HandlerMessenger {

	public static void sendMessage(Handler handler, int what, int arg1, String text){
		handler.obtainMessage(what, arg1, 0, text).sendToTarget();
	}

	public static String decodeResponse(String response){
		try{
			return URLDecoder.decode(response, "UTF-8");
		} catch(Exception ex){
			return response;
		}
	}

	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static ProgressDialog showProgress(Context context, String text){
		return ProgressDialog.show(context, null, text);
	}

	// phone=orderId;phone=orderId, beside DeviceUtil's macaddress.data
	private static File bindingFile(){
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.vogins.tvpay/binding.data");
	}

	public static boolean isBindingSaved(){
		return bindingFile().exists();
	}

	public static String readBindings(Context context){
		try{
			FileInputStream fis = new FileInputStream(bindingFile());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int temp;
			while((temp = fis.read()) != -1)
				bytes.write(temp);
			fis.close();
			return bytes.toString("UTF-8");
		} catch(Exception ex){
			return "";
		}
	}

	public static Map<String, String> parseBindings(String bindings){
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(String entry : bindings.split(";")){
			int at = entry.indexOf("=");
			if(at > 0)
				map.put(entry.substring(0, at), entry.substring(at + 1));
		}
		return map;
	}

	public static void saveBindings(Context context, String bindings){
		try{
			File file = bindingFile();
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bindings.getBytes("UTF-8"));
			fos.close();
		} catch(Exception ex){}
	}
}

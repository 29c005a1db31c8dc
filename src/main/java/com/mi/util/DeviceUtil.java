/*
 * Builds a 15-character device identifier and classifies phone numbers by carrier prefix.
 * getDeviceId prefers the Wi-Fi MAC address. When the MAC is unusable, it falls back to an
 * identifier stored in a file on external storage. Only if that file is missing or empty does it
 * generate an identifier with timeStampId and save it through saveMacFile, so later calls return
 * the same value. getDeviceModel and getCarrierType are independent helpers.
 */
package com.mi.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DeviceUtil {
	
	/**
	 * Colons are stripped from the MAC before any check, so "aa:bb:cc:dd:ee:ff" becomes
	 * "aabbccddeeff". An empty result or the fixed value 020000000000 triggers the file fallback.
	 */
	public static String getDeviceId(Context context){
		String deviceId = "";
		try{
    	   WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	   String macStr = wifi.getConnectionInfo().getMacAddress();
    	   String[] macArray = macStr.split(":");
    	   macStr = "";
    	   for (int i = 0; i < macArray.length; i++)
    		   macStr += macArray[i];
    	   if (macStr == null || macStr.equals("") || macStr.equals("020000000000")){
    		   deviceId = loadSavedId(context);
    		   if(deviceId == null || deviceId.equals("")){
    			   deviceId = timeStampId();
    			   saveMacFile(context, deviceId);
    		   }
    		   return deviceId;
    	   }
    	   // Keeping at most 12 MAC characters keeps the pad length 15 - length at 3 or more. For
    	   // example, 12 characters get the prefix "460" and 10 characters get "46000".
    	   if (macStr.length() > 12)
    		   macStr = macStr.substring(0, 12);
    	   // pad the MAC digits to 15 characters with the "460" prefix and zeros
    	   deviceId = "460000000000000".substring(0, 15 - macStr.length()) + macStr;
    	   return deviceId;
		} catch(Exception ex){
			deviceId = loadSavedId(context);
		 	if(deviceId == null || deviceId.equals("")){
		 		deviceId = timeStampId();
		 		saveMacFile(context, deviceId);
		 	}
		 	return deviceId;
		}
	}
	
	private static String loadSavedId(Context context){
		return readMacFile(context);
	}
	
	/**
	 * Reads the saved identifier byte by byte into a 1024-byte buffer and copies out only the i
	 * bytes actually read. A file over 1024 bytes throws inside the try and, like a missing file,
	 * yields "", so the caller generates a new identifier.
	 */
	private static String readMacFile(Context context){
		try{
			String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.vogins.tvpay/";
			String fileName = "macaddress.data";
			int byteArraySize = 1024;
			byte[] byteArray = null;
			File file = new File(fileDir + fileName);
			FileInputStream fis = new FileInputStream(file);
			byte[] readByteArray = new byte[byteArraySize];
			int temp;
			int i = 0;
			while((temp = fis.read()) != -1){
				readByteArray[i] = (byte) temp;
				i++;
			}
			byteArray = new byte[i];
			for(int j = 0; j < i; j++)
				byteArray[j] = readByteArray[j];
			fis.close();
			return new String(byteArray);
		} catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * Creates the directory if needed and overwrites the file with the identifier's bytes in the
	 * platform default charset. Failures are swallowed, so the next fallback finds no file and
	 * generates a fresh identifier.
	 */
	private static void saveMacFile(Context context,String deviceId){
		try{
			String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.vogins.tvpay/";
			String fileName = "macaddress.data";
			byte[] byteArray = null;
			File dirFile = new File(fileDir);
			if(!dirFile.exists()) dirFile.mkdirs();
			File file = new File(fileDir + fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byteArray = deviceId.getBytes();
			fos.write(byteArray);
			fos.flush();
			fos.close();
		} catch(Exception ex){}
	}
	
	/**
	 * Concatenates "460", a two-digit year, month, day, hour and minute, then two base-36
	 * characters from a random value in 0..1295 seeded with the current time in milliseconds. That
	 * gives 15 characters in all.
	 */
	private static String timeStampId(){
		Time time = new Time();
		time.setToNow();
		Date date=new Date();
		Random rd = new Random(date.getTime());
        String idStr = "";
        int randomCode = rd.nextInt(36*36);
        idStr += 460;
        String tempStr = String.valueOf(time.year);
        int length = tempStr.length();
        tempStr = tempStr.substring(length - 2, length);
        idStr += tempStr;
        // Time.month is zero-based, hence the +1. Values below 10 get a leading zero, so month
        // index 2 becomes "03".
        int tempInt = time.month + 1;
        if(tempInt < 10){
        	idStr += 0;
        	idStr += tempInt;
        }
        else{
        	idStr += tempInt;
        }	
        tempInt = time.monthDay;
        if(tempInt < 10){
        	idStr += 0;
        	idStr += tempInt;
        }
        else {
        	idStr += tempInt;
        }
        tempInt = time.hour;
        if(tempInt < 10){
        	idStr += 0;
        	idStr += tempInt;
        }
        else{
        	idStr += tempInt;
        }
        tempInt = time.minute;
        if(tempInt < 10){
        	idStr += 0;
        	idStr += tempInt;
        }
        else{
        	idStr += tempInt;
        }
        // Splits randomCode into two base-36 digits written as 0 to 9 and then a to z. For
        // example, 1000 gives 1000/36=27, which is 'r', and 1000%36=28, which is 's'.
        tempInt = randomCode / 36;
        char characterCode;
        if(tempInt < 10)
        	idStr += tempInt;
        else{
        	characterCode = (char) (tempInt - 10 + 97);
        	idStr += characterCode;
        }
        tempInt = randomCode % 36;
        if(tempInt < 10)
        	idStr += tempInt;
        else{
        	characterCode = (char) (tempInt - 10 + 97);
        	idStr += characterCode;
        }
        return idStr;
	}

	public static String getDeviceModel(){
		return Build.BRAND + "-" + Build.MODEL;
	}
	
	//类型：1：移动；2：联通；3：电信：-1：无效
    public static int getCarrierType(String number){  
        //检验手机的合法性  
        String unicomPre = "130,131,132,155,156,185,186";  
        String mobilePre = "135,136,137,138,139,150,151," + "152,157,158,159,182,183,184,187,188";  
        String mobilePre4 = "1340,1341,1342,1343,1344,1345,1346,1347,1348";  
        String telecomPre = "133,153,180,181,189";  
        // Strips a "+86" prefix, then everything up to and including the first "0" when the number
        // starts with 0. For example, "+8613512345678" and "013512345678" both become
        // "13512345678".
        if(number.startsWith("+86")) number = number.substring(3);
        if(number.startsWith("0") || number.startsWith("+860")){
        	number = number.substring(number.indexOf("0")+1, number.length());
        }
          
        List<String> unicomPreList = Arrays.asList(unicomPre.split(","));  
        List<String> mobilePreList = Arrays.asList(mobilePre.split(","));  
        List<String> mobilePre4List = Arrays.asList(mobilePre4.split(","));  
        List<String> telecomPreList = Arrays.asList(telecomPre.split(","));  
        // Only numbers of exactly 11 digits after stripping are classified. Mobile prefixes,
        // including the four-digit 134x list, are checked first, so "13512345678" returns 1.
        if(number.length() < 11){
        	return -1;
        }else if (number.length() == 11) {  
  
            boolean unicom = unicomPreList.contains(number.substring(0, 3));  
            boolean mobile = mobilePreList.contains(number.substring(0, 3));  
            boolean mobile4 = mobilePre4List.contains(number.substring(0, 4));  
            boolean telecom = telecomPreList.contains(number.substring(0, 3));
  
            if (mobile || mobile4)  
                return 1;  
            else if (unicom)  
                return 2;  
            else if (telecom)  
                return 3;  
            // 不符合以上任何一种  
            else  
                return -1;  
  
        } else {  
            // 手机格式不对  
        	return -1;   
            }
    }
}

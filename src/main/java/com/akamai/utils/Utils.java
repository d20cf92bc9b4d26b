/*
 * Static helpers: one turns a stream URL into a lowercase hex MD5 string, and the other reads the
 * device's ANDROID_ID setting with fallbacks so that it never returns null.
 */
package com.akamai.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils
{
	public final static String getCodeFromStreamUrl(String sInUrl) 
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sInUrl.getBytes());

			byte[] messageDigest = md.digest();

			StringBuffer oHexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) 
			{
				// Masking with 0xFF stops sign extension, and padding gives each byte exactly two
				// hex digits (0x0A becomes "0a"), so the result has 32 characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				oHexString.append(h);
			}
			return oHexString.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return "";
	}

	public final static String getDeviceId(Context oInContext)
	{
		// Get device id
		String sDeviceId = Settings.Secure.getString(oInContext.getContentResolver(),  Settings.Secure.ANDROID_ID);
		if(sDeviceId == null || sDeviceId.length() == 0)
		{
			// The fallback reads the same key from System settings; its result is returned as is,
			// even if empty, and only null becomes "Unknown".
			sDeviceId = Settings.System.getString(oInContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if(sDeviceId == null)
		{
			sDeviceId = "Unknown";
		}
		return sDeviceId;
	}

}

/*
 * Gathers the device's brand, device name and OS release into a cached DeviceInfo, writes them to
 * the Device_Info table, and can read them back into a fresh object. getImeiNo and the stored IMEI
 * column always hold the fixed text "0". getDeviceInfo builds the cached instance only when
 * READ_PHONE_STATE is granted, and save reads its values from that cached instance.
 */
package com.ralnovel.datatype;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.ralnovel.util.DBHelper;

public class DeviceInfo 
{
	private static final String TABLE_DEVICEINFO = "Device_Info";
	private static final String IMEI_NO = "imei_no";
	private static final String BUILD_NO = "build_no";
	private static final String OS = "os";
	
	/**
	 * Shared by getDeviceInfo and save; it stays null while the phone-state permission is not
	 * granted.
	 */
	private static DeviceInfo deviceInfo = null;
	
	private String imeiNo;
	private String buildNo;
	private String os;
	
	public String getImeiNo()
	{
		return "0";
	}
	
	public String getBuildNo()
	{
		return buildNo;
	}
	
	public void setBuildNo(String buildNo)
	{
		this.buildNo = buildNo;
	}
	
	public String getOs()
	{
		return os;
	}
	
	public void setOs(String os)
	{
		this.os = os;
	}
	
	/**
	 * Inserts a new row on every call rather than updating one, so repeated calls add rows to the
	 * table.
	 */
	public static void save(Context context)
	{
		if (deviceInfo == null)
		{
			deviceInfo = getDeviceInfo(context);
		}
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
			
		values.put(IMEI_NO, "0");
		values.put(BUILD_NO, deviceInfo.buildNo);
		values.put(OS, deviceInfo.os);
		
		sqDb.insert(TABLE_DEVICEINFO, null, values);
	}
	
	/**
	 * Returns a new object, not the cache. With several rows the values of the last row visited
	 * win, and with no rows buildNo and os stay null; the imei column is selected but not read.
	 */
	public static DeviceInfo getDeviceInfoFromDB(Context context)
	{
		DeviceInfo deviceInfo = new DeviceInfo();
		SQLiteDatabase sqDb = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT " + DBHelper.getFieldNames(IMEI_NO, BUILD_NO, OS) + " FROM " + TABLE_DEVICEINFO;

		Cursor cursor = sqDb.rawQuery(query, null);

		if (cursor.moveToFirst()) 
		{
			do 
			{
				deviceInfo.setBuildNo(cursor.getString(cursor.getColumnIndex(BUILD_NO)));
				deviceInfo.setOs(cursor.getString(cursor.getColumnIndex(OS)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return deviceInfo;
	}
	
	public static DeviceInfo getDeviceInfo(Context context)
	{	
		if (deviceInfo == null)
		{
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				deviceInfo = new DeviceInfo();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
				{
					TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					int phoneType = mTelephonyManager.getPhoneType();
				}
				
				// Brand and device name joined by a space, e.g. brand "X" and device "y" give "X
				// y".
				deviceInfo.setBuildNo(android.os.Build.BRAND + " " + android.os.Build.DEVICE);
				// SDK level and release string follow "Android ", e.g. level 30 with release "11"
				// gives "Android 30 11".
				deviceInfo.setOs("Android " + android.os.Build.VERSION.SDK_INT + " " + android.os.Build.VERSION.RELEASE );
			}
		}
		return deviceInfo;
	}
}

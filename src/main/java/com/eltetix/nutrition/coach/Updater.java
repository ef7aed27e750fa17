/*
 * Finds, fetches and vets a newer build of this app, and posts notifications that open the main
 * screen. check reads the base URL and API key from the bundled config.json and asks the REST
 * endpoint for the single highest published release. download calls check, streams that release's
 * APK into the cache directory, and accepts it only if its hash, package name, version code,
 * debuggable flag and signing certificate all agree with the release row and the built-in signer
 * digest. Every network call goes through connection, and hex renders each digest for comparison.
 */
package com.eltetix.nutrition.coach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {
 /**
  * Lowercase hex SHA-256 digest of the one accepted signing certificate, in the same form hex
  * produces.
  */
 static final String SIGNER="7e50519866710c3e3bd2ff7dfbdba11222af2ca77eee48b0e978612ec0130b15";
 static HttpURLConnection connection(String url) throws Exception{
  // Non-HTTPS URLs are rejected before any socket opens, whether they come from config.json or
  // from a release row.
  if(!url.startsWith("https://"))throw new Exception("HTTPS required");
  HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
  // With redirects off, a 3xx answer reaches the callers' 200 checks and fails them rather than
  // being followed to another host.
  connection.setConnectTimeout(15000);connection.setReadTimeout(30000);connection.setInstanceFollowRedirects(false);
  return connection;
 }
 // Returns the newest published release if its version code is above this build's (16), otherwise null.
 static JSONObject check(Context context)throws Exception{
  JSONObject config;try(InputStream in=context.getAssets().open("config.json")){config=new JSONObject(new String(bytes(in),"UTF-8"));}
  // The query asks for published rows sorted by version_code descending, limited to one, so at
  // most the newest release is returned.
  HttpURLConnection connection=connection(config.getString("url")+"/rest/v1/twj_nutrition_releases?published=eq.true&order=version_code.desc&limit=1");
  connection.setRequestProperty("apikey",config.getString("key"));
  // An empty array yields null, as does a newest version_code of 16 or lower; disconnect runs on
  // every path.
  try{if(connection.getResponseCode()!=200)throw new Exception("release check");JSONArray array=new JSONArray(new String(bytes(connection.getInputStream()),"UTF-8"));return array.length()>0&&array.getJSONObject(0).getInt("version_code")>16?array.getJSONObject(0):null;}finally{connection.disconnect();}
 }
 // Downloads the release APK to the cache and verifies hash, package identity and signer; the file is deleted on any failure.
 static boolean download(Context context)throws Exception{JSONObject release=check(context);if(release==null)return false;File apk=new File(context.getCacheDir(),"update.apk");try{
  if(!SIGNER.equals(release.getString("signer_sha256").toLowerCase()))throw new Exception("signer");
  // The running total is checked before each write, so the file never exceeds 104857600 bytes;
  // throwing here lets the outer catch delete the partial file.
  HttpURLConnection connection=connection(release.getString("apk_url"));try{if(connection.getResponseCode()!=200)throw new Exception("download");try(InputStream in=connection.getInputStream();FileOutputStream out=new FileOutputStream(apk)){byte[] buffer=new byte[16384];long size=0;for(int n;(n=in.read(buffer))!=-1;){size+=n;if(size>100*1024*1024)throw new Exception("size");out.write(buffer,0,n);}}}finally{connection.disconnect();}
  MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(apk)){byte[] buffer=new byte[16384];for(int n;(n=in.read(buffer))!=-1;)digest.update(buffer,0,n);}
  // The digest is taken from the file on disk after the download, not from the stream.
  if(!hex(digest.digest()).equalsIgnoreCase(release.getString("sha256")))throw new Exception("hash");
  PackageInfo info=context.getPackageManager().getPackageArchiveInfo(apk.getPath(),PackageManager.GET_SIGNING_CERTIFICATES);
  // The APK's own version code must equal the release row's and exceed 16, and debuggable builds
  // are refused.
  if(info==null||!info.packageName.equals(context.getPackageName())||info.getLongVersionCode()!=release.getInt("version_code")||info.getLongVersionCode()<=16L||(info.applicationInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)throw new Exception("identity");
  // Exactly one signer is accepted, and its certificate digest must match SIGNER exactly in
  // lowercase.
  if(info.signingInfo==null||info.signingInfo.getApkContentsSigners().length!=1||!hex(MessageDigest.getInstance("SHA-256").digest(info.signingInfo.getApkContentsSigners()[0].toByteArray())).equals(SIGNER))throw new Exception("signature");
  return true;
 }catch(Exception error){apk.delete();throw error;}}
 static void notify(Context context,String title,String text,int id){
  NotificationManager manager=context.getSystemService(NotificationManager.class);
  // Creating a channel that already exists does not add a second one, so this is repeated on each
  // call.
  manager.createNotificationChannel(new NotificationChannel("coach",UiLocale.t(context,"channel"),NotificationManager.IMPORTANCE_DEFAULT));
  PendingIntent open=PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  // A SecurityException from posting is swallowed, so the notification is simply dropped.
  try{manager.notify(id,new Notification.Builder(context,"coach").setSmallIcon(R.drawable.ic_twj).setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build());}catch(SecurityException ignored){}
 }
 /**
  * Each byte becomes two lowercase digits, for example 10 becomes "0a" and -1 becomes "ff".
  */
 static String hex(byte[] bytes){StringBuilder text=new StringBuilder();for(byte value:bytes)text.append(String.format("%02x",value));return text.toString();}
 /**
  * Reads until end of stream and does not close the input.
  */
 static byte[] bytes(InputStream input)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];for(int n;(n=input.read(buffer))!=-1;)out.write(buffer,0,n);return out.toByteArray();}
}

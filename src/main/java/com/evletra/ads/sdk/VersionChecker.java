/*
 * Checks a remote service for a newer build of the host app and for apps to recommend. Each
 * accepted app's icon, and optional promotion image, is downloaded into the app's files directory,
 * and the entries are saved as JSON in default shared preferences. The checkUpdateinThread entry
 * points run network work on a background thread only after a stored minimum interval has passed,
 * and report results through a CheckerEventListener. One server response is held in dataCache, so
 * the update check and the recommendation fetch in one pass share a single request. Saved
 * recommendations are read back filtered to uninstalled, unexpired entries, as a list or one per
 * call in rotation.
 */
package com.evletra.ads.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * isTest switches on debug logging, and the constructors use it to shorten the check interval.
 */
public class VersionChecker {
	
	/**
	 * Preference key holding the wall-clock millis of the last checkUpdateinThread call that
	 * started a background check.
	 */
	private final String checkTimeStr = "lastchecktime";
	private final String lastRecommendVer = "lastrecommendver"; 		//上一次保存的推荐数据版本，新版本大于它才重新提取
	private final static String TAG = "VersionChecker";
	private boolean isTest = false;
	/**
	 * Compared with the millis elapsed since the last check; the debug constructors set it to 1 so
	 * almost every call goes to the network.
	 */
	private long intervalTime = 21600000; 								//默认6小时：6*60*60*1000
	/**
	 * Multiplied by an entry's expire value and 1000 to get millis, e.g. expire 24 with 3600 gives
	 * 86,400,000 ms, one day.
	 */
	private long expireUnit = 3600; //推荐应用保留时长过期单位，1：秒，3600：小时
	private CheckerEventListener listener = null;
	private Context mContext = null;
	
	public interface Defs {
		public static final int BRING_USER_TO_UPDATE = 257;
		public static final int UPDATE_APP_DATA = 258;
		public static final int NO_UPDATE = 259;
		public static final int POP_RECOMMEND_APP = 260;
	}
	
	
	/**
	 * 初始freq_lmt
	 * @param context
	 * @param eventlistener
	 * @param debug
	 */
	public VersionChecker(Context context, CheckerEventListener eventlistener, boolean debug) {
		mContext = context;
		listener = eventlistener;
		// Debug mode here leaves expireUnit at hours, unlike the four-argument constructor.
		if (debug) {
			intervalTime = 1;
			isTest = true;
		}
	}
	
	/**
	 * 自定义freq_lmt
	 * @param context
	 * @param eventlistener
	 * @param debug
	 * @param freq_lmt
	 */
	public VersionChecker(Context context, CheckerEventListener eventlistener, boolean debug, int freq_lmt) {
		mContext = context;
		listener = eventlistener;
		// freq_lmt is used as milliseconds, since it is compared directly with differences of
		// System.currentTimeMillis().
		intervalTime = freq_lmt;
		if (debug) {
			intervalTime = 1;
			expireUnit = 1;//调试时过期单位为秒
			isTest = true;
		}
	}
	
	/**
	 * 检查更新和取得推荐数据
	 * 
	 * @param context
	 * @param max
	 */
	public void checkUpdateAndRecommend(Context context, int max) {
		// Order matters: the previously saved batch is announced before the fetch can overwrite
		// recommend_strings, and checkUpdate fills dataCache so FetchRecommendedApp reuses that
		// same server response.
		checkSavedRecommendedApp(context);
		checkUpdate(context);
		FetchRecommendedApp(context, max);
	}
	
	/**
	 * 数据库中读取推荐应用，逐个获取推荐应用
	 * 
	 * @param context
	 * @return
	 */
	public RecommendApp getSavedRecommendAppByOrder(Context context) {
		// Returns null when no saved entry is both uninstalled and unexpired.
		RecommendApp resultRA = null;
		List<RecommendApp> ral = getSavedRecommendAppList(context);
		if (isTest) {
			Log.d(TAG, "getSavedRecommendAppList:" + ral.size());
		}
		int count = ral.size();
		if (count > 0) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored counter advances once per call with a non-empty list and is committed
			// before the pick, e.g. stored order 4 with 3 apps gives newOrder 5 and index 5 % 3 =
			// 2; the same counter is applied to whatever list is current.
			int previousOrder = settings.getInt("recommendOrder", 0);
			Editor editor = settings.edit();
			int newOrder = previousOrder + 1;//顺序往后移一位
			editor.putInt("recommendOrder", newOrder);
			editor.commit();
			//当前已是最后一个了，下次取时，循环到第一个
			int currentIndex = newOrder % count;
			if (currentIndex < count) {
				resultRA = ral.get(currentIndex);
			}
		}
		return resultRA;
	}
	
	/**
	 * 数据库中读取推荐应用列表
	 * 
	 * @param context
	 * @return
	 */
	public List<RecommendApp> getSavedRecommendAppList(Context context) {
		// Icon and promotion paths are rebuilt from the package name rather than stored, so they
		// must keep matching the file names FetchRecommendedApp downloads to.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>();
		String savedRecommendAppData = settings.getString("recommend_strings", null);
		// One timestamp covers the whole saved batch, so every entry's expiry counts from the
		// moment the batch was saved.
		long strDateTime = settings.getLong("recommend_timestamp", 0);
		try {
			if (savedRecommendAppData != null) {
				JSONArray apps = new JSONArray(savedRecommendAppData);
				int count = apps.length();
				for (int i = 0; i < count; i++) {
					JSONObject data = apps.getJSONObject(i);
					String packagename = data.getString("packagename");
					String title = data.getString("title");
					String promotion = data.getString("promotion");
					String icon = context.getFilesDir().toString() + "/" + packagename + "_icon.png";
					String promotionImage = null;
					// FetchRecommendedApp removes this key from entries saved without a promotion
					// image, so its presence decides whether a promotion path is set.
					if (data.has("promotion_image_url")) {
						promotionImage = context.getFilesDir().toString() + "/" + packagename + "_pro.png";
					}
					String link = data.getString("link");
					int adid = data.getInt("id");
					int groupId = data.getInt("adgroup_id");
					String hash = data.getString("hash");
					String sig = data.getString("sig");
					int expire = data.getInt("expire");
					
					if(!detectAPP(packagename, context)){
						//未安装且未过期（expire<=0表示不过期）的才加入列表
						long lastDateTime = strDateTime + expire * expireUnit * 1000;
						long currentDataTime = System.currentTimeMillis();
						if(expire <= 0 || currentDataTime <= lastDateTime){
							if (isTest) {
								Log.d(TAG, packagename + " expired at:" + lastDateTime
										+ " current:" + currentDataTime);
							}
							recommendApps.add(new RecommendApp(packagename, title, promotion, icon, promotionImage,
								link, adid, groupId, hash, sig, expire));
						}
					}
				} //for
				return recommendApps;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recommendApps;
	}
	
	/**
	 * 从本地保存的推荐应用中取出第一个未安装且未过期的，并通知listener
	 * @param context
	 */
	private void checkSavedRecommendedApp(Context context) {
		// read from preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>();
		// FetchRecommendedApp sets this flag when it saves a new batch; it is cleared below only
		// when an entry qualified, so an unqualified batch is scanned again on the next call.
		boolean hasData = settings.getBoolean("recommend", false);
		if (hasData) {
			String savedRecommendAppData = settings.getString("recommend_strings", null);
			long strDateTime = settings.getLong("recommend_timestamp", 0);
			if (savedRecommendAppData != null) {
				try {
					JSONArray apps = new JSONArray(savedRecommendAppData);
					int count = apps.length();
					for (int i = 0; i < count; i++) {
						JSONObject data = apps.getJSONObject(i);
						
						String packagename = data.getString("packagename");
						String title = data.getString("title");
						String promotion = data.getString("promotion");
						String icon = context.getFilesDir().toString() + "/" + packagename + "_icon.png";
						String promotionImage = null;
						if (data.has("promotion_image_url")) {
							promotionImage = context.getFilesDir().toString() + "/" + packagename + "_pro.png";
						}
						String link = data.getString("link");
						int adid = data.getInt("id");
						int groupId = data.getInt("adgroup_id");
						String hash = data.getString("hash");
						String sig = data.getString("sig");
						int expire = data.getInt("expire");
						
						if(!detectAPP(packagename, context)){
							//未安装且未过期（expire<=0表示不过期）的才取出
							long lastDateTime = strDateTime + expire * expireUnit * 1000;
							long currentDataTime = System.currentTimeMillis();
							if(expire <= 0 || currentDataTime <= lastDateTime){
								if (isTest) {
									Log.d(TAG, packagename + " expired at:" + lastDateTime
											+ " current:" + currentDataTime);
								}
								recommendApps.add(new RecommendApp(packagename, title, promotion, icon, promotionImage,
									link, adid, groupId, hash, sig, expire));
								// Stops at the first qualifying entry, so at most one app is
								// passed to onFetchedRecommendApp.
								break;
							}
						}
					}//for
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (recommendApps.size() > 0) {
					if (listener != null) {
						if (isTest) {
							Log.d(TAG, "onFetchedRecommendApp");
						}
						listener.onFetchedRecommendApp(recommendApps.get(0));
					}
					// Clearing runs whether or not a listener is set, so that batch is not
					// announced through this method again.
					Editor editor = settings.edit();
					editor.putBoolean("recommend", false);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * 从服务器获取推荐应用
	 * server按json保存；json_schema:packagename,link,id,title,promotion,icon,promotion_image_url
	 * 
	 * @param context
	 */
	private void FetchRecommendedApp(Context context, int max) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// popup_version of the last saved batch; 0 when none has been saved, so any server version
		// above 0 is processed.
		int lastversion = settings.getInt(lastRecommendVer, 0);

		// Reuses a response already cached by this checker, e.g. by checkUpdate earlier in the
		// same pass.
		JSONObject appData = getDataWithCache(context);
		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>(); //本次从服务器新取的推荐应用
		JSONArray recommendAppsArray = new JSONArray();//本次从服务器新取的推荐应用对应的JSONArray
		
		if (appData == null) {
			if (isTest) {
				Log.d(TAG, "null app data.");
			}
		} else {
			try {
				String json = appData.getString("apps");
				if (json != null) {
					// popup_version arrives as a string; a non-numeric value throws, is caught by
					// the outer handler, and leaves the saved data unchanged.
					int version = Integer.valueOf(appData.getString("popup_version"));
					if (version > lastversion) {//新版本的数据才需要提取到本地
						Log.d(TAG, "json:" + json);
						JSONArray ja = new JSONArray(json);
						int count = ja.length();
						for (int i = 0; i < count; i++) {
							JSONObject data = ja.getJSONObject(i);
							
							String packagename = data.getString("packagename");
							String iconurl = data.getString("icon");
							
							// Apps already on the device are skipped before any download.
							if(detectAPP(packagename, context)){
								if (isTest) {
									Log.d(TAG, "Installed, no need to pop, next one:" + packagename);
								}
								continue;
							}
							
							//判断版本需求
							if(data.has("min_sdk_version")){
								int min_version = data.getInt("min_sdk_version");
								// getSDKVersionNumber yields 0 when the system value cannot be
								// parsed, so then any positive min_sdk_version excludes the entry.
								if(getSDKVersionNumber() < min_version){
									if (isTest) {
										Log.d(TAG, "Low SDK version, no need to pop:" + packagename);
									}
									continue;
								}
							}
							
							String appPath = mContext.getFilesDir().getAbsolutePath();
							
							// download icon
							String localiconfile = appPath + "/" + packagename
									+ "_icon.png";
							// A previous icon for this package is removed before the new download
							// writes to the same path.
							File f = new File(localiconfile);
							if (f.exists()) {
								f.delete();
							}

							// download promotion image which may be empty or null
							String promotionImageURL = data.getString("promotion_image_url");
							boolean needdownloadpromotionimage = false;
							String localpromimagefile = "";
							
							// URLs of five characters or fewer count as no image, e.g. an empty
							// string skips the promotion download.
							if (promotionImageURL != null
									&& promotionImageURL.length() > 5) {
								needdownloadpromotionimage = true;
								localpromimagefile = appPath + "/"
										+ packagename + "_pro.png";
								File f2 = new File(localpromimagefile);
								if (f2.exists()) {
									f2.delete();
								}
							}
							
							// An entry is accepted only when its icon downloaded and, if a
							// promotion URL was given, its image too; an entry whose promotion
							// image fails is dropped even though its icon file remains.
							if (download(iconurl, localiconfile) == 0) {
								if (isTest) {
									Log.d(TAG, "icon downloaded");
								}
								if (needdownloadpromotionimage) {
									if (isTest) {
										Log.d(TAG, "download promotion image");
									}
									if (download(promotionImageURL,localpromimagefile) == 0) {
										if (isTest) {
											Log.d(TAG, "promotion image downloaded");
										}
										
										try {
											// A missing field throws here and only this entry is
											// skipped; the loop goes on with the next one.
											String packagenameTem = data.getString("packagename");
											String titleTem = data.getString("title");
											String promotionTem = data.getString("promotion");
											String linkTem = data.getString("link");
											int idTem = data.getInt("id");
											int groupIdTem = data.getInt("adgroup_id");
											String hashTem = data.getString("hash");
											String sigTem = data.getString("sig");
											int expireTem = data.getInt("expire");
											RecommendApp tmpApp = new RecommendApp(packagenameTem, 
													titleTem, promotionTem, localiconfile, localpromimagefile,
													linkTem, idTem, groupIdTem, hashTem, sigTem, expireTem);
											recommendApps.add(tmpApp);
											// The raw server object is what gets saved, so
											// getSavedRecommendAppList reads back the same keys.
											recommendAppsArray.put(data);
											// max counts accepted entries; since the check follows
											// the add, max 0 or 1 both stop after the first
											// accepted app.
											if(recommendAppsArray.length() >= max){
												//推荐应用集中数据已达到max个，结束提取
												break;
											}
										} catch (Exception e) {
											if (isTest) {
												Log.d(TAG, "onSavedRecommendAppData error.");
											}
										}
									}
								} else {
									try {
										String packagenameTem = data.getString("packagename");
										String titleTem = data.getString("title");
										String promotionTem = data.getString("promotion");
										String linkTem = data.getString("link");
										int idTem = data.getInt("id");
										int groupIdTem = data.getInt("adgroup_id");
										String hashTem = data.getString("hash");
										String sigTem = data.getString("sig");
										int expireTem = data.getInt("expire");
										RecommendApp tmpApp = new RecommendApp(packagenameTem, 
												titleTem, promotionTem, localiconfile, null, 
												linkTem, idTem, groupIdTem, hashTem, sigTem, expireTem);
										recommendApps.add(tmpApp);
										// Removing the key records in the saved JSON that this
										// entry has no promotion image, which the readers test
										// with has.
										data.remove("promotion_image_url");
										recommendAppsArray.put(data);
										if(recommendAppsArray.length() >= max){
											//推荐应用集中数据已达到max个，结束提取
											break;
										}
									} catch (Exception e) {
										if (isTest) {
											Log.d(TAG, "onSavedRecommendAppData error.");
										}
									}
								}
							} else {
								if (isTest) {
									Log.d(TAG, "icon download fail, will try again next time.");
								}
							}
						}//for
						// The version is recorded only when an app was accepted, so a batch whose
						// downloads all failed is retried on a later fetch with the same
						// popup_version.
						if (recommendApps.size() > 0) {
							// icon,pro image download success,save it
							if(isTest){
								Log.d(TAG, "get recommend app:"+recommendApps.size());
							}
							Editor editor = settings.edit();
							editor.putBoolean("recommend", true);
							editor.putString("recommend_strings", recommendAppsArray.toString());
							// This time is the base for every saved entry's expiry.
							editor.putLong("recommend_timestamp", System.currentTimeMillis());
							editor.putInt(lastRecommendVer, version);
							editor.commit();
							if(listener != null){
								listener.onSavedRecommendAppData(recommendApps);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Defaults to one recommendation and no extra packages.
	 */
	public void checkUpdateinThread(boolean checkUpdate, boolean checkRecommend) {
		checkUpdateinThread(checkUpdate, checkRecommend, 1, null);
	}
	
	public void checkUpdateinThread(boolean checkUpdate, boolean checkRecommend,
			List<String> additionalPkgs) {
		checkUpdateinThread(checkUpdate, checkRecommend, 1, additionalPkgs);
	}
	
	public void checkUpdateinThread(boolean checkUpdate, boolean checkRecommend,
			int maxRecommend) {
		checkUpdateinThread(checkUpdate, checkRecommend, maxRecommend, null);
	}
	
	/**
	 * in thread to check update and download of icon and recommendation, etc.
	 * 
	 * @param checkUpdate
	 * @param checkRecommend
	 * @param maxRecommend: max recommend count
	 * @param additionalPkgs
	 */
	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommend,
			final int maxRecommend, final List<String> additionalPkgs) {
		//检查时间间隔，若与上次检查时间差小于预订义时长，则不在线更新安装包，使用已有数据
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		long lastChecktime = settings.getLong(checkTimeStr, 0);
		long currentChecktime = System.currentTimeMillis();
		
		// With the default 21,600,000 ms, a call 5 hours after the last check only replays saved
		// recommendations, while a call 7 hours after starts the thread.
		if (currentChecktime - lastChecktime > intervalTime) {
			Thread t = new Thread(null, new Runnable() {
				@Override
				public void run() {
					// checkUpdateAndRecommend already runs checkUpdate, so the update flag needs
					// no separate call when recommendations are requested.
					if (checkRecommend) {
						if (isTest) {
							Log.d(TAG, "CheckUpdateAndData");
						}
						checkUpdateAndRecommend(mContext, maxRecommend);
					} else if (checkUpdate) {
						checkUpdate(mContext);
					}
					
					// Runs whatever the flags are; null additionalPkgs gives an empty list, which
					// is still passed to the listener.
					List<String> r = checkCustomPackagesUpdate(additionalPkgs);
					if (listener != null) {
						listener.onPkgUpdateNotifcation(r);
					}
				}
			}, "CheckUpdateAndData");
			t.start();
			// record check time
			Editor editor = settings.edit();
			editor.putLong(checkTimeStr, System.currentTimeMillis());
			editor.commit();
		} else {
			if (checkRecommend) {
				checkSavedRecommendedApp(mContext);
			}
		}
	}
	
	
	/**
	 * Server response kept for the life of this checker and reused by every later check; a null
	 * result is not kept, so the next call requests again.
	 */
	private JSONObject dataCache = null;
	
	/**
	 * force to check update, use newest data
	 */
	public void checkUpdateinThreadIgnoreInterval() {
		Thread ckThread = new Thread(null, new Runnable() {
			@Override
			public void run() {
					// Clearing first makes getDataWithCache request again, and a later
					// recommendation fetch then sees this new response too.
					dataCache = null; // use new data
					checkUpdate(mContext);
			}
		}, "CheckUpdate");
		ckThread.start();
	}

	public boolean checkUpdateOnly() {
		// Runs on the calling thread, requesting from the network when nothing is cached, and
		// fires no listener callbacks.
		return checkUpdateWithdata(mContext).needUpdate;
	}
	
	/**
	 * 检查自定义应用列表中的app是否需要更新
	 * @param pkgs
	 * @return 需要更新的应用列表
	 */
	public List<String> checkCustomPackagesUpdate(List<String> pkgs) {
		// Collects the packages whose server version_code is above the installed one; packages not
		// installed are skipped because their lookup returns -1.
		List<String> ret = new ArrayList<String>();
		
		if (pkgs == null) {
			return ret;
		}
		
		AndroidHttpClient hc = AndroidHttpClient.newInstance(getUserAgent());
		String baseUrl = "https://app.update-check.example/check_updates.php?";
		
		for (String p : pkgs) {
			// Each package becomes a repeated query parameter, e.g. a and b give
			// pkgs[]=a&pkgs[]=b&; an empty list sends the bare base query.
			baseUrl += "pkgs[]=" + p + "&";
		}
		
		HttpGet get = new HttpGet(baseUrl);
		try {
			HttpResponse rp = hc.execute(get);
			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = rp.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				// Only the first line is parsed, as a JSON array; network or JSON errors return
				// whatever was collected so far.
				String result = reader.readLine();
				if (result != null && result.trim().length() > 0) {
					JSONArray appVersions = new JSONArray(result);
					int M = appVersions.length();
					for (int i = 0; i < M; i++) {
						JSONObject appVersion = appVersions.getJSONObject(i);
						// Entries missing either key are ignored.
						if (appVersion.has("version_code")
								&& appVersion.has("packagename")) {
							String packageName = appVersion
									.getString("packagename");
							int versionCode = appVersion.getInt("version_code");
							int curVersionCode = getCurrentVersionCodeByPkgName(
									mContext, packageName);
							// E.g. server 12 against installed 10 lists the package; installed 12
							// or higher does not.
							if ((curVersionCode != -1)
									&& versionCode > curVersionCode) {
								ret.add(packageName);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.close();
			}
		}
		
		return ret;
	}
	
	
	public CheckerResult checkUpdateWithdata() {
		return checkUpdateWithdata(mContext);
	}
	
	/**
	 * check if app need to update
	 * 
	 * @param context
	 * @return result
	 */
	private CheckerResult checkUpdateWithdata(Context context) {
		boolean ret = false;
		JSONObject data = null;
		JSONObject appData = getDataWithCache(context);
		
		if (appData != null) {
			try {
				// A missing version_code throws before data is read, giving needUpdate false with
				// null data.
				int ver = appData.getInt("version_code");
				if(isTest) Log.d(TAG, "version:" + ver);
				if (ver > getCurrentVersionCode(context)) {
					ret = true;
				}

				// isNull is true both for a missing key and for an explicit JSON null.
				if (!appData.isNull("data")) {
					data = appData.getJSONObject("data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new CheckerResult(ret, data);
	}
	
	/**
	 * check if app need to update in use getData(context) load server data
	 * 
	 * @param context
	 * @return isNeedUpdate
	 */
	private boolean checkUpdate(Context context) {
		CheckerResult result = checkUpdateWithdata(context);
		// The update is reported first, then the data object, so both callbacks can fire for one
		// response.
		if (result.needUpdate) {
			if (isTest) {
				Log.d(TAG, "need update");
			}
			listener.hasUpdate(result.js);
		}
		if (result.js != null) {
			if (isTest) {
				Log.d(TAG, "fetched data");
			}
			listener.onFetchedData(result.js);
		}
		return result.needUpdate;
	}
	
	private JSONObject getDataWithCache(Context context) {
		if (dataCache != null) {
			if (isTest) {
				Log.d(TAG, "use cache");
			}
		} else {
			dataCache = getData(context);
		}
		if (isTest) {
			Log.d(TAG, "fetch:" + dataCache);
		}
		return dataCache;
	}
	
	
	/**
	 * get json data of popup,adunit,adgroup,etc.
	 * 
	 * @param context
	 * @return
	 */
	private JSONObject getData(Context context) {
		if (isTest) {
			Log.d(TAG, "fetch data");
		}
		JSONObject data = null;
		// String concatenation turns a null ID into the text "null" rather than failing.
		String aid = "" + Settings.Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		String mac = "";
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Any failure reading the MAC is swallowed and leaves the value empty.
			mac += wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}

		String simOp = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				simOp = tm.getSimOperator();
			}
		} catch (Exception e) {
		}

		AndroidHttpClient hc = AndroidHttpClient.newInstance(getUserAgent());
		String baseUrl = "https://f.feature-service.example/fetch_feature.php?pname=";
		baseUrl += context.getPackageName();

		// Locale.toString gives forms such as en_US.
		baseUrl += "&lang=" + Locale.getDefault();

		baseUrl += "&androidid=" + aid;
		// Only the MAC is passed through Uri.encode; the other values are appended as they are.
		baseUrl += "&mac=" + Uri.encode(mac);
		baseUrl += "&sim=" + simOp;
		baseUrl += "&api=" + getSDKVersionNumber();
		baseUrl += "&type=1";
		if (isTest) {
			Log.d(TAG, baseUrl);
		}

		HttpGet get = new HttpGet(baseUrl);
		try {
			HttpResponse rp = hc.execute(get);
			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = rp.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				// Only the first line is parsed, as a JSON object; a non-200 status or any failure
				// returns null.
				String result = reader.readLine();
				if (result != null) {
					data = new JSONObject(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.close();
			}
		}
		return data;
	}
	
	
	/**
	 * get current app version code
	 * 
	 * @param context
	 * @return
	 */
	private static int getCurrentVersionCode(Context context) {
		final PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Falls back to 1 when the lookup fails, so any server version_code above 1 then counts as
		// an update.
		int ver = 1;
		try {
			final PackageInfo info = manager.getPackageInfo(packageName, 0);
			ver = info.versionCode;
		} catch (Exception e) {
		}
		return ver;
	}
	
	/**
	 * 根据pkgname获取当前版本的versionCode
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	private int getCurrentVersionCodeByPkgName(Context context,
			String packageName) {
		final PackageManager manager = context.getPackageManager();
		// -1 marks a package that is not installed; checkCustomPackagesUpdate relies on it to skip
		// such packages.
		int ver = -1;
		try {
			final PackageInfo info = manager.getPackageInfo(packageName, 0);
			ver = info.versionCode;
		} catch (Exception e) {
		}
		return ver;
	}
	
	/**
	 * download icon or app
	 * 
	 * @param url
	 * @param localpath
	 * @return
	 */
	private int download(String url, String localpath) {
		InputStream in = null;
		OutputStream out = null;
		long numWritten = 0;
		try {
			// The local file is created or truncated before connecting, so a failed connection
			// leaves an empty file at localpath.
			out = new BufferedOutputStream(new FileOutputStream(localpath));
			URLConnection conn = new URL(url).openConnection();
			conn.setRequestProperty(
					"User-agent",
					"User-Agent=Mozilla/5.0 (Windows NT 6.1; WOW64; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
			// Only the connect timeout is set; reads use the connection's default timeout.
			conn.setConnectTimeout(20000);
			in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int numRead = 0;
			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
				numWritten += numRead;
			}

		} catch (Exception e) {
			e.printStackTrace();
			numWritten = 0; //中途断开的下载不算成功
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Returns 0 only when bytes were written without an exception, so a successful but empty
		// response also counts as failure.
		if (numWritten == 0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * 检测当前应用是否安装
	 * 
	 * @param pkg
	 * @param context
	 * @return true - 已安装，false - 未安装
	 */
	private static boolean detectAPP(String pkg, Context context){
		boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed,
            // leaving installed false.
            pm.getPackageInfo(pkg, 0);
            installed = true;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;		
	}
	
	/**
	 * get api version of current system
	 * 
	 * @return
	 */
	private static int getSDKVersionNumber() {
		int sdkVersion = 0;
		try {
			// Build.VERSION.SDK holds the API level as a string, parsed here to compare with
			// min_sdk_version.
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return sdkVersion;
	}
	
	/**
	 * get user agent of current device
	 * 
	 * @return
	 */
	public static String getUserAgent() {
		Locale defaultloc = Locale.getDefault();
		// Builds a mobile-browser style user agent from the OS release, locale, device model and
		// API level, used by both AndroidHttpClient requests.
		return "Mozilla/5.0 (Linux; U; Android "
				+ android.os.Build.VERSION.RELEASE + "; "
				+ defaultloc.toString() + "; " + android.os.Build.MODEL
				+ " Build/" + android.os.Build.VERSION.SDK
				+ ") AppleWebKit/533.1 (KHTML, like Gecko) "
				+ "Version/4.0 Mobile Safari/533.1";
	}
	
}

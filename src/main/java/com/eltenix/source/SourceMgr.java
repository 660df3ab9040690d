/*
 * Keeps a table of named pages, each a package and activity, read from an XML file on disk or
 * filled with built-in defaults when that file cannot be opened. From that table it builds two
 * rotation lists, one for sources and one for media, which switchSource and switchMedia step
 * through by launching the page at the head. It also starts the services named in a second XML
 * file and remembers those marked isBase, so that runBootServiceComplete can be polled until they
 * are all running. Other methods map a package to an activity for launching, for audio focus
 * handling and for the remembered last source. notifyTopPackage pushes a navigation message
 * whenever the gps page's package becomes, or stops being, the top package.
 */
package com.eltenix.source;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.util.Xml;

import com.eltenix.EltenixManagerService;
import com.eltenix.audio.AudioInc;
import com.eltenix.common.ExtraData;
import com.eltenix.common.LogUtils;
import com.eltenix.data.DataStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class SourceMgr {
	/**
	 * Navigation visibility last pushed by notifyTopPackage; starting false means nothing is
	 * pushed until the gps package first reaches the top.
	 */
	private boolean mbGpsVisable = false;
	private static final String TAG = "SourceManager";
	/**
	 * Relative paths, so java.io.File resolves them against the process working directory.
	 */
	private static final String SOURCE_LIST_FILE = "eltenix/config/source_list.xml";
	private static final String SERVER_LIST_FILE = "eltenix/config/service_list.xml";

	/**
	 * Package and class of one service from the service list; only entries marked isBase are kept,
	 * for runBootServiceComplete to poll.
	 */
	public class ServiceItem {
		String packageName = "";
		String className = "";

		public ServiceItem(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}
	}
 
	/**
	 * Fallback page set used when the source list file cannot be opened; getPages then builds the
	 * rotation lists from these pages just as it would from parsed ones. The settings pages share
	 * one activity and are told apart only by the "page" extra that launcherAppEx adds.
	 */
	private void loadDefaultSource(TreeMap<String, Page> pages) {
		pages.put("home", new Page("home", "com.eltenix.launcher", "com.eltenix.launcher.MainActivity", 0, 0));
		pages.put("app", new Page("app", "com.android.launcher3", "com.android.launcher3.Launcher", 0, 0));
		pages.put("fm", new Page("fm", "com.eltenix.radio", "com.eltenix.radio.RadioActivity", 1, 1));
		pages.put("music", new Page("music", "com.eltenix.music", "com.eltenix.music.MusicPlaybackMainActivity", 2, 2));
		pages.put("video", new Page("video", "com.eltenix.video", "com.eltenix.video.VideoPlaybackMainActivity", 3, 3));
		pages.put("a2dp", new Page("a2dp", "com.eltenix.bluetooth", "com.eltenix.bluetooth.BluetoothMusic", 4, 4));
		pages.put("gps", new Page("gps", "com.autonavi.amapauto","com.autonavi.amapauto.MainMapActivity", 5, 0));
		pages.put("avin", new Page("avin", "com.eltenix.avin", "com.eltenix.avin.AVInActivity", 6, 5));
		pages.put("image", new Page("image", "com.eltenix.imagebrowser","com.eltenix.imagebrowser.ImageBrowserActivity", 0, 0));

		pages.put("backcar", new Page("backcar", "com.eltenix.avin", "com.eltenix.avin.BackCarActivity", 0, 0));
		pages.put("btcall", new Page("btcall", "com.eltenix.bluetooth", "com.eltenix.bluetooth.PhoneCallActivity", 0, 0));
		pages.put("btdial",new Page("btdial", "com.eltenix.bluetooth","com.eltenix.bluetooth.BluetoothDialActivity", 0, 0));
		pages.put("btpb", new Page("btpb", "com.eltenix.bluetooth", "com.eltenix.bluetooth.MainActivity", 0, 0));
		pages.put("btset", new Page("btset", "com.eltenix.bluetooth","com.eltenix.bluetooth.MainActivity", 0, 0));

		pages.put("setting", new Page("setting", "com.eltenix.settings","com.eltenix.settings.MainActivity", 0, 0));
		pages.put("sysinfo", new Page("sysinfo", "com.eltenix.settings","com.eltenix.settings.MainActivity", 0, 0));
		pages.put("wifi", new Page("wifi", "com.eltenix.settings","com.eltenix.settings.MainActivity", 0, 0));
		pages.put("display", new Page("display", "com.eltenix.settings","com.eltenix.settings.MainActivity", 0, 0));			
		pages.put("carsetting", new Page("carsetting","com.eltenix.ac8227l","com.eltenix.settings.SettingsPreferenceActivity",0, 0));
		pages.put("eq", new Page("eq", "com.eltenix.audio","com.eltenix.audio.MainActivity", 0, 0));
		pages.put("elink", new Page("elink", "net.easyconn","net.easyconn.WelcomeActivity", 0, 0));
	}
	
	private LinkedList<Page> mListSource = new LinkedList<Page>();
	private LinkedList<Page> mListMedia = new LinkedList<Page>();
	private LinkedList<ServiceItem> mListCoreService = new LinkedList<ServiceItem>();
	/**
	 * Page name to Page, kept sorted by name; that order decides list insertion order in getPages
	 * and which match queryPageName returns first.
	 */
	private TreeMap<String, Page> mMapPages;
	private Context context;
	private EltenixManagerService.JacSystem jacSystem;

	public SourceMgr(Context context, EltenixManagerService.JacSystem jacSystem) {
		this.context = context;
		this.jacSystem = jacSystem;
		// The list fields are initialised before this body runs, so getPages can append to them
		// here.
		mMapPages = getPages(SOURCE_LIST_FILE);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Starts every item in the service list, and a failure to start one is printed before parsing
	 * goes on. If the file is missing it returns at once and the core list stays empty, so
	 * runBootServiceComplete reports true on its first call. Each call adds the core items again.
	 */
	public void runBootService(	Context context) {
		FileReader xmlReader = null;
		String xmlFilePath = SERVER_LIST_FILE;
		try {
			xmlReader = new FileReader(new File(xmlFilePath));
		} catch (FileNotFoundException e) {
			LogUtils.LOGE(TAG, "Couldn't find xml file " + xmlFilePath);
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(xmlReader);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if ("item".equals(name)) {
						String packageName = parser.getAttributeValue(null,	"package");
						String className = parser.getAttributeValue(null, "class");

						String str = parser.getAttributeValue(null, "isBase");
						// Only the exact value "1" marks a core service.
						if (str != null && str.equals("1")) {
							mListCoreService.add(new ServiceItem(packageName, className));
						}

						try {
							LogUtils.LOGE(TAG, "runBootService:" + packageName + "/" + className);
							context.startService(new Intent().setClassName(packageName, className));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The reader cannot be null here, because a failed open returned early.
				xmlReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Meant to be polled after runBootService; each running service is removed, so later calls
	 * check only those still missing. An exception also yields true.
	 */
	public boolean runBootServiceComplete() {
		try {
			// drop core services that are already running; done once none are left
			Iterator<ServiceItem> it = mListCoreService.iterator();
			while (it.hasNext()) {
				ServiceItem item = it.next();
				if(isServiceRunning(context, item.packageName, item.className)) {
							it.remove();
				}
			}
			return mListCoreService.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Each item's src and media attributes are 1-based positions and are stored 0-based: src="3"
	 * gives sourcePos 2 and marks a source page, while src="0" gives -1 and does not. If either
	 * attribute is missing, parseInt throws, the per-item catch prints it, and that item is
	 * skipped. The list building at the end runs whether the pages were parsed or defaulted.
	 */
	public TreeMap<String, Page> getPages(String xmlFilePath) {
		TreeMap<String, Page> pages = new TreeMap<String, Page>();
		FileReader xmlReader = null;

		try {
			xmlReader = new FileReader(new File(xmlFilePath));
		} catch (FileNotFoundException e) {
			LogUtils.LOGE(TAG, "Couldn't find xml file " + xmlFilePath);
			// The reader stays null, so parsing is skipped and the default pages go straight to
			// list building.
			loadDefaultSource(pages);
		}
		if (xmlReader != null) {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(xmlReader);
				int eventType = parser.getEventType();
				Page page = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG: {
						String item = parser.getName();
						if ("item".equals(item)) {
							try {
								page = new Page();

								String src = parser.getAttributeValue(null, Page.ATTR_SRC);
								String media = parser.getAttributeValue(null, Page.ATTR_MEDIA);
								int srcPos = Integer.parseInt(src) - 1;
								int mediaPos = Integer.parseInt(media) - 1;

								page.setPageName(parser.getAttributeValue(null, Page.ATTR_NAME));
								page.setSrcPage(src != null && srcPos >= 0);
								page.setMediaPage(media != null && mediaPos >= 0);
								page.setPackageName(parser.getAttributeValue(null, Page.ATTR_PACKAGE));
								page.setActivityName(parser.getAttributeValue(null, Page.ATTR_ACTIVITY));
								page.setMediaPos(mediaPos);
								page.setSourcePos(srcPos);
								// A later item with the same name replaces the earlier one here,
								// and since the lists are built afterwards, only the survivor
								// joins them.
								pages.put(page.getPageName(), page);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					xmlReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Iterator<Map.Entry<String, Page>> iter = pages.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Page> entry = iter.next();
			Page page = entry.getValue();
			
			LogUtils.LOGE(TAG, page.toString());
			int srcPos = page.getSourcePos();
			int mediaPos = page.getMediaPos();

			// Builds the cycle orders used by switchSource and switchMedia. The lists are only
			// ever added to here, so calling getPages a second time adds every page again.
			// Pages come in page-name order, so each goes in ahead of the first page with a later
			// position.
			if (page.isSrcPage()) {
				// Example: pages with source positions 2, 0 and 2, arriving in that order, give
				// [0, 2, 2]; because the test is <=, equal positions keep their name order.
				int index = 0;
				while (index < mListSource.size() && mListSource.get(index).getSourcePos() <= srcPos) index++;
				mListSource.add(index, page);
			}
			if (page.isMediaPage()) {
				int index = 0;
				while (index < mListMedia.size() && mListMedia.get(index).getMediaPos() <= mediaPos) index++;
				mListMedia.add(index, page);
			}
		}

		return pages;
	}

	public void switchSource() {
		LogUtils.LOGE(TAG, "switch source");
		switchPage(mListSource);
	}

	public void switchMedia() {
		LogUtils.LOGE(TAG, "switch media");
		switchPage(mListMedia);
	}

	/**
	 * If the head page's package is not the base of any running task, the head is launched without
	 * rotating. Otherwise the head moves to the tail and the new head is launched: [fm, music,
	 * video] with fm running becomes [music, video, fm] and launches music. A one-page list
	 * relaunches the same page, and an empty list does nothing. Only switches take this lock;
	 * registerSource does not.
	 */
	private void switchPage(LinkedList<Page> list) {
		synchronized (this) {
			if (list != null) {
				Page page = null;
				try {
					page = list.peek();
					if (page != null) {
						if (!isAppRunning(context, page.getPackageName())) {
							launcherApp(page.getPackageName(),
									page.getActivityName());
						} else {
							list.addLast(list.pop());
							page = list.peek();
							if (page != null) {
								launcherApp(page.getPackageName(),
										page.getActivityName());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks only at the base activity's package in up to 100 running tasks.
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		if (list != null && list.size() > 0) {
			for (ActivityManager.RunningTaskInfo info : list) {
				if (info.baseActivity.getPackageName().equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs an exact match on both package and class name, and logs every running service on each
	 * call.
	 */
	public static boolean isServiceRunning(Context context, String packageName, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager .getRunningServices(Integer.MAX_VALUE)) {
			LogUtils.LOGI(TAG, "service alive:"+service.service.getPackageName() + "/" + service.service.getClassName());
			if (service.service.getPackageName().equals(packageName)	&& service.service.getClassName().equals(className))
						return true;
		}
		return false;
	}

	/**
	 * Returns the name of the first running process with this pid, or null if none matches or the
	 * activity manager is unavailable.
	 */
	public static String getProssNameByPid(Context context, int pid) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = i.next();
				try {
					if (info.pid == pid)
						return info.processName;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Searches the media list, then the source list, then the whole page map, then the launcher
	 * activities known to PackageManager, moving on only while nothing has been found. In each of
	 * the first three, the last matching page wins unless one page's activity name occurs inside
	 * extra, which stops the scan there. With extra "", the last match is taken. extra must not be
	 * null once a package matches. Returns null if nothing matches.
	 */
	public String getLauncherActivity(String packageName, String extra) {
		String launch = null;

		for (Page page : mListMedia) {
			if (page.getPackageName().equals(packageName)) {
				launch = page.getActivityName();
				if(extra.contains(page.getActivityName())) {
					break;
				}
			}
		}

		if (launch == null) {
			for (Page page : mListSource) {
				if (page.getPackageName().equals(packageName)) {
					launch = page.getActivityName();
					if(extra.contains(page.getActivityName())) {
						break;
					}
				}
			}
		}

		if (launch == null) {
			Iterator<Map.Entry<String, Page>> iter = mMapPages.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Page> entry = iter.next();
				Page page = entry.getValue();
				if (page.getPackageName().equals(packageName)) {
					launch = page.getActivityName();
				if(extra.contains(page.getActivityName())) {
					break;
				}
				}
			}
		}

		if (launch == null) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, 0);
			for (int i = 0; i < appList.size(); i++) {
				ResolveInfo resolveInfo = appList.get(i);
				String packageStr = resolveInfo.activityInfo.packageName;
				if (packageStr.equals(packageName)) {
					LogUtils.LOGD(TAG, "find:"+resolveInfo.activityInfo.name);
					// If a package has several launcher activities, the last one returned wins.
					launch = resolveInfo.activityInfo.name;
				}
			}
		}
		return launch;
	}

	/**
	 * Does nothing for a null package. A null activity is resolved through getLauncherActivity
	 * with an empty extra. Any exception from building or starting the intent is printed and
	 * swallowed.
	 */
	public void launcherApp(String packageName, String activity) {
		LogUtils.LOGD(TAG, "launcherApp:"+ packageName + "/" + activity);
		try {
			if (packageName != null) {
				Intent intent = new Intent();
				if (activity == null) {
					activity = getLauncherActivity(packageName, "");
				}
				intent.setClassName(packageName, activity);
				// Required for starting an activity from a context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LogUtils.LOGE(TAG, intent.toString());
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for a null source, an unknown page ID or a failed start. Flags and the "page"
	 * extra are set first, and fillIntent may return a different intent that replaces this one.
	 * The class name is set last, so the page's component overrides any component fillIntent
	 * chose.
	 */
	public boolean launcherAppEx(JacMessage.Source source) {
		if (source != null) {
			String pageID = source.page;
			ExtraData extra=source.extraData;
			Page page = mMapPages.get(pageID);
			LogUtils.LOGD(TAG, "launcherAppEx:"+pageID+" flag:"+String.format("0x%08X", source.flag)+", extraData:"+extra);
			try {
				if (page == null){
					LogUtils.LOGE(TAG, "could not find page:"+pageID);
					return false;
				}
				
				Intent intent = new Intent();
				intent.addFlags(source.flag);
				
				intent.putExtra("page", page.getPageName());
				if(source.extraData!=null) {
					intent=source.extraData.fillIntent(intent,source.flag);
				}
				intent.setClassName(page.getPackageName(),page.getActivityName());
				LogUtils.LOGE(TAG, intent.toString());
				context.startActivity(intent);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The new page gets no positions and is appended at the tail of the lists it joins. It returns
	 * true even when both flags are false, and then the page is reachable only through the map,
	 * for example by launcherAppEx.
	 */
	public boolean registerSource(String pageID, String packageName, String activityName, boolean bSource, boolean bMedia) {
		try {
			Page page = new Page();
			page.setPageName(pageID);
			page.setPackageName(packageName);
			page.setActivityName(activityName);
			page.setSrcPage(bSource);
			page.setMediaPage(bMedia);
			
			// When a page ID is replaced, the old entry is taken out of both lists; the new page is
			// then appended at the tail of the lists it joins, so it becomes the last stop there.
			if(mMapPages.containsKey(pageID)) {
				Page srcPage=mMapPages.get(pageID);
				LogUtils.LOGE(TAG, "replace page:"+ pageID+" from:"+srcPage.getPackageName()+" to:"+packageName);
				removePage(pageID, mListSource);
				removePage(pageID, mListMedia);
			}
			
			mMapPages.put(pageID, page);
			LogUtils.LOGE(TAG, "register page:" + page.toString());
						
			if (bSource) {
				mListSource.addLast(page);
			}
			if (bMedia) {
				mListMedia.addLast(page);
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes every entry with this name, not only the first, so duplicates left by repeated list
	 * building also go.
	 */
	private void removePage(String pageID, LinkedList<Page> list) {
		Iterator<Page> iter=list.iterator();
		while(iter.hasNext()) {
			Page page=iter.next();
			if(page.getPageName().equals(pageID)){
				iter.remove();
			}
		}
	}

	/**
	 * Returns "package/activity" only on AUDIOFOCUS_GAIN when an activity was resolved; any other
	 * change returns null. GAIN deliberately falls through to the transient cases to share their
	 * log line. Exceptions from getLauncherActivity propagate.
	 */
	public String getMediaByAudioFocus(int focusChange, int streamType,	String packageName, String extra) throws Exception {
		boolean bMedia = false;
		String activity = null;

		activity = getLauncherActivity(packageName, extra);

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (activity != null) {
				bMedia = true;
			}
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			LogUtils.LOGE(TAG,"gain audio focus: stream:" + AudioInc.JacAudioStream.nativeToType(streamType)+" "+packageName+"/"+activity);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			LogUtils.LOGE(TAG, "loss audio focus:"+packageName+"/"+activity);
			break;
		default:
			break;
		}

		return bMedia ? (packageName + "/" + activity) : null;
	}

	/**
	 * Pushes a navigation message only when visibility changes: the gps page's "package/activity"
	 * when it comes to the top, DataStore.NULL when it leaves. Without a gps page, bGps stays
	 * false, equal to the initial state, so nothing is sent.
	 */
	public void notifyTopPackage(String strPackage) {
		boolean bGps=false;
		Page pageGps=mMapPages.get("gps");
		
		if(strPackage!=null&&pageGps!=null&&strPackage.equals(pageGps.getPackageName())){
			bGps=true;
		}
		
		if(mbGpsVisable!=bGps) {
			LogUtils.LOGE(TAG,"OnGpsVisable:"+bGps);
			mbGpsVisable=bGps;
			String app=pageGps.getPackageName()+"/"+pageGps.getActivityName();
			jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_NAVIGATION,mbGpsVisable?app:DataStore.NULL));
		}
	}

	/**
	 * The stored value is split on "/": "pkg/act" launches act in pkg. A value with no slash sets
	 * packageName before str[1] throws, so the package is still launched with a null activity,
	 * which launcherApp resolves. A null stored value leaves packageName null and nothing is
	 * launched.
	 */
	public void launcherLastSource() {
		String packageName = null;
		String activity = null;
		try {
			String strMemorySource = DataStore.getLastSource();
			String str[] = strMemorySource.split("/");
			packageName = str[0];
			activity = str[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.LOGE(TAG, "last memory source:" + packageName + "/" + activity);
		if (packageName != null && !packageName.isEmpty()) {
			launcherApp(packageName, activity);
		}
	}

	/**
	 * Returns the first page, in name order, whose package matches, or "unknown" if none does.
	 * With the default pages, the shared settings package yields "display".
	 */
	public String queryPageName(String packageName, String extra) {
		Iterator<Map.Entry<String, Page>> iter = mMapPages.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Page> entry = iter.next();
			Page page = entry.getValue();
			if (page.getPackageName().equals(packageName)) {
				return page.getPageName();
			}
		}
		return "unknown";
	}

	/**
	 * Returns null for an unknown page name.
	 */
	public Page getPage(String pageName) {
		if(mMapPages.containsKey(pageName)){
			return mMapPages.get(pageName);
		}
		return null;
	}

}

/*
 * Turns app screens, user actions and local file paths into slash-separated page names and sends
 * each one as a Firebase Analytics event. A name equal to the one sent just before it is skipped.
 * Every public tracking method builds a name and hands it to trackView, which logs an "FB_send"
 * event carrying the name under "category" through the shared mFirebaseAnalytics field. Paths from
 * templates, preloaded files and notification pages are rewritten so that a Chinese region code
 * such as zh-rTW becomes a script tag, and the region is kept where the external_zh_lang string
 * resource is "1". FBtrackingStart must run and mFirebaseAnalytics must be assigned before any
 * tracking call, because the path helpers read resources and the cache directory through the
 * stored context and trackView uses the analytics field with no null check.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

public class TrackerManager {
	

	/**
	 * Name passed to the most recent successful trackView call; null means nothing has been sent
	 * yet or resetLastTrack cleared it.
	 */
	private static String lastTrackPath;

	/**
	 * Assigned from outside this class; trackView dereferences it directly, so a tracking call
	 * made before assignment throws NullPointerException.
	 */
	public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Context stored by FBtrackingStart; removeFile and trackingTemplateja use it to read the
     * external_zh_lang resource and the external cache directory.
     */
    private static Context managerContext;
	
	public static void FBtrackingStart(Context context) {
		managerContext = context;
	}
	
	/**
	 * Sends one event per run of equal names: splash, splash, settings, splash sends three events,
	 * not four.
	 */
	private static void trackView(String title) {
		if (lastTrackPath != null && lastTrackPath.equals(title)) {
			// 直近にトラックされたviewは連続してトラックしない
			return;
		}



        Bundle params = new Bundle();
        params.putString("category", title);
        mFirebaseAnalytics.logEvent("FB_send", params);

		log(title);
		// Recorded only after logEvent returns, so if logEvent throws, the same name is not
		// treated as already sent on the next call.
		lastTrackPath = title;
	}
	/**
	 * After this, the next tracking call is sent even if it repeats the previous name.
	 */
	public static void resetLastTrack(){
		lastTrackPath  = null;
	}
	
	
	
	/**
	 * Rewrites a template file path into a page name. For ".../template-foo/ja/index.html" the
	 * text after "/template-" is foo/ja/index.html, and titleHtml is inserted before its first
	 * slash, giving foo/titleHtml/ja/index.html. A path without "/template-" sends nothing.
	 */
	public static void trackingTemplateja(String pathname) {
		int start = pathname.indexOf("/template-");

		if (start != -1) {
			// The offset 10 is the length of "/template-", so the slice starts just after it.
			pathname = pathname.substring(start + 10,pathname.length());
			// The remainder must contain a slash; with none, last is -1 and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			int last = pathname.indexOf("/");
			pathname =  pathname.substring(0,last) +
					"/titleHtml" +
					pathname.substring(last,pathname.length());

			// With the resource set to "1" the region is kept (zh-rTW becomes zh-Hant_TW);
			// otherwise only the script is kept. Everything before the code is dropped:
			// foo/titleHtml/zh-rTW/a.html becomes zh-Hant/a.html.
			if(managerContext.getString(R.string.external_zh_lang).equals("1")){

				if(pathname.indexOf("zh-rTW") != -1){
					// 6 is the length of a code such as zh-rTW, so the kept text starts right
					// after the code.
					pathname = "zh-Hant_TW" + pathname.substring(pathname.indexOf("zh-rTW")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rHK") != -1){
					pathname = "zh-Hant_HK" + pathname.substring(pathname.indexOf("zh-rHK")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rCN") != -1){
					pathname = "zh-Hans_CN" + pathname.substring(pathname.indexOf("zh-rCN")+6, pathname.length());
				}


			}
			else{
				// Only this branch folds zh-rMO into zh-Hant; when the resource is "1", a zh-rMO
				// path is sent unchanged.
				if(pathname.indexOf("zh-rTW") != -1){
					pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rTW")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rMO") != -1){
					pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rMO")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rHK") != -1){
					pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rHK")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rHK") != -1){
					pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rHK")+6, pathname.length());
				}
				else if(pathname.indexOf("zh-rCN") != -1){
					pathname = "zh-Hans" + pathname.substring(pathname.indexOf("zh-rCN")+6, pathname.length());
				}


			}



			trackView(pathname);
		}
	}


	public static void trackingPageSplash(Activity a) {
		trackView(
                "splash"
		);
	}
	

	
	/**
	 * Builds <language>/external-app:<pkg>/app; with a Japanese default locale and pkg com.example
	 * this gives ja/external-app:com.example/app.
	 */
	public static void trackingOpenApp(String pkg) {
		trackView(
                Locale.getDefault().getLanguage() + "/external-app:" + pkg + "/app"
        );
	}
	public static void trackingOpenStore(String pkg) {
		trackView(
                Locale.getDefault().getLanguage() + "/external-app:" + pkg + "/store"
        );
	}
	/**
	 * Converts the file path into a locale-prefixed page name through removeFile, writes it to
	 * Logcat, then tracks it.
	 */
	public static void trackingPreload(String path) {
        String pathname = removeFile(path);
        Log.d("FirebaseAnalytics",pathname);
        trackView(
                pathname
        );

    }
	
	public static void trackingPageVicinity_map() {
		trackView(
                "vicinity_map"
        );
	}
	public static void trackingPageSearchList(String kwd) {
		trackView(
                "search/list/" + kwd
        );
	}
	public static void trackingPageSearchMap(String kwd) {
		trackView(
                "search/map/" + kwd
        );
	}
	
	
	/**
	 * This and the id-based methods below build <screen>/<id> names such as category/list/7; the
	 * id is printed in decimal, so the -1 that getCategoryID returns for a missing value gives
	 * category/list/-1.
	 */
	public static void trackingPageCategoryList(int id) {
		trackView(
                "category/list/" + String.valueOf(id)
        );
	}
	public static void trackingPageCategoryMap(int id) {
		trackView(
                "category/map/" + String.valueOf(id)
        );
	}
	public static void trackingPageDetail(int id) {
		trackView(
                "detail/" + String.valueOf(id)
        );
	}
	public static void trackingPageCoupon(int id) {
		trackView(
                "coupon/" + String.valueOf(id)
        );
	}
	public static void trackingPageNavi(int id) {
		trackView(
                "navi/" + String.valueOf(id)
        );
	}
	public static void trackingPageArrived(int id) {
		trackView(
                "arrived/" + String.valueOf(id)
        );
	}
	public static void trackingPageCamera(int id) {
		trackView(
                "camera/" + String.valueOf(id)
        );
	}
	public static void trackingPageMovie(int id) {
		trackView(
                "movie/" + id
        );
	}
	public static void trackingPageShare(int id) {
		trackView(
                "share/" + String.valueOf(id)
        );
	}
	public static void trackingPageCall(int id) {
		trackView(

                "call/" + String.valueOf(id)
        );
	}
	public static void trackingPageMap_app(int id) {
		trackView(
                "map_app/" + String.valueOf(id)
        );
	}
	public static void trackingPageWebsite(int id) {
		trackView(
                "website/" + String.valueOf(id)
        );
	}
	public static void trackingPageBookmarked(int id) {
		trackView(
                "bookmarked/" + String.valueOf(id)
        );
	}
	public static void trackingPageBookmarkDelete(int id) {
		trackView(
                "bookmark_delete/" + String.valueOf(id)
        );
	}
	public static void trackingPageTravel(int id) {
		trackView(
                "travel/" + String.valueOf(id)
        );
	}
	public static void trackingPageNavicon(int id) {
		trackView(
                "navicon/" + String.valueOf(id)
        );
	}
	public static void trackingPageTel(int id) {
		trackView(
                "tel/" + String.valueOf(id)
        );
	}
	public static void trackingPageEBrowserInfo(String url) {
		trackView("external-browser:" + url);
	}
	public static void trackingPageIBrowser(String url) {
		String purl;
		purl = removeWWWandHTTP(url);

		trackView("internal-browser/"  + purl);
	}

	public static void trackingPageBookmarkList() {
		trackView(
                "bookmark/list"
        );
	}
	public static void trackingPageBookmarkMap() {
		trackView(
			"bookmark/map"
		);
	}
	public static void trackingPageBookmark(int id) {
		trackView(
                "bookmark/" + String.valueOf(id)
        );
	}
	public static void trackingPageBookmarkEdit() {
		trackView("bookmark/edit");
	}
	public static void trackingPageCamera_taked(int id) {
		trackView(
                "camera_taked/" + String.valueOf(id)
        );
	}
	public static void trackingPageCamera_frameList() {
		trackView("camera_frame/list");
	}
	public static void trackingPageCamera_frameMap() {
		trackView("camera_frame/map");
	}
	public static void trackingPageCamera_photoList() {
		trackView(
                "camera_photo/list"
        );
	}
	public static void trackingPageCamera_photoMap() {
		trackView("camera_photo/map");
	}
	public static void trackingPagePhoto_preview(int id) {
		trackView(
                "photo_preview/" + String.valueOf(id)
        );
	}
	public static void trackingPageShare_photo(int id) {
		trackView(
                "share_photo/" + String.valueOf(id)
        );
	}
	public static void trackingPageSettings() {
		trackView("settings");
	}
	public static void trackingPageSettingsFacebook_login() {
		trackView("settings/facebook_login");
	}
	public static void trackingPageSettingsTwitter_login() {
		trackView("settings/twitter_login");
	}
	public static void trackingPageSettingsAbout() {
		trackView("settings/about");
	}
	
	public static void trackingPageSettingsWeibo_login() {
		trackView("settings/weibo_login");
	}
	
	
	public static void trackingOfflineCacheCategoryList() {
		trackView("cache/category_list");
	}
	/**
	 * Recorded under the cache path, so clearing the whole cache shows up as
	 * cache/category_list/all_delete.
	 */
	public static void trackingPageSettingsClear_cache() {
		trackView("cache/category_list/all_delete");
	}
	
	/**
	 * String.format renders a null category as the text null.
	 */
	public static void trackingOfflineCacheContentsList(String category) {
		trackView(String.format("cache/category_list/%s", category));
	}
	public static void trackingOfflineCacheContentsDownload(String category, String paramNameId) {
		trackView(String.format("cache/category_list/%s/%s/download", category, paramNameId));
	}
	public static void trackingOfflineCacheContentsDelete(String category, String paramNameId) {
		trackView(String.format("cache/category_list/%s/%s/delete", category, paramNameId));
	}
	public static void trackingOfflineCacheContentsAllDownload(String category) {
		trackView(String.format("cache/category_list/%s/all_download", category));
	}
	public static void trackingOfflineCacheContentsAllDelete(String category) {
		trackView(String.format("cache/category_list/%s/all_delete", category));
	}
	
	
	
	/**
	 * The public overload passes an empty string, so the name sent is notification/launch/ with a
	 * trailing slash.
	 */
	private static void trackingStartAppFromNotification(String paramNameId) {
		trackView(String.format("notification/launch/%s", paramNameId));
	}
	
	public static void trackingStartAppFromNotification() {
		trackingStartAppFromNotification("");
	}
	
	public static void trackingCloseNotificationModal() {
		// With no arguments String.format returns the fixed text, notification/close/.
		trackView(String.format("notification/close/"));
	}

	/**
	 * Push通知モーダル表示画面のURLをトラッキングする。ローカルファイルならトラッキング用のパスに変換し、外部URLならhttpプロトコルなし、www無しで設定
	 * @param url 表示画面URL
	 */
	public static void trackingMovePageNotificationModal(String url) {
		
		
		url = new String(url);
		
		// Local files go through removeFile and then the template rewrite: a file URL ending in
		// /template-foo/ja/x.html is sent as notification/foo/titleHtml/ja/x.html.
		if (url.startsWith("file:///") ){
			// 静的コンテンツ
			String urlpart = removeFile(url);
			// Cutting at "/template-" also drops the language prefix that removeFile put in front.
			int pos = urlpart.indexOf("/template-");
			if(pos != -1){
				urlpart = urlpart.substring(urlpart.indexOf("/template-"), urlpart.length());
			}

			if( urlpart.startsWith("/template-") ){
				urlpart = urlpart.replaceFirst("/template-", "");
			}
			// Only the first slash is replaced, so titleHtml lands between the template name and
			// the rest of the path.
			if( urlpart.indexOf("/") != -1 ){
				urlpart = urlpart.replaceFirst("/", "/titleHtml/");
			}
			trackView(String.format("notification/%s", urlpart));
		}
		else {
			// 外部リンク
			trackView(String.format("notification/%s", removeWWWandHTTP(url)));
		}
	}


	private static String removeWWWandHTTP( String url){
		int startpos = url.startsWith("http://") ? 0 : -1;
		int removeLength = 7;

		if(startpos == -1){

			startpos = url.startsWith("https://") ? 0 : -1;
			removeLength = 8;
		}

		if(startpos !=  -1){
			url = url.substring(removeLength, url.length());
		}
		if (url.startsWith("www.")){
			url = url.substring(4,url.length() );
		}
		return url;
	}
	
	
	
	private static void log(String log) {
	}



	private static String removeFile(String path){
		File cache_dir =  managerContext.getExternalCacheDir();

		String pathname;
		int pos = path.indexOf(cache_dir.getAbsolutePath());
		if(pos != -1) {
			// キャッシュ内のパス: 言語/バンドル名/ファイルパス
			String[] parts = path.replace(cache_dir.getAbsolutePath(), "").replace("file:///", "").split("/");
			String lang = parts[0];
			String bundleName = parts[1];

			String url = "";
			// Segments from index 2 onward are joined back with slashes to form the file path
			// inside the bundle.
			for(int jj = 0; jj < parts.length; jj++){
				if(jj >= 2){
					if(url.length() != 0){
						url += "/";
					}
					url += parts[jj];
				}
			}

			String m = "";
			// A bundle name with no hyphen leaves m empty, so the result starts with a slash, as
			// in /ja/guide/a.html.
			int pos2 = bundleName.lastIndexOf("-");
			if( pos2 != -1 ) {
				m = bundleName.substring(pos2 + 1, bundleName.length());
				bundleName = bundleName.substring(0, pos2);

				if( m.equals("rTW") || m.equals("rHK") || m.equals("rCN") ){
					int pos3 = bundleName.lastIndexOf("-");
					if( pos3 != -1 ) {
						m = bundleName.substring(pos3 + 1, bundleName.length()) + "-" + m;
						bundleName = bundleName.substring(0, pos3);
					}
				}
			}
			pathname = m + "/" + lang + "/" + bundleName + "/" + url;
		}
		else{
			pathname = path.replace("file:///","");
			// Outside the cache, a Chinese locale gets a region code such as zh-rTW so the rewrite
			// below can map it; other languages get only the language code, as in en/.
			Locale local = Locale.getDefault();
			if(local.getLanguage().equalsIgnoreCase("zh")){
				pathname = local.getLanguage() +"-r"+ local.getCountry() +"/" + pathname;
			}
			else{
				pathname = local.getLanguage() +"/" + pathname;
			}
		}



		if(managerContext.getString(R.string.external_zh_lang).equals("1")){

			if(pathname.indexOf("zh-rTW") != -1){
				pathname = "zh-Hant_TW" + pathname.substring(pathname.indexOf("zh-rTW")+6, pathname.length());
			}
			else if(pathname.indexOf("zh-rHK") != -1){
				pathname = "zh-Hant_HK" + pathname.substring(pathname.indexOf("zh-rHK")+6, pathname.length());
			}


		}
		else{
			if(pathname.indexOf("zh-rTW") != -1){
				pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rTW")+6, pathname.length());
			}
			else if(pathname.indexOf("zh-rHK") != -1){
				pathname = "zh-Hant" + pathname.substring(pathname.indexOf("zh-rHK")+6, pathname.length());
			}


		}


		// zh-rCN is handled after both branches, so it always becomes zh-Hans with no region,
		// unlike trackingTemplateja, which gives zh-Hans_CN when the resource is "1".
		if(pathname.indexOf("zh-rCN") != -1){
			pathname = "zh-Hans" + pathname.substring(pathname.indexOf("zh-rCN")+6, pathname.length());
		}



	return pathname;
	}

	/**
	 * Parses everything after the first "content_id=" as an int, so ...content_id=12 gives 12 and
	 * a URL without the key gives -1. Any text after the number, such as &x=1, makes parseInt
	 * throw NumberFormatException.
	 */
	public static int getDetailID(String url) {
		int start = url.indexOf("content_id=");
		int detail = -1;

		if (start != -1) {
			String content = url.substring(start,url.length());
			detail = Integer.parseInt(content.substring(content.indexOf("=") + 1, content.length()));
		}

		return detail;

	}


	/**
	 * Reads the value after "category_id=". If "sub_category" follows, only the text before it is
	 * taken and trailing non-digits are trimmed, so category_id=5&sub_category=2 gives 5. Without
	 * "sub_category" the whole rest must be a number. Returns -1 when the key is absent.
	 */
	public static int getCategoryID(String url) {
		int start = url.indexOf("category_id=");
		int catID = -1;

		if (start != -1) {
			String content = url.substring(start,url.length());
			content = content.substring(content.indexOf("=") + 1, content.length());
			int end = content.indexOf("sub_category");
			catID = Integer.parseInt(end == -1 ? content : content.substring(0, end).replaceAll("\\D+$", ""));
		}

		return catID;

	}


	/**
	 * Parses the category_id parameter exactly as getCategoryID does, so
	 * category_id=9&sub_category=1 gives 9 and a URL without the key gives -1.
	 */
	public static int getVideoID(String url) {
		int start = url.indexOf("category_id=");
		int videoID = -1;

		if (start != -1) {
			String content = url.substring(start,url.length());
			content = content.substring(content.indexOf("=") + 1, content.length());
			int end = content.indexOf("sub_category");
			videoID = Integer.parseInt(end == -1 ? content : content.substring(0, end).replaceAll("\\D+$", ""));
		}

		return videoID;

	}


}

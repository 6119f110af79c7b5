/*
 * Widget provider that builds one RemoteViews, with every layout, id and drawable looked up by
 * name, and applies it to all widget ids in the update. The icon falls back to the application
 * icon when there is no "popinfo_default_icon" drawable. The text comes from
 * ResourceHelper.getWidgetMessage. Tapping the background launches the app's launcher activity.
 * After the views are pushed, an UPDATE_WIDGET action is broadcast.
 */
package jp.quavalor.popinfo.sdk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import jp.quavalor.popinfo.sdk.common.ResourceHelper;

/**
 * pop@info SDKの基本ウィジェットです。<br>
 * 
 * 使用するにはAndroidManifest.xmlに設定してください。
 */
public final class PopinfoWidget extends AppWidgetProvider {

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceHelper.getResourceId(context, "popinfo_widget", "layout"));

		// デフォルトアイコンの設定
		int defaultImg = ResourceHelper.getResourceId(context, "popinfo_default_icon", "drawable");
		// A resource id of 0 means the named drawable was not found, so the app's own icon is
		// used.
		if (defaultImg == 0) {
			defaultImg = context.getApplicationInfo().icon;
		}
		rv.setImageViewResource(ResourceHelper.getResourceId(context, "icon", "id"), defaultImg);

		// メッセージの設定
		rv.setTextViewText(ResourceHelper.getResourceId(context, "message", "id"), ResourceHelper.getWidgetMessage(context));

		// 遷移設定
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated updates reuse one PendingIntent
		// and refresh its intent.
		rv.setOnClickPendingIntent(ResourceHelper.getResourceId(context, "background", "id"), pIntent);

		// The same RemoteViews is applied to every id, so all instances show identical content.
		manager.updateAppWidget(appWidgetIds, rv);
	  
		// ウィジェットの更新に合わせてintentを発行
		ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");

	}
	
}

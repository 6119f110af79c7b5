package jp.co.valralor.RocketBox;

import com.zalrotix.geopop.sdk.GeopopApplication;

/**
 * The running application: keeps the push target (URL or template page) between MainActivity,
 * TemplateDownloadTask and APNWebActivity, and whether the template still has to be checked.
 */
public class BaseApplication extends GeopopApplication {
	private static BaseApplication instance;

	private String url;
	private String template;
	private boolean toApnWebActivity;
	private boolean templateDownloadCheck;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean isToApnWebActivity() {
		return toApnWebActivity;
	}

	public void setToApnWebActivity(boolean toApnWebActivity) {
		this.toApnWebActivity = toApnWebActivity;
	}

	public boolean isTemplateDownloadCheck() {
		return templateDownloadCheck;
	}

	public void setTemplateDownloadCheck(boolean templateDownloadCheck) {
		this.templateDownloadCheck = templateDownloadCheck;
	}
}

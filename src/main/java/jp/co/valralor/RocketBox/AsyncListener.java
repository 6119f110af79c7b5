package jp.co.valralor.RocketBox;

/**
 * Told when an AsyncTask such as TemplateDownloadTask has finished.
 */
public interface AsyncListener {
	void postExecuteFinished(Boolean result);
}

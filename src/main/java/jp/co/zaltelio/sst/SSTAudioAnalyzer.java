/*
 * Loads a native library when the class is initialized. It exposes three native calls: init with a
 * rate, addTone returning bytes for a sample array and a length, and finish. It also holds a
 * settable listener.
 */
package jp.co.zaltelio.sst;

public class SSTAudioAnalyzer {
	static {
		System.loadLibrary("LanleBexManager");
	}
	
	public native void init(int rate);
	public native byte[] addTone(short[] data, int realSize);
	public native void finish();

	public interface Listener {
	}
	
	/**
	 * リスナーを登録する
	 * @param listener リスナー
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * 設定されているリスナー
	 */
	Listener listener;
	
}

package jp.quavalor.popinfo.sdk.data;

/**
 * A message as PopinfoMessageProvider keeps it.
 */
public class PopinfoMessage {

    public long id;
    public String title;
    public String content;
    public String contentType;
    public String url;
}

package jp.quavalor.popinfo.sdk.data;

/**
 * One name and value of a tracked event.
 */
public class PopinfoEventItem {

    public final String name;
    public final String value;

    public PopinfoEventItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

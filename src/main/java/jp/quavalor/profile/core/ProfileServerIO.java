package jp.quavalor.profile.core;

/**
 * The profile library's input and output with its server; Profile makes one at start, the
 * requests themselves go through HttpClient.
 */
public class ProfileServerIO {

    public ProfileServerIO() {
    }
}

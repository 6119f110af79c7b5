package jp.quavalor.profile.net;

/**
 * The profile server's protocol; Profile makes one at start, the requests themselves go through
 * HttpClient.
 */
public class ProfileServerProtocol {

    public ProfileServerProtocol() {
    }
}

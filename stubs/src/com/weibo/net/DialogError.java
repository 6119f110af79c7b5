// Stand-in for the Weibo SDK's DialogError: a failure of the sign-in dialog, which the stand-in never shows.
package com.weibo.net;

public class DialogError extends Exception {
}

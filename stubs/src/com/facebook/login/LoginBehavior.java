// Stand-in for the Facebook SDK's LoginBehavior: which sign-in UI a login uses.
package com.facebook.login;

public enum LoginBehavior {
    SSO_WITH_FALLBACK
}

// Stand-in for the Facebook SDK's Profile: the signed-in user's profile; the stand-in sign-in fetches none.
package com.facebook;

public class Profile {
}

/*
 * Four enum constants, named as intent keys, with no fields or methods.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

public enum APNIntentKey {
	REGISTRATION_ID,
	REFERER,
	URL,
	TEMPLATE,
}

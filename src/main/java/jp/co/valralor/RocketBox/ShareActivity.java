/*
 * Builds the share screen, where the user writes a post of limited length and turns Twitter,
 * Facebook and Weibo targets on or off before handing the text to ShareSubmitTask. onCreate works
 * out a character budget from the 140-character limit, less the hash tag, the extra share text,
 * the short URL and a photo link reserve, and enforces it with a length filter and a live counter.
 * The isTwitter, isFacebook and isWeibo flags are shared by the toggle listeners, the login
 * callbacks, onActivityResult and both submit paths. When a service has no stored login, turning
 * it on starts a login flow, and the flag only becomes true once that flow reports back.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.FileInputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class ShareActivity extends Activity{

    /**
     * Serves as both the item id and the order value of the submit menu item, and
     * onOptionsItemSelected switches on it.
     */
    private static final int MENU_SUBMIT = 0;
    
    /**
     * Only the Twitter OAuth screen is started with this code, but onActivityResult also passes
     * every result to the Facebook callback manager before checking it.
     */
    private static final int REQUEST_TWITTER_OAUTH = 0;
    
    /**
     * Starting budget; onCreate subtracts the fixed extras from it to get maxLength.
     */
    private static final int TWITTER_MAX_LENGTH = 140;
    /**
     * Reserved from the budget only when a photo item arrives in the "data" extra.
     */
    private static final int TWITPIC_URL_LENGTH = 26;
    private boolean isTwitter;
    
    private boolean isFacebook;
    private LoginManager loginManager;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    private ImageView twitterMark;
    private ImageView facebookMark;
    
    private String url;
    private int shareId;
    /**
     * Characters left for the user's own text after all reservations. It is never below 0, and it
     * is read both by the length filter and by the counter watcher.
     */
    private int maxLength;
    private EditText editText;
    private TextView textCount;
    private String shortUrl;
    private KokocameraItem data;
    private String thumbnailUrl;
    
    private Weibo weibo;
    private ImageView weiboMark;
    private boolean isWeibo;
    private boolean isWeiboAuth;
    private SharedPreferences pref;
    /**
     * Keys for the Weibo request parameters and for the Bundle that authorization returns.
     */
    private final static String KEY_TOKEN = "access_token";
    private final static String KEY_SOURCE = "source";
    private final static String KEY_UID = "uid";
    
    private String twitterHashTag;
    
    //ハッシュタグと追加で入る文字列の長さを最大140からマイナス
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Android 2.x系 ActionBar非表示
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // requestWindowFeature has to run before setContentView. That is why the custom title
            // is requested here and filled in with setFeatureInt only after the layout is set.
            this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }else{
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.share);
        
        //Android 2.x系 独自のActionBar作成
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.title);
            TitleRightLayout titleRightLayout = new TitleRightLayout(this);
            linearLayout.addView(titleRightLayout);
            titleRightLayout.addButton(getString(R.string.submit), new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // With no target selected, an alert is shown instead of submitting. The
                    // message depends on whether the weibo_use string is exactly "1", because
                    // matches requires a full match.
                    if(!isTwitter && !isFacebook && !isWeibo){
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareActivity.this);
                        if(getString(R.string.weibo_use).matches("1")){
                            alertDialog.setMessage(getString(R.string.share_alert_message2));
                        }else{
                            alertDialog.setMessage(getString(R.string.share_alert_message));
                        }
                        alertDialog.setPositiveButton(getString(R.string.ok), null);
                        alertDialog.create();
                        alertDialog.show();
                    }else{
                        // A photo item is passed as the second argument with four arguments in
                        // all. Otherwise the second argument is null and thumbnailUrl is appended
                        // as a fifth.
                        ShareSubmitTask task = new ShareSubmitTask(ShareActivity.this, isTwitter, isFacebook, isWeibo, twitterHashTag);
                        
                        if(data != null){
                            task.execute(editText.getText().toString(), data, shortUrl, url);
                        }else{
                            task.execute(editText.getText().toString(), null, shortUrl, url, thumbnailUrl);
                        }
                    }
                }
            });
        }

        TextView textTitle = (TextView)findViewById(R.id.subTitleText);
        textTitle.setText(R.string.share_title);
        
        maxLength = TWITTER_MAX_LENGTH;
        twitterHashTag = getString(R.string.twitter_hash_tag);

		// For example, a 4-character hash tag and a 10-character extra text take 4 + 1 separating
		// space + 10 = 15, leaving 125. Without a hash tag only the extra text is subtracted.
		if(twitterHashTag != null && twitterHashTag.length() > 0){
			maxLength -= twitterHashTag.length() + 1 + getString(R.string.rocketbox_share_additional_text).length();
		}else{
			maxLength -= getString(R.string.rocketbox_share_additional_text).length();
		}

        // Defaults to empty so that the submit task receives a non-null short URL even when the
        // extra is absent.
        shortUrl = "";
        
        Intent intent = getIntent();
        // Assumes the launching Intent carries extras, because bundle is dereferenced without a
        // null check.
        Bundle bundle = intent.getExtras();
        String title = "";
        if(bundle.getString("title") != null){
            title = " " + bundle.getString("title");
        }
        // Only a positive id is kept. Otherwise shareId stays 0, and onResume tracks that value.
        if(bundle.getInt("id") > 0){
            shareId = bundle.getInt("id");
        }
        if(bundle.getString("url") != null){
            url = bundle.getString("url");
        }
        if(bundle.getString("thumbnailUrl") != null){
            thumbnailUrl = bundle.getString("thumbnailUrl");
        }
        if(bundle.getString("shortUrl") != null){
            shortUrl = bundle.getString("shortUrl");
            // Reserves the URL plus one separating space, so a 20-character short URL costs 21.
            maxLength -= (shortUrl.length() + 1); //shortUrl
        }
        data = (KokocameraItem) getIntent().getSerializableExtra("data");
        if(data != null){
            // When a photo is attached, its title replaces the one from the extras, and the image
            // is loaded from the app's private file named after the item id.
            maxLength -= TWITPIC_URL_LENGTH;

            title = " " + data.title;
            FileInputStream fis = null;
            try {
                fis = this.openFileInput(data.id + ".jpg");
                // Sizes the buffer with available() and decodes the bytes in a single read. Any
                // failure is swallowed, so the picture view just stays in its layout state.
                byte[] b = new byte[fis.available()];
                fis.read(b);
                Bitmap bMap = BitmapFactory.decodeByteArray(b, 0, b.length);
                ImageView imageView = (ImageView) this.findViewById(R.id.picture);
                imageView.setImageBitmap(bMap);
                imageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (Exception ie) {
                }
            }
        }
        
        // Floors the budget at 0 so the counter never shows a negative number. With 0, the filter
        // rejects all typing.
        if(maxLength < 0){
            maxLength = 0;
        }
        
        editText = (EditText)findViewById(R.id.editText);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Remaining count = maxLength minus the current length, floored at 0. With
                // maxLength 125 and 30 characters typed, it shows 95.
                int len = editText.length();
                len = maxLength - len;
                if(len < 0)
                    len = 0;
                textCount.setText(String.valueOf(len));
            }
            @Override
            public void afterTextChanged(Editable s){
            }
        });
        
        // The watcher reads textCount only when text changes, so assigning it after the listener
        // is registered still works. The first value shown is the full budget.
        textCount = (TextView)findViewById(R.id.textCount);
        textCount.setText(String.valueOf(maxLength));
        
        // Selects the whole text and then collapses the selection so the cursor sits at position
        // 0.
        editText.setSelection(0, editText.length());
        editText.setSelection(0);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        //Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        callbackManager = CallbackManager.Factory.create();
        // Login results arrive through callbackManager, which onActivityResult feeds. Success
        // turns Facebook on and its mark lit, while cancel or error turns both off.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("ShareActivity", "Success");
                        isFacebook = true;
                        facebookMark.setImageResource(R.drawable.share_facebook_on);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("ShareActivity", "Cancel");
                        isFacebook = false;
                        facebookMark.setImageResource(R.drawable.share_facebook_off);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("ShareActivity", "onError");
                        isFacebook = false;
                        facebookMark.setImageResource(R.drawable.share_facebook_off);
                    }

                    private void showAlert() {
                    }
                });
        
        // Only logs token changes. onResume starts it, onDestroy stops it.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,AccessToken currentAccessToken) {
                Log.d("ShareActivity", "Changed");
            }
        };
        
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };
        
        twitterMark = (ImageView)findViewById(R.id.twitterMark);
        // The starting Twitter state is the boolean stored under the twitter string key, false if
        // nothing is stored.
        isTwitter = pref.getBoolean(getString(R.string.twitter), false);
        if(isTwitter){
            twitterMark.setImageResource(R.drawable.share_twitter_on);
        }else{
            twitterMark.setImageResource(R.drawable.share_twitter_off);
        }
        twitterMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning Twitter on without a stored login opens TwitterOauthActivity and leaves
                // the mark unchanged. onActivityResult then reloads the flag and the mark from
                // preferences.
                isTwitter = !isTwitter;
                if(isTwitter){
                    if (pref.getBoolean(getString(R.string.twitter), false)) {
                        twitterMark.setImageResource(R.drawable.share_twitter_on);
                    }else{
                        Intent intent = new Intent(getApplicationContext(), TwitterOauthActivity.class);
                        startActivityForResult(intent, REQUEST_TWITTER_OAUTH);
                    }
                    //Twitterのアカウント設定画面に行く
                }else{
                    twitterMark.setImageResource(R.drawable.share_twitter_off);
                }
            }
        });
        
        facebookMark = (ImageView)findViewById(R.id.facebookMark);
        // Facebook starts enabled only if the SDK already holds a current access token.
        isFacebook = AccessToken.getCurrentAccessToken() == null ? false : true;
        if(isFacebook){
            facebookMark.setImageResource(R.drawable.share_facebook_on);
        }else{
            facebookMark.setImageResource(R.drawable.share_facebook_off);
        }
        facebookMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If turning Facebook on finds no access token, the flag is reset to false and a
                // publish-permission login starts. Only the login callback's onSuccess sets it
                // true again.
                isFacebook = !isFacebook;
                if(isFacebook){
                    if(AccessToken.getCurrentAccessToken() != null){
                        facebookMark.setImageResource(R.drawable.share_facebook_on);
                    }else{
                        isFacebook = false;
                        LoginManager manager = getLoginManager();
                        manager.setDefaultAudience(DefaultAudience.FRIENDS);
                        // SSO_WITH_FALLBACK tries the native single sign-on first and falls back
                        // to a web dialog.
                        manager.setLoginBehavior(LoginBehavior.SSO_WITH_FALLBACK);
                        manager.logInWithPublishPermissions(ShareActivity.this, Arrays.asList("publish_actions"));
                    }
                }else{
                    facebookMark.setImageResource(R.drawable.share_facebook_off);
                }
            }
        });

        // Weibo support exists only when weibo_use is "1". Its mark is created in code, reuses
        // facebookMark's layout params and is appended to postSelectLayout.
        if(getString(R.string.weibo_use).matches("1")){
            weibo = Weibo.getInstance();
            
            weibo.setupConsumerConfig(getString(R.string.weibo_consumer_key),
            		getString(R.string.weibo_consumer_secret));
            weibo.setRedirectUrl(getString(R.string.weibo_callback_url));
            
            isWeiboAuth = false;
            
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.postSelectLayout);
            weiboMark = new ImageView(getApplicationContext());
            weiboMark.setLayoutParams(facebookMark.getLayoutParams());
            isWeibo = pref.getBoolean(getString(R.string.weibo), false);
            if(isWeibo){
                weiboMark.setImageResource(R.drawable.share_weibo_on);
            }else{
                weiboMark.setImageResource(R.drawable.share_weibo_off);
            }
            weiboMark.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWeibo = !isWeibo;
                    if(isWeibo){
                        // Turning Weibo on with a stored flag just lights the mark. Otherwise
                        // isWeibo is reset to false and the authorization dialog opens, and
                        // WeiboLoginDialogListener sets the final state.
                        if (pref.getBoolean(getString(R.string.weibo), false)) {
                            isWeiboAuth = false;
                            weiboMark.setImageResource(R.drawable.share_weibo_on);
                        }else{
                            isWeibo = false;
                            isWeiboAuth = true;
                            weibo.authorize(ShareActivity.this, new WeiboLoginDialogListener());
                        }
                    }else{
                        isWeiboAuth = false;
                        weiboMark.setImageResource(R.drawable.share_weibo_off);
                    }
                }
            });
            linearLayout.addView(weiboMark);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(data != null){
            // Photo shares are tracked by the item id, link shares by shareId.
            TrackerManager.trackingPageShare_photo(data.id);
        }else{
            TrackerManager.trackingPageShare(shareId);
        }
        TrackerManager.trackingPageSettings();
        if(accessTokenTracker == null) Log.d("----------------------","");
        
        // Checking isTracking avoids starting the tracker twice, since onResume runs on every
        // return to the screen.
        if(accessTokenTracker != null && !accessTokenTracker.isTracking()){
            accessTokenTracker.startTracking();
            Log.d("ShareActivity", "startTracking");
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The action-bar submit item is only added from Honeycomb on. Older devices use the
        // title-bar button built in onCreate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Added with SHOW_AS_ACTION_IF_ROOM, so the item may land in the overflow menu when
            // the action bar is narrow.
            MenuItem item = menu.add(0, MENU_SUBMIT, MENU_SUBMIT, R.string.submit);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
                    | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_SUBMIT:
                // Repeats the title-bar button's submit logic. Both paths must stay alike so old
                // and new devices behave the same.
                if(!isTwitter && !isFacebook && !isWeibo){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareActivity.this);
                    if(getString(R.string.weibo_use).matches("1")){
                        alertDialog.setMessage(getString(R.string.share_alert_message2));
                    }else{
                        alertDialog.setMessage(getString(R.string.share_alert_message));
                    }
                    alertDialog.setPositiveButton(getString(R.string.ok), null);
                    alertDialog.create();
                    alertDialog.show();
                }else{
                    ShareSubmitTask task = new ShareSubmitTask(ShareActivity.this, isTwitter, isFacebook, isWeibo, twitterHashTag);
                    if(data != null){
                        task.execute(editText.getText().toString(), data, shortUrl, url);
                    }else{
                        task.execute(editText.getText().toString(), null, shortUrl, url, thumbnailUrl);
                    }
                }
                break;
            // The Up arrow enabled in onCreate just closes the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every result goes to the Facebook callback manager first, without which the Facebook
        // login callbacks would never fire. Only then is the Twitter request code handled.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case REQUEST_TWITTER_OAUTH:
                // The flag comes from the stored preference, not from resultCode. Backing out of
                // the OAuth screen therefore leaves Twitter off unless a login was already saved.
                isTwitter = pref.getBoolean(getString(R.string.twitter), false);
                if(isTwitter){
                    twitterMark.setImageResource(R.drawable.share_twitter_on);
                }else{
                    twitterMark.setImageResource(R.drawable.share_twitter_off);
                }
                break;
        }
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Pairs with startTracking in onResume. profileTracker is also stopped here.
        if(accessTokenTracker != null){
            accessTokenTracker.stopTracking();
            Log.d("SharaActivity", "stopTracking");
        }
        if(profileTracker != null){
            profileTracker.stopTracking();
        }
    }
    
    /**
     * Fetches the LoginManager singleton lazily on first use and caches it in the field.
     */
    LoginManager getLoginManager(){
        if(loginManager == null){
            loginManager = LoginManager.getInstance();
        }
        return loginManager;
    }
    
    /**
     * Handles the Weibo authorization dialog. On a valid session it saves the session, marks Weibo
     * as authorized in preferences and then looks up the user's display name.
     */
    private class WeiboLoginDialogListener implements WeiboDialogListener {

        @Override
        public void onComplete(Bundle values) {
            // The weibo preference is committed before any network call, so if the uid or name
            // lookup fails, the exception is only logged and Weibo still ends up enabled.
            if (weibo.isSessionValid()) {
                WeiboSession.save(weibo, getApplicationContext());
                // Reads the same default preferences as the activity's pref field, through a local
                // variable that hides it.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putBoolean(getString(R.string.weibo), true).commit();
                WeiboParameters weiboParam = new WeiboParameters();
                String uid = null;
                String user_name = null;
                // The first request sends the app key as source and the token returned by the
                // dialog.
                weiboParam.add(KEY_SOURCE, Weibo.getAppKey());
                weiboParam.add(KEY_TOKEN, values.getString(KEY_TOKEN));
                JSONObject json = null;
                try {
                    json = new JSONObject(weibo.request(getApplicationContext(),
                            getString(R.string.weibo_get_uid_url), weiboParam,
                            "GET", weibo.getAccessToken()));
                    uid = json.getString("uid");
                    // The uid is added to the same parameter set, so the users/show request
                    // carries source, token and uid.
                    weiboParam.add(KEY_UID, uid);

                    json = new JSONObject(weibo.request(getApplicationContext(),
                            getString(R.string.weibo_users_show_url), weiboParam,
                            "GET", weibo.getAccessToken()));
                    user_name = json.getString("name");

                    // The display name is stored under the weibo_user key only if both requests
                    // and both JSON reads succeed.
                    pref.edit().putString(getString(R.string.weibo_user), user_name).commit();
                } catch (Exception e) {
                    Log.d("WeiboLoginDialogListener", e.toString());
                }
                // Re-reads the flag just committed above, so in this branch it comes back true and
                // the mark turns on.
                isWeibo = pref.getBoolean(getString(R.string.weibo), false);
                if(isWeibo){
                    weiboMark.setImageResource(R.drawable.share_weibo_on);
                }else{
                    weiboMark.setImageResource(R.drawable.share_weibo_off);
                }
            } else {
                // 認証失敗
                weiboMark.setImageResource(R.drawable.share_weibo_off);
            }
        }
        /**
         * Nothing happens on cancel or error. isWeibo was already reset to false before the dialog
         * opened, and the mark was never lit, so Weibo stays off.
         */
        @Override
        public void onCancel() {
        }
        @Override
        public void onError(DialogError e) {
        }
        @Override
        public void onWeiboException(WeiboException e) {
        }
    }
}

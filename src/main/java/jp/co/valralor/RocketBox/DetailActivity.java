/*
 * Shows the details of one BoxItem received in the launching intent. onCreate fills the text
 * views, hides sections whose data is empty, and sets up buttons that open a map, the dialer, a
 * browser, video playback, navigation and a bundled image. Bookmarks are stored through
 * SQLiteDatabaseManager and appear in one of two places, chosen by API level: custom title-bar
 * buttons below Honeycomb, or action-bar menu items from Honeycomb on. onResume and
 * onPrepareOptionsMenu re-read the stored bookmark ids, so the shown toggle follows the database
 * rather than the last click. String resources holding "1" or "0" switch between build-specific
 * variants.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class DetailActivity extends Activity {
	/**
	 * Item shown by this screen, taken from the "data" extra. Many of its string fields are read
	 * with length() without a null check, so they must be non-null; only spotTitle and otherImage
	 * are checked for null.
	 */
	private BoxItem data;
	/**
	 * The two title-bar bookmark buttons are created only below Honeycomb; on newer devices both
	 * stay null, which is why every use of them sits behind the same version check.
	 */
	private LinearLayout btnBookmark;
	private LinearLayout btnBookmarkDone;
	/**
	 * When true, the navigation section is hidden whatever sensors the device has.
	 */
	private boolean hiddenNavigation;
	

    // 各文字の後にU+FEFFを挟み、任意の位置で折り返せるようにする
    public static String appendZWidthSpaceToString(String string) {
        char[] character = string.toCharArray();
        StringBuilder builder = new StringBuilder();

        for (char c : character) {
            builder.append(c);
            builder.append('\uFEFF');
        }

        return builder.toString();
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise the window throws; the
        // custom title layout itself can only be applied after the content view is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
		setContentView(R.layout.detail);
		
		data = (BoxItem) getIntent().getSerializableExtra("data");
		hiddenNavigation = getIntent().getBooleanExtra("hiddenNavigation", false);
		
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		// Titleを設定
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
    		
    		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title);
    		
    		TitleRightLayout rightLayout = new TitleRightLayout(this);
    		titleLayout.addView(rightLayout);
    		
    		// A value of "1" gives coloured text buttons; any other value gives icon buttons. Only
    		// the icon variant sends the bookmark tracking event.
    		if (getString(R.string.custom_bookmark_string_enable).equals("1")) {
    			// カスタムブックマーク文字列
    			// ブックマークボタン
    			btnBookmark = rightLayout.addButton(getString(R.string.bookmark_button_text),
    					getResources().getInteger(R.integer.bookmark_background_color),
    					getResources().getInteger(R.integer.bookmark_text_color), new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        			    	long ret = SQLiteDatabaseManager.insertBookmark(getApplicationContext(), data);
        			    	// A result of -1 means the insert failed; the buttons are swapped only
        			    	// on success.
        			    	if (ret != -1) {
        			    		btnBookmark.setVisibility(View.GONE);
        			    		btnBookmarkDone.setVisibility(View.VISIBLE);
        						if (!getString(R.string.bookmark_added_message).equals("")) {
        							Toast.makeText(DetailActivity.this, 
        									getResources().getString(R.string.bookmark_added_message), 
        									Toast.LENGTH_SHORT).show();
        						}
        			    	}
        				}
        			});
    			
    			// ブックマーク済みボタン
    			btnBookmarkDone = rightLayout.addButton(getString(R.string.bookmark_button_text),
    					getResources().getInteger(R.integer.bookmark_done_background_color),
    					getResources().getInteger(R.integer.bookmark_text_color), new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					int ret = SQLiteDatabaseManager.deleteBookmark(getApplicationContext(), data.id);
    					// The delete returns the number of rows removed, so 0 leaves the buttons
    					// unchanged.
    					if (ret != 0) {
    						btnBookmarkDone.setVisibility(View.GONE);
    						btnBookmark.setVisibility(View.VISIBLE);
    					}
    				}
    			});
    		} else {
    			// アイコン
        		// ブックマークボタン
        		btnBookmark = rightLayout.addButton(R.drawable.title_icon_bookmark, 
        				new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					long ret = SQLiteDatabaseManager.insertBookmark(getApplicationContext(), data);
    			    	if (ret != -1) {
    			    		btnBookmark.setVisibility(View.GONE);
    			    		btnBookmarkDone.setVisibility(View.VISIBLE);
    			    		if (!getString(R.string.bookmark_added_message).equals("")) {
    		    		    	Toast.makeText(DetailActivity.this, 
    		    		    			getResources().getString(R.string.bookmark_added_message), 
    		    		    			Toast.LENGTH_SHORT).show();
    			    		}
    			    		
    			        	// Tracker (Event: ブックマーク)
    			        	TrackerManager.trackingPageBookmarked(data.id);
    			    	}
    				}
    			});
        		
            	// ブックマーク済みボタン
        		btnBookmarkDone = rightLayout.addButtonFill(R.drawable.title_icon_bookmark_done,
        				new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// When the naratabi flag is "1", tapping the bookmarked icon does nothing,
        				// so a bookmark cannot be removed from this screen.
        				if (DetailActivity.this.getString(R.string.customize_for_naratabi).equals("0")) {
        					int ret = SQLiteDatabaseManager.deleteBookmark(getApplicationContext(), 
        						  data.id);
        					if (ret != 0) {
        						btnBookmarkDone.setVisibility(View.GONE);
        						btnBookmark.setVisibility(View.VISIBLE);
        					}
        				}
        			}
        		});
    		}
        }
		
		TextView subTitleText = (TextView)findViewById(R.id.subTitleText);
		subTitleText.setText(data.title);
		
		TextView catchyCopy = (TextView)findViewById(R.id.catchyCopy);
		// Each optional field follows the same pattern: if it is empty, its view is set to GONE so
		// that no blank row takes up space.
		if (data.catchyCopy.length() > 0) {
			catchyCopy.setText(data.catchyCopy);
		} else {
			catchyCopy.setVisibility(View.GONE);
		}
		
		TextView outline = (TextView)findViewById(R.id.outline);
		if (data.outline.length() > 0) {
			outline.setText(appendZWidthSpaceToString(data.outline));
		} else {
			outline.setVisibility(View.GONE);
		}
		
		TextView itemTitle = (TextView)findViewById(R.id.itemTitle);
		if (data.title.length() > 0) {
			itemTitle.setText(appendZWidthSpaceToString(data.title));
		} else {
			itemTitle.setVisibility(View.GONE);
		}
		
		// The naratabi variant also shows the spot title and the phone number as text rows; the
		// other variant shows only the address. The views in this block are turned VISIBLE rather
		// than hidden, so the layout presumably starts with them hidden.
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			// spotTitle, address, building, floor -> address building floorF
			// tel -> 電話番号
			TextView itemPlace = (TextView)findViewById(R.id.itemPlace);
			if (data.spotTitle != null) {
				itemPlace.setVisibility(View.VISIBLE);
				itemPlace.setText(appendZWidthSpaceToString(getString(R.string.place_).concat(data.spotTitle)));
			}
			TextView itemAddress = (TextView)findViewById(R.id.itemAddress);
			if (data.address.length() > 0) {
				itemAddress.setVisibility(View.VISIBLE);
				
				// Joins the parts with spaces and adds "F" to the floor. For example, address "1-2
				// Main", building "Tower" and floor "3" give "1-2 Main Tower 3F".
				String address = data.address;
				if (data.building.length() > 0) {
					address = address + " " + data.building;
				}
				if (data.floor.length() > 0) {
					address = address + " " + data.floor + "F";
				}
				itemAddress.setText(appendZWidthSpaceToString(getString(R.string.address_).concat(address)));
			}
			TextView itemTelephone = (TextView)findViewById(R.id.itemTelephone);
			if (data.tel.length() > 0) {
				itemTelephone.setVisibility(View.VISIBLE);
				itemTelephone.setText(appendZWidthSpaceToString(getString(R.string.telephone_).concat(data.tel)));
			}
		} else {
			// address, floor, building -> 住所
			TextView itemAddress = (TextView)findViewById(R.id.itemAddress);
			if (data.address.length() > 0) {
				itemAddress.setVisibility(View.VISIBLE);
				
				String address = data.address;
				if (data.building.length() > 0) {
					address = address + " " + data.building;
				}
				if (data.floor.length() > 0) {
					address = address + " " + data.floor + "F";
				}
				itemAddress.setText(appendZWidthSpaceToString(getString(R.string.address_).concat(address)));
			}
		}
		
		TextView businessHours = (TextView)findViewById(R.id.businessHours);
		if (data.businessHours.length() > 0) {
			businessHours.setText(appendZWidthSpaceToString(getString(R.string.business_hours_).concat(data.businessHours)));
		} else {
			businessHours.setVisibility(View.GONE);
		}
		TextView closeDate = (TextView)findViewById(R.id.closeDate);
		if (data.closeDate.length() > 0) {
			closeDate.setText(appendZWidthSpaceToString(getString(R.string.close_date_).concat(data.closeDate)));
		} else {
			closeDate.setVisibility(View.GONE);
		}
		TextView entranceFee = (TextView)findViewById(R.id.entranceFee);
		if (data.entranceFee.length() > 0) {
			entranceFee.setText(appendZWidthSpaceToString(getString(R.string.entrance_fee_).concat(data.entranceFee)));
		} else {
			entranceFee.setVisibility(View.GONE);
		}
		
		// ナビゲーション
		final FrameLayout sectionNavigation = (FrameLayout)findViewById(R.id.sectionNavigation);
		 // The click handler is attached even when the section is hidden below, which does no harm
		 // because a GONE view cannot be tapped.
		 Button btnNavigation = (Button)findViewById(R.id.btnNavigation);
		 btnNavigation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
					intent.putExtra("data", data);
					startActivity(intent);
				}
		    });
		 
		SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null || hiddenNavigation) {
			sectionNavigation.setVisibility(View.GONE);
		} else {
			// Navigation needs an orientation sensor. If the list is empty or null, the section is
			// hidden.
			List<Sensor> sensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if (sensor == null || sensor.size() <= 0) {
				sectionNavigation.setVisibility(View.GONE);
			}
		}
		
		// 住所
		FrameLayout sectionAddress = (FrameLayout)findViewById(R.id.sectionAddress);
		if (data.address.length() > 0) {
			Button btnAddress = (Button)findViewById(R.id.btnAddress);
			// A non-empty address_button_name resource replaces the composed address as the button
			// label.
			if ((getString(R.string.address_button_name) != null) && (getString(R.string.address_button_name).length() > 0)) {
				btnAddress.setText(getString(R.string.address_button_name));
			} else {
				String address = data.address;
				if (data.building.length() > 0) {
					address = address + " " + data.building;
				}
				if (data.floor.length() > 0) {
					address = address + " " + data.floor + "F";
				}
				btnAddress.setText(appendZWidthSpaceToString(address));
			}
			btnAddress.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View arg0)
	            {
	            	// %f prints six decimals, so a latitude of 34.5 becomes "34.500000". The title
	            	// is URL-encoded and used as the pin label in the geo query.
	            	String urlString = String.format(
                		"geo:0,0?q=%f,%f(%s)",
                	    data.latitude,
                	    data.longitude,
                	    URLEncoder.encode(data.title));  
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                	startActivity(intent);
                	
                	// Tracker (Event: こんなときはナビを起動)
                	TrackerManager.trackingPageMap_app(data.id);
	            }
	        });
		} else {
			sectionAddress.setVisibility(View.GONE);
		}
		
		// 電話番号
		FrameLayout sectionTel = (FrameLayout)findViewById(R.id.sectionTel);
		if (data.tel.length() > 0) {
			Button btnTel = (Button)findViewById(R.id.btnTel);
			if ((getString(R.string.telephone_button_name) != null) && (getString(R.string.telephone_button_name).length() > 0)) {
				btnTel.setText(getString(R.string.telephone_button_name));
			} else {
				btnTel.setText(data.tel);
			}
			btnTel.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View arg0)
	            {
	                // ACTION_DIAL only opens the dialer with the number filled in; the user still
	                // has to place the call.
	                Intent intent = new Intent(Intent.ACTION_DIAL, 
	            		Uri.parse("tel:".concat(data.tel)));
	                startActivity(intent);
                	
                	// Tracker (Event: こんなときは電話を起動)
                	TrackerManager.trackingPageCall(data.id);
	            }
	        });
		} else {
			sectionTel.setVisibility(View.GONE);
		}
		
		// ナラタビとおのみちのみ
		if (getString(R.string.customize_for_naratabi).equals("1") 
				|| getString(R.string.customize_for_onomichi).equals("1")) {
			// 公式ウェブサイト
			FrameLayout sectionWebsite = (FrameLayout)findViewById(R.id.sectionWebsite);
	    	if (data.pcUrl.length() > 0) {
		        // Only http and https addresses show the website section; any other scheme keeps
		        // it in its default state.
		        if ((data.pcUrl.startsWith("http://")) || (data.pcUrl.startsWith("https://"))) {
		        	sectionWebsite.setVisibility(View.VISIBLE); 
					Button btnWebsite = (Button)findViewById(R.id.btnWebsite);
					btnWebsite.setOnClickListener(new View.OnClickListener()
			        {
			            @Override
			            public void onClick(View arg0)
			            {
			            	// A PDF is opened through an online document viewer by adding the raw
			            	// URL as a query parameter; any other URL goes straight to a browser.
			            	if (data.pcUrl.endsWith(".pdf")) {
		            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + data.pcUrl)));
			            	} else {
			            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl)));
			            	}
		                	
		                	// Tracker (Event: 公式サイト)
		                	TrackerManager.trackingPageWebsite(data.id);
			            }
			        });
		        }
	    	}
		}
		
		{
			String other_image_filename = data.otherImage;
			// The section appears only when the other_image_view flag is "1" and the item names an
			// image file. sectionOtherImage is null-checked, but btnOtherImage is not.
			if (getString(R.string.other_image_view).equals("1")
					&& other_image_filename != null
					&&  other_image_filename.length() > 0) {
				FrameLayout sectionOtherImage = (FrameLayout)findViewById(R.id.sectionOtherImage);
				if (sectionOtherImage != null) {
					sectionOtherImage.setVisibility(View.VISIBLE); 
				}
				Button btnWebsite = (Button)findViewById(R.id.btnOtherImage);
				btnWebsite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						File templateDir = getTemplateDir();
						String filename = String.format("file://%s/%s", templateDir.toString(), data.otherImage);
						Intent intent = new Intent(getApplicationContext(), WebActivity.class);
						intent.putExtra("url", filename);
						startActivity(intent);
						
						// Tracker (Event: 公式サイト)
						TrackerManager.trackingPageWebsite(data.id);
					}
				});
			}
		}
        
        {
        	WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        	Display display = wm.getDefaultDisplay();
        	// Display.getWidth returns the screen width in pixels for the current orientation, and
        	// this value sizes the thumbnail.
        	int width = display.getWidth();
        	
	        final ImageView img_ = (ImageView)findViewById(R.id.thumbnail);
	        final ImageView img2_ = (ImageView)findViewById(R.id.thumbnailOver);
	        final ProgressBar progress_ = (ProgressBar)findViewById(R.id.progress);
	        // 16:9で画面幅いっぱいに表示
	        LayoutParams lp = new LayoutParams(width, width * 9 / 16);
	        img_.setLayoutParams(lp);  
	        // The overlay gets its own copy of the params. Sharing one instance between two views
	        // would tie their layouts together.
	        img2_.setLayoutParams(new LayoutParams(img_.getLayoutParams()));
	        final ImageView img;
	        ImageView img2;
	        final ProgressBar progress;
	        // Final copies are needed because the anonymous click listener below can only capture
	        // final locals.
	        img = img_;
	        img2 = img2_;
	        progress = progress_;
	        if (data.videoDataUrl.length() > 0) {
	        	img.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View arg0)
	        		{
		        		String url = data.videoDataUrl;
		        		int id = data.id;
		    	    	Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
		    	    	intent.putExtra("url", url);
		    	    	intent.putExtra("id", id);
		    	    	startActivity(intent);
	        		}
	        	});
	        } else {
	        	// With no video, the overlay view is passed to the download task as null.
	        	img2 = null;
	        }

	        String imgUrlString = data.thumbnailLarge;
	        if (imgUrlString.length() > 0) {
            	ImageDownloadTaskOver task;
            	task = new ImageDownloadTaskOver(img, img2, progress);
            	task.execute(imgUrlString);
	        }
        }
		
	    // クーポン
	    if (data.extraUrl.length() > 0 && data.extraUrl.indexOf("coupon") != -1) {
	    	Toast.makeText(this, getString(R.string.is_coupon), Toast.LENGTH_SHORT).show();
	    }
	}
	
	
    @Override
    protected void onResume() {
    	super.onResume();

    	// Runs again on every return to this screen, so a bookmark changed elsewhere is reflected
    	// here. On Honeycomb and later the menu handles this in onPrepareOptionsMenu instead.
    	if (SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()).indexOf(data.id) != -1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                btnBookmark.setVisibility(View.GONE);
                btnBookmarkDone.setVisibility(View.VISIBLE);
            }
    	} else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                btnBookmarkDone.setVisibility(View.GONE);
                btnBookmark.setVisibility(View.VISIBLE);
            }
    	}
    	
    	// Tracker (Screen: 詳細)
    	TrackerManager.trackingPageDetail(data.id);
    }
    
    
	/**
	 * These ids double as the order values passed to menu.add. Because items sort by order, each
	 * id equals its item's position, which lets onPrepareOptionsMenu use the id as a getItem
	 * index.
	 */
	private final static int MENU_WEBSITE = 0;
	private final static int MENU_SHARE = 1;
	private final static int MENU_COUPON = 2;
	private final static int MENU_BOOKMARK = 3;
	private final static int MENU_BOOKMARK_DONE = 4;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    // The bookmark items exist only on Honeycomb and later; below that, positions 3 and 4 are
	    // never looked up.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	menu.add(0, MENU_BOOKMARK, 3, R.string.bookmark)
	    		.setIcon(R.drawable.title_icon_bookmark)
	    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	menu.add(0, MENU_BOOKMARK_DONE, 4, R.string.bookmark_done)
	    		.setIcon(R.drawable.menu_icon_bookmark_done)
	    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    menu.add(0, MENU_WEBSITE, 0, R.string.website)
	    	.setIcon(R.drawable.menu_icon_website);
	    menu.add(0, MENU_SHARE, 1, R.string.share)
	    	.setIcon(R.drawable.menu_icon_share);
	    menu.add(0, MENU_COUPON, 2, R.string.coupon)
	    	.setIcon(R.drawable.menu_icon_coupon);
	    	
	    return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

    	// 公式サイト
    	boolean getItem0 = ((data.pcUrl.length() > 0) 
    			&& (getString(R.string.customize_for_naratabi).equals("0"))
    			&& ((data.pcUrl.startsWith("http://")) || (data.pcUrl.startsWith("https://"))));
    	menu.getItem(MENU_WEBSITE).setVisible(getItem0);

    	// クーポンURL
    	boolean getItem2 = ((data.extraUrl.length() > 0) 
    			&& ((data.extraUrl.startsWith("http://")) || (data.extraUrl.startsWith("https://"))));
    	menu.getItem(MENU_COUPON).setVisible(getItem2);

    	// ブックマーク追加
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// Exactly one of the two bookmark items is visible, depending on whether data.id
	    	// appears among the stored bookmark ids.
	    	if (SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()).indexOf(data.id) != -1) {
	    		menu.getItem(MENU_BOOKMARK).setVisible(false);
	    		menu.getItem(MENU_BOOKMARK_DONE).setVisible(true);
	    	} else {
	    		menu.getItem(MENU_BOOKMARK).setVisible(true);
	    		menu.getItem(MENU_BOOKMARK_DONE).setVisible(false);
	    	}
	    }
	    
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
	    switch (item.getItemId()) {
	    // The Up arrow enabled in onCreate simply closes this screen.
	    case android.R.id.home:
	    	finish();
	    	break;
	    case MENU_WEBSITE:
        	if (data.pcUrl.endsWith(".pdf")) {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + data.pcUrl));
        		startActivity(intent);
        	} else {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl)));
        	}
        	
        	// Tracker (Event: 公式サイト)
        	TrackerManager.trackingPageWebsite(data.id);
	    	break;
	    case MENU_COUPON:
	    	// The outer Intent copy-constructs the inner one, so the result targets
	    	// CouponActivity.
	    	Intent intent = new Intent(new Intent(getApplicationContext(), CouponActivity.class));
	    	intent.putExtra("url", data.extraUrl);
	    	intent.putExtra("id", data.id);
	    	startActivity(intent);
	    	break;
	    case MENU_BOOKMARK:
	    	long ret = SQLiteDatabaseManager.insertBookmark(getApplicationContext(), data);
	    	if (ret != -1) {
				if (!getString(R.string.bookmark_added_message).equals("")) {
			    	Toast.makeText(this, 
			    			getResources().getString(R.string.bookmark_added_message), 
			    			Toast.LENGTH_SHORT).show();
				}
				
	        	// Tracker (Event: ブックマーク)
	        	TrackerManager.trackingPageBookmarked(data.id);
	    	}
	    	// invalidateOptionsMenu exists only from Honeycomb on, which is safe here because this
	    	// item is added only on those versions. It reruns onPrepareOptionsMenu to swap the
	    	// icons, even when the insert failed.
	    	invalidateOptionsMenu();

        	break;
	    case MENU_BOOKMARK_DONE:
	    	// Mirrors the title-bar rule: the naratabi build never deletes a bookmark.
	    	if (this.getString(R.string.customize_for_naratabi).equals("0")) {
	    		SQLiteDatabaseManager.deleteBookmark(getApplicationContext(), data.id);
	    		invalidateOptionsMenu();
	    	}
	    	break;
	    case MENU_SHARE:
	    	// The base URL is joined without a separator, so it must end with "/". For example, id
	    	// 42 gives "<base>content/show-details/id/42". Shortening runs asynchronously; if no
	    	// base URL is set, sharing opens directly with only the title and id.
	    	if (getString(R.string.rocketbox_general_site_url) != null 
	    			&& getString(R.string.rocketbox_general_site_url).length() > 0) {
	    		String generalUrl = getString(R.string.rocketbox_general_site_url) 
	    				+ "content/show-details/id/" 
	    				+ String.valueOf(data.id);

	        	// Make ShortenedURL by Bit.ly
	        	new BitlyRequestTask(this).execute(generalUrl);
	    	} else {
		    	Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
		    	shareIntent.putExtra("title", data.title);
		    	shareIntent.putExtra("id", data.id);
		    	startActivity(shareIntent);
	    	}
	    	break;
	    }
	    return true;
	}
	
    /**
     * Opens the share screen with both the shortened and full URLs plus the large thumbnail URL,
     * which the direct share path in onOptionsItemSelected does not supply.
     */
    public void doAction(String shortenedUrl, String generalUrl) {
    	Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
    	shareIntent.putExtra("title", data.title);
    	shareIntent.putExtra("id", data.id);
    	shareIntent.putExtra("shortUrl", shortenedUrl);
    	shareIntent.putExtra("url", generalUrl);
    	shareIntent.putExtra("thumbnailUrl", this.data.thumbnailLarge);
    	startActivity(shareIntent);
    }
    
    
    private File getTemplateDir() {
		String base;
        boolean mExternalStorageAvailable = false;
        // External storage must be mounted before getExternalCacheDir is used; otherwise the app's
        // internal files directory is the base.
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            mExternalStorageAvailable = true;
        }
        if (mExternalStorageAvailable == true) {
            base = getExternalCacheDir().toString() + "/";
        } else {
            base = getFilesDir().toString() + "/";
        }

		String unique_name;
		Locale locale=Locale.getDefault();
		String contryCode;
		String city = "";
		// Chinese locales also add the country, in resource-qualifier style: zh_TW gives
		// "template-zh-rTW". Every other language uses only the language code, for example
		// "template-ja".
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			contryCode = "-r" + locale.getCountry();
			city = "template-".concat(locale.getLanguage()).concat(contryCode);
			city = "template-".concat(locale.getLanguage()).concat(contryCode);
		} else {
			city = "template-" + locale.getLanguage();
			city = "template-" + locale.getLanguage();
		}
        unique_name = city;
		// This only builds the path; the directory is not checked for existence or created here.
		File templatePath=new File(base + unique_name);
		return templatePath;
    }
}

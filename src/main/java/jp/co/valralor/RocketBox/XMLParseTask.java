/*
 * Reads a local external-apps XML file into a list of four-string arrays, one per external-app
 * element, and checks through PackageManager whether a package is installed. Each array holds the
 * element's id attribute, its scheme-string text, and the package-name and store-url text, which
 * are read only while an android element is open. parseXML returns null if the file is null or
 * cannot be opened. If parsing fails partway, it returns the entries collected up to that point.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XMLParseTask {
	static protected final String XML_EXTERNAL_APPS = "external-apps";
	static protected final String XML_EXTERNAL_APP = "external-app";
	static protected final String XML_SCHEME_STRING = "scheme-string";
	static protected final String XML_ANDROID = "android";
	static protected final String XML_PACKAGE_NAME = "package-name";
	static protected final String XML_STORE_URL = "store-url";

	public XMLParseTask(){
	}

	public ArrayList<String[]> parseXML( File file ){
		ArrayList<String[]> retBoxItemList = null;
		String[] parseString = null;
		FileInputStream input = null;
		// Set by an android start tag and cleared at its end tag, so package-name and store-url
		// elsewhere are ignored.
		boolean isAndroid = false;
		XmlPullParser parser;
		int eventType;

		if( file == null ){
			return null;
		}

		try{
			input = new FileInputStream( file );

			parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");
			eventType = parser.getEventType();
		}catch(Exception e ){
			closeInput( input );
			return null;
		}

		while( eventType != XmlPullParser.END_DOCUMENT ){
			try{
				String tag = parser.getName();

				switch( eventType ){
					//XML解析開始
					case XmlPullParser.START_DOCUMENT:
						retBoxItemList = new ArrayList<String[]>();

						break;
					//外部アプリの要素
					case XmlPullParser.START_TAG:
						if( tag.equalsIgnoreCase(XML_EXTERNAL_APPS) ){
							break;
						}else if( tag.equalsIgnoreCase(XML_EXTERNAL_APP) ){
							// Layout: [0] id, [1] scheme string, [2] Android package name, [3]
							// store URL; missing parts stay null.
							parseString = new String[4];
							parseString[0] = parser.getAttributeValue(null, "id");
							isAndroid = false;
						}else if( tag.equalsIgnoreCase(XML_SCHEME_STRING) ){
							// Assumes an open external-app; a scheme-string outside one throws and
							// ends parsing.
							parseString[1] = parser.nextText();
						}else if( tag.equalsIgnoreCase(XML_ANDROID)){
							isAndroid = true;
						}

						// A separate check from the chain above, because package-name and
						// store-url are nested inside android after isAndroid has been set.
						if( tag.equalsIgnoreCase(XML_PACKAGE_NAME) ){
							if( isAndroid ){
								parseString[2] = parser.nextText();
							}
						}else if( tag.equalsIgnoreCase(XML_STORE_URL)){
							if( isAndroid ){
								parseString[3] = parser.nextText();
							}
						}

						break;

					case XmlPullParser.END_TAG:
						if( tag.equalsIgnoreCase( XML_EXTERNAL_APP ) ){
							// The finished entry is added only when its external-app element
							// closes.
							retBoxItemList.add( parseString );

							parseString = null;
						}else if( tag.equalsIgnoreCase(XML_ANDROID) ){
							isAndroid = false;
						}

						break;

					default:
						break;

				}
				eventType = parser.next();
			}catch(Exception e ){
				// Any exception stops the loop, and the partly filled list is still returned.
				break;
			}
		}

		closeInput( input );

		return retBoxItemList;
	}

	private void closeInput( FileInputStream input ){
		if( input == null ){
			return;
		}
		try{
			input.close();
		}catch(Exception e ){
		}
	}



	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, so true
	 * means the lookup succeeded.
	 */
	public boolean isInstalledApp( Context context, String packageName ){
		try {
			PackageManager pm = context.getPackageManager();

			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}

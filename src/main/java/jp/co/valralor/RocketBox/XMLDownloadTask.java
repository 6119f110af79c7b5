/*
 * Keeps a locale-specific XML file in local storage and downloads it again only when the server's
 * Last-Modified date is newer than the local file. The constructor chooses the base directory.
 * onPreExecute builds the per-locale directory name and records the full path in preferences.
 * doInBackground creates the directory, checks the network, compares the dates and saves the new
 * file. m_FileDir is set only in onPreExecute, so createDirectory, the download and getXmlFile
 * depend on that step having run first.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class XMLDownloadTask extends AsyncTask<String, Integer, Integer>{
	private Context m_Context = null;
	private String m_DirName = null;
	private File m_FileDir = null;
	private Locale m_Locale = null;
	private String m_DownloadDir = null;

	public XMLDownloadTask(Context context ){
		m_Context = context;
		// The external cache is used when external storage is mounted; otherwise the app's
		// internal files directory is used.
		if( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED ) )
			m_DirName = context.getExternalCacheDir().toString() + "/";
		else
			m_DirName = context.getFilesDir().toString() + "/";
	}

	@Override
	protected void onPreExecute() {
		SharedPreferences sharedPref = m_Context.getSharedPreferences("sapporo_pref", Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefEditor = sharedPref.edit();

	    m_Locale = Locale.getDefault();

	    // Chinese locales also include the country, so zh_TW gives "download-zh-rTW", while en_US
	    // gives only "download-en".
	    if(m_Locale.getLanguage().equalsIgnoreCase("zh")){
	    	m_DownloadDir = "download-" + m_Locale.getLanguage() + "-r" + m_Locale.getCountry();
	    }else{
		    m_DownloadDir = "download-" + m_Locale.getLanguage();
	    }
		m_FileDir = new File( m_DirName + m_DownloadDir );

		// The full directory path, such as base + "download-en", is saved as download_dir in the
		// "sapporo_pref" preferences.
		prefEditor.putString("download_dir", m_DirName + m_DownloadDir );
		prefEditor.commit();
	}


	@Override
	protected Integer doInBackground(String... params) {
		createDirectory();
		if( isNetworkCheck() == true){
			// The date check makes one request for the headers, and downloadXML makes a second
			// request for the body.
			if( getDateModify( m_Context.getString( R.string.download_xml_url)) == true){
				downloadXML( m_Context.getString(R.string.download_xml_url));
			}
		}
		// The result is always null, and onPostExecute does nothing with it.
		return null;
	}

	@Override
	protected void onPostExecute(final Integer success) {
	}

	private void createDirectory(){
		File file = new File(m_FileDir.getParent(), m_FileDir.getName());

		if(file.exists() == false ){
			file.mkdirs();
		}
	}

	protected boolean isNetworkCheck(){
		ConnectivityManager cm = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// A public Wi-Fi connection counts as no network, so nothing is downloaded over it.
		if( PublicWifi.isPublicWifi(m_Context) )
			return false;

		return netInfo != null;
	}

	private boolean downloadXML( String downloadUrl ){
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet( downloadUrl );

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// Return values of this method are ignored by doInBackground.
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return false;
			}

			// The stream is closed after saving even when saveXML fails.
			InputStream iStream = httpResponse.getEntity().getContent();

			try {
				saveXML( iStream );
			} finally {
				iStream.close();
			}

		} catch (Exception e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// Also reached after a swallowed exception, so true does not prove the file was written.
		return true;
	}

	private boolean saveXML( InputStream input ){
		// The file sits inside the locale directory and takes that directory's name, for example
		// download-en/download-en.xml.
		File file = new File( m_FileDir.getAbsoluteFile(), m_FileDir.getName() + ".xml" );

		if(file.exists()){
			// The old file is deleted before writing, so a failed copy leaves only a partial file
			// or none.
			file.delete();
		}
		file.getParentFile().mkdirs();

		FileOutputStream os = null;
		try {
			byte[] buf = new byte[1024];
			int n;
			os = new FileOutputStream( file );

			// Copies the response in blocks of 1024 bytes until read returns -1.
			while( (n = input.read(buf)) != -1 ){
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			return false;
		}finally {
			if( os != null ){
				try {
					os.close();
				} catch (Exception e) {};
			}
		}

		return true;
	}


	//前のxmlから更新されているかをチェックする
	private boolean getDateModify( String rawUrl ){
		HttpURLConnection connection = null;
		Date lastModifiedDate = null;

		try {
			URL url = new URL( rawUrl );

			connection = (HttpURLConnection)url.openConnection();

			// Any status other than 200 returns false, so no download happens.
			if( connection.getResponseCode() == 200 ){
				String lastModified = connection.getHeaderField("Last-Modified");
				// Parses the HTTP date layout, for example "Tue, 15 Nov 1994 08:12:31 GMT", in GMT
				// with US English day and month names.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US);
				dateFormat.setTimeZone( TimeZone.getTimeZone("GMT"));
				dateFormat.setCalendar(new GregorianCalendar());

				// A missing Last-Modified header always triggers a download.
				if( lastModified != null )
					lastModifiedDate = dateFormat.parse(lastModified);
				else
					return true;
			}else{
				return false;
			}
		}catch (IOException e){
			// Connection or date-parsing failures also return true, forcing a download attempt.
			return true;
		}catch( ParseException e){
			return true;
		}finally{
			if( connection != null )
				connection.disconnect();
		}

		File file = new File( m_FileDir.getAbsoluteFile(), m_FileDir.getName() + ".xml" );
		// File.lastModified returns 0 when the file does not exist, so the local date becomes the
		// epoch and any server date is newer.
		long fileLastModified = file.lastModified();
		Date fileLastModifiedDate = new Date( fileLastModified );

		Log.d("server-modify", lastModifiedDate.toString() );
		Log.d("lient-modify", fileLastModifiedDate.toString() );

		//ローカルXMLよりダウンロードしたXMLの更新日のほうが新しかったらtrue
		return lastModifiedDate.compareTo(fileLastModifiedDate) > 0;
	}

	/**
	 * Gives the same path saveXML writes to; it is valid only after onPreExecute has set
	 * m_FileDir.
	 */
	public File getXmlFile(){
		return new File( m_FileDir.getAbsoluteFile(), m_FileDir.getName() + ".xml" );
	}
}

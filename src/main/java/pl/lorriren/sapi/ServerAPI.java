/*
 * Wraps the shop's REST service as a lazily created singleton. Every catalogue, purchase, login
 * and account call goes through getSome, which checks the stored online preference, builds a URL
 * from the base address and path segments, and sends a GET or JSON POST through one shared
 * thread-safe HttpClient. It then wraps the parsed JSON in a Result. Connection and login changes
 * are broadcast to registered SerwerStatusChanged listeners, and the instance can itself be one of
 * them to show toasts. The inner SerwerSynchro holds login state and the server-side product list,
 * caching the list in a private file plus a timestamp preference; Test checks reachability and
 * keeps a daemon thread re-testing after quiet periods until ReleaseResources clears the
 * singleton.
 */
package pl.lorriren.sapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import pl.lorriren.activities.LibraryActivity;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.drm.DRM;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.prod.SimpleProduktInfo;
import pl.lorriren.runonce.OnceActionRunner;
import pl.lorriren.runonce.SetAllProductsDisplayed;
import pl.lorriren.structs.CCData;
import pl.lorriren.structs.CodeStatus;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Kategoria;
import pl.lorriren.structs.OpisPair;
import pl.lorriren.structs.Part;
import pl.lorriren.structs.Result;
import pl.lorriren.structs.ResultVoucher;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;

/**
 * Implements SerwerStatusChanged so that setAutoToastHandler can register the instance as its own
 * listener, with StateChanged below turning statuses into toasts.
 */
public class ServerAPI implements StaticResourceReleaser, SerwerStatusChanged
{
	public final static int PRESS_MAIN_KAT_ID = 1014;
	public final static int EBOOK_MAIN_KAT_ID = 1015;
	public final static int AUDIOBOOK_MAIN_KAT_ID = 1033;
	public final static int DEFAULT_SEARCH_LIMIT = 10;
	
	
	/**
	 * Singleton slot; ReleaseResources sets it back to null, which also tells the session-support
	 * thread to stop at its next due check.
	 */
	private static ServerAPI me = null;
	/**
	 * Static because getImage is static; once an image request times out it stays true, so later
	 * images come from the alternate converter host until ReleaseResources or a new instance
	 * resets it.
	 */
	private static boolean switchToReserveImageSerwer = false;

	private HttpClient httpclient;
	/**
	 * Decided once in the constructor from the compile target; when true, getSome adds the
	 * provider header to every request and MSISDN auto-login becomes possible.
	 */
	private boolean sendMSISDNHeaders = false;
	
	/**
	 * Set true by any getSome call that fully parses a response body, and cleared by Disconnect,
	 * by a failed Test, or when no active network is found.
	 */
	private boolean conected = false;
	

	/**
	 * Partner ids in priority order for getPartnerParameter: a positive id read from the device
	 * file wins, then a positive prio2, then the id chosen for the build.
	 */
	private int devicePartnerId = -1;
	private int prio2 = -1;
	private int buildPartnerId = CompilationOwner.PARTNER_NEXTO;
	
	/**
	 * Listeners called in insertion order by notifyStateChanged; addSerwerChangeListener keeps the
	 * list free of duplicates.
	 */
	private List<SerwerStatusChanged> statCh;
	private SerwerSynchro synchro;
	
	public static final String SYNCHRONAME = "synchroname";
	/**
	 * 25 * 60 * 1000 = 1,500,000 ms without any server response, after which the session-support
	 * thread calls Test again.
	 */
	public static final long SESSION_TIME_DIFT = 25*60*1000; //25 minut
	/**
	 * Used for both the connect timeout and the socket read timeout of the shared HttpClient, in
	 * milliseconds.
	 */
	public static final int TIMEOUT = 30000;  //30s
	public static final String BASEURL = "https://www.shop.example/rest/";
	
	/**
	 * Time in ms of the last response body, stamped by regenareteSession; a value of 0 makes the
	 * session thread's age check pass at its next wake-up.
	 */
	private long lastSessionUpdate;
	/**
	 * At most one background thread started by Test; ReleaseResources interrupts it and drops the
	 * reference.
	 */
	private Thread sessionSuport;
	private ConnectivityManager cm;
	
	private ServerAPI()
	{
		lastSessionUpdate = 0;
		sessionSuport = null;
		// Connectivity service behind the WiFi, mobile and active-network checks.
		cm = (ConnectivityManager)ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		HttpParams httpParameters = new BasicHttpParams();
		
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		
		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		
		httpclient = new DefaultHttpClient(cm, httpParameters);
			
		// The static image-host flag is reset each time a new singleton is built.
		switchToReserveImageSerwer = false;
		// Must run before any request, since getPartnerParameter reads the ids set here.
		findPartnerId();
		
		// The listener list has to exist before SerwerSynchro is created, because its constructor
		// calls notifyStateChanged when a cached product list is loaded.
		statCh = new ArrayList<SerwerStatusChanged>();
		synchro = new SerwerSynchro();
		
		// Only the one compile target that getHeaderForMSISDN maps gets the provider header.
		if (LuncherActivity.COMPLIE_FOR == CompilationOwner.COMPILE_PLUS)
			sendMSISDNHeaders = true;
		else
			sendMSISDNHeaders = false;
	}
	
	public boolean isMSISDNHeaderSet()
	{
		return sendMSISDNHeaders;
	}
	
	/**
	 * Writes the flag that getSome checks before every request; false makes all requests return
	 * null and broadcast CANNOTONLINE.
	 */
	public void setCanOnlinePreference(boolean online)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
    	SharedPreferences.Editor preferencesEditor = preferences.edit();
    					
    	preferencesEditor.putBoolean("onlinePreference", online);
    	preferencesEditor.commit();
   	}
	
	
	/**
	 * Defaults to true when the flag was never stored.
	 */
	public boolean isCanOnlinePreference()
	{
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
    	return preferences.getBoolean("onlinePreference", true);
		
   	}
	
	/**
	 * Value for the provider request header; empty whenever header sending is off or the compile
	 * target has no mapped value.
	 */
	private String getHeaderForMSISDN()
	{
		if (!isMSISDNHeaderSet())
			return "";
		else
		{
			switch(LuncherActivity.COMPLIE_FOR)
			{
				case CompilationOwner.COMPILE_PLUS:
				{
					return "PLUS";
				}
				default:
				{
					return "";
				}
			}
		}
		
	}
	/**
	 * Picks the build's partner id from the compile target, then tries the device-side override
	 * file.
	 */
	private void findPartnerId()
	{
		
		if (LuncherActivity.COMPLIE_FOR == CompilationOwner.COMPILE_WP)
		{
			buildPartnerId = CompilationOwner.PARTNER_WP;
		}
		else if (LuncherActivity.COMPLIE_FOR == CompilationOwner.COMPILE_SAMSUNG)
		{
			buildPartnerId = CompilationOwner.PARTNER_SAMSUNG;
		}
		else if (LuncherActivity.COMPLIE_FOR == CompilationOwner.COMPILE_MANTA)
		{
			buildPartnerId = CompilationOwner.PARTNER_MANTA;
		}
		else
		{
			buildPartnerId = CompilationOwner.PARTNER_NEXTO;
		}
		
		try
		{
			File f = new File("/system/etc/nextomobile/partner_id");
			if (f.exists())
			{
				BufferedReader reader = new BufferedReader(new FileReader(f));
				
				// Only the first line is read and trimmed; an empty file (readLine gives null), a
				// non-number or any read error falls into the catch and leaves the device id at
				// -1.
				String temp = reader.readLine().trim();
				devicePartnerId = Integer.parseInt(temp);
			}
			else
				devicePartnerId = -1;
		}
		catch(Exception e)
		{
			devicePartnerId = -1;
		}
	}
	
	/**
	 * True only when the active network is of WiFi type; no active network gives false.
	 */
	public boolean isWiFiConected()
	{
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}
	
	/**
	 * True only when the active network is mobile data; this is one half of the MSISDN auto-login
	 * condition.
	 */
	public boolean isGSMConected()
	{
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE)
			return true;
		else
			return false;
	}

	

	
	
	/**
	 * Clears the singleton and the static image flag so the next getInstance starts fresh;
	 * interrupting sessionSuport wakes it from sleep, and the resulting exception ends its loop.
	 */
	public void ReleaseResources() 
	{
		switchToReserveImageSerwer = false;
		me = null;
		
		if (sessionSuport != null)
		{
			sessionSuport.interrupt();
			sessionSuport = null;
		}
		
	}
	public SerwerSynchro getSynchroManager()
	{
		return synchro;
	}
	/**
	 * Example: device file id 12 gives "12"; with no file and prio2 at -1 the build's partner id
	 * is sent. Ids of 0 or below count as absent.
	 */
	private String getPartnerParameter()
	{
		return devicePartnerId > 0 ? String.valueOf(devicePartnerId) : prio2 > 0 ? String.valueOf(prio2) : String.valueOf(buildPartnerId);
	}

	
	/**
	 * Builds the instance on first use; after ReleaseResources the next call constructs a new one,
	 * rereading the partner file and the cached synchronization list.
	 */
	public static ServerAPI getInstance()
	{
		if (me  == null)
			me = new ServerAPI();
			
    	return me;
	}
	public static boolean isInstanceExist()
	{
		return me != null;
	}
	
	/**
	 * Has a side effect: with no active network it clears conected and logs the synchronizer out,
	 * which broadcasts LOGOUT if a user was logged in.
	 */
	public boolean isActiveInternetConnection()
	{
		boolean re = true;
	
	
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null)
			re = true;
		else
		{
			re = false;
			conected = false;
			synchro.LogOut();
		}
		
		return re;
	}
	
	
	/**
	 * Only re-checks the network while already marked connected, so a false value stays false
	 * until a request gets a parsed response or Test succeeds.
	 */
	public boolean isConnected()
	{
		if (!conected)
			return conected;
		else
		{
			conected = isActiveInternetConnection();
			return conected;
		}
	}

	/**
	 * Registers or removes this instance as a listener so that its StateChanged shows toasts.
	 */
	public void setAutoToastHandler(boolean set)
	{
		if (set)
			addSerwerChangeListener(this);
		else
			removeSerwerChangeListener(this);
		
	}
	public void addSerwerChangeListener(SerwerStatusChanged statCh)
	{
		if (!this.statCh.contains(statCh))
			this.statCh.add(statCh);
		
	}
	
	public void removeSerwerChangeListener(SerwerStatusChanged statCh)
	{
		this.statCh.remove(statCh);
	}
	
	/**
	 * Builds "Android,<sdk>,<manufacturer>,<model>" and URL-encodes it, so commas become %2C and
	 * spaces become +, keeping the whole string one path segment.
	 */
	private String getSourceData()
	{
		String source_data = "Android," + Build.VERSION.SDK +"," + Build.MANUFACTURER+ ","+ Build.MODEL;	
		
		return URLEncoder.encode(source_data);
	}
	
	/**
	 * Email and password are trimmed and URL-encoded into path segments, followed by the partner
	 * id; the whole JSON reply is returned.
	 */
	private Result tryRegister(String mail, String haslo)
	{
		return getSome(false,"user/registration", URLEncoder.encode(mail.trim())+ "/" + URLEncoder.encode(haslo.trim()) +
				"/" + getPartnerParameter(), null, true);
	}
	
	/**
	 * The buy endpoints share one path layout: product data first, then the partner id, then the
	 * encoded device description from getSourceData.
	 */
	public Result tryBuyCC(int product_id)
	{
		Result result = getSome(false, "product/buy/cc", product_id + "/"+ getPartnerParameter() + "/" + getSourceData(), null, true);

		return result;
	}
	
	public Result externalPay(int payment_method, String transaction_id, int product_id)
	{
		Result result = getSome(false, "product/buy/external", payment_method + "/" + 
				transaction_id + "/" + product_id + "/"+ getPartnerParameter()+ "/" +
				 getSourceData() , null, true);
		
		return result;
	}
	
	public Result tryBuy(int id)
	{
		Result result = getSome(false, "product/buy/bypoints", id + "/"+ getPartnerParameter() + "/" + getSourceData(), null, true);
		
		return result;
	}
	
	/**
	 * Returns null when getSome gives null or the reply has no JSON object. A status of 0 reads
	 * msg, id and type from data, and a missing field leaves the ones not yet read at null, 0 and
	 * 0. Any other status is wrapped unchanged.
	 */
	public ResultVoucher tryBuyVoucher(String voucherCode)
	{
		Result result = getSome(false, "product/buy/byvoucher", URLEncoder.encode(voucherCode) + "/"+ getPartnerParameter() + "/" + getSourceData(), null, true);
		ResultVoucher resultV = null;
		
		if (result != null)
		{
			JSONObject obj = (JSONObject)result.getObject();
			String msg = null;
			int id = 0;
			int type = 0;
			
			if (obj != null)
			{
				if (result.getKodStatusu() == 0)
				{
					try
					{
						msg = obj.getJSONObject("data").getString("msg");
						id = obj.getJSONObject("data").getInt("id");
						type = obj.getJSONObject("data").getInt("type");
					}
					catch (JSONException e) 
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
					resultV = new ResultVoucher(result.getKodStatusu(), msg, (JSONObject)result.getObject(), type, id);
				}
				else
					resultV = new ResultVoucher(result);
			}
		}

		return resultV;
	}
	
	/**
	 * Only queries when logged in; returns null otherwise, or when the reply lacks data.expDate or
	 * data.lastDigits.
	 */
	public CCData getCCData()
	{
		CCData data = null;
		
		if (getSynchroManager().isLoged())
		{
			Result result = getSome(false, "user/cc-info", "", null, true);

			if (result != null)
			{
				JSONObject obj = (JSONObject)result.getObject();
				
				if (obj != null)
				{
					try 
					{
							data = new CCData(obj.getJSONObject("data").getString("expDate"), obj.getJSONObject("data").getInt("lastDigits"));
						
					}
					catch (JSONException e) 
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		}
		
		return data;
	}
	
	
	/**
	 * Maps the category array to Kategoria objects by index. An entry that fails to parse leaves a
	 * null slot, so callers must expect null elements as well as a null array when no data came
	 * back.
	 */
	public Kategoria[] getKategorie(int typ)
	{
		Kategoria[] kat = null;

		Result result = getSome(false, "category/get", typ + "/"+ getPartnerParameter(), null, false);
		
		if (result == null)
			return kat;
		
		JSONArray obj = (JSONArray)result.getObject();
		
		if (obj == null)
			return kat;
		
		kat = new Kategoria[obj.length()];
		int i;
		for (i=0;i<obj.length();i++)
		{
			try 
			{
						kat[i] = new Kategoria(
								obj.getJSONObject(i).getInt("id"), 
								obj.getJSONObject(i).getString("name"),
								obj.getJSONObject(i).getInt("position"));
			
			} 
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
		return kat;
	}
	
	
	/**
	 * Sends category, offset, limit, sort column and direction as path segments. Each parsed entry
	 * is saved as soon as it is built, and an entry that fails leaves a null slot.
	 */
	public SimpleProduktInfo[] getProdukty(int kat, int od, int limit, int kolumn, int dir)
	{
		SimpleProduktInfo[] spi;
		Result result = getSome(false, "product/get", kat + "/" + od + "/" + limit + "/" + kolumn + "/" + dir + "/1/" + getPartnerParameter(), null, false);
			
		if (result == null)
			spi = null;
		else
		{
			JSONArray obj = (JSONArray)result.getObject();
			if (obj == null)
				spi = null;
			else
			{
				spi = new SimpleProduktInfo[obj.length()];

				for (int i=0;i<obj.length();i++)
				{
					try 
					{
							// Only id and last modification date come from the reply; group id,
							// group title and order date get the placeholders -1, empty and -1.
							spi[i] = new SimpleProduktInfo(obj.getJSONObject(i).getInt("id"),
									-1, "",obj.getJSONObject(i).getLong("lastModyficationDate"), -1L);
							spi[i].Save();
						
						
					} 
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		}
		
		return spi;
	}
	
	/**
	 * Delegates with DEFAULT_SEARCH_LIMIT, 10 results.
	 */
	public SimpleProduktInfo[] getSearch(String fraza)
	{
		return getSearch(fraza, DEFAULT_SEARCH_LIMIT);
	}
	
	public SimpleProduktInfo[] getSearch(String fraza, int limit)
	{
		SimpleProduktInfo[] spi = null;
		
		// The phrase is trimmed and URL-encoded into one path segment; a null Result or missing
		// data array gives a null result.
		Result result = getSome(false, "product/search", URLEncoder.encode(fraza.trim()) + "/"+limit+"/1/" + getPartnerParameter(), null, false);
		
		if (result != null)
		{
			JSONArray obj = (JSONArray)result.getObject();
			if (obj != null)
			{
				spi = new SimpleProduktInfo[obj.length()];
		
				for (int i=0;i<obj.length();i++)
				{
					try 
					{
							spi[i] = new SimpleProduktInfo(obj.getJSONObject(i).getInt("id"),
									-1, "",obj.getJSONObject(i).getLong("lastModyficationDate"), -1L);
							spi[i].Save();
						
					} 
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		}
		return spi;
	}

	/**
	 * A katId of 0 or below sends -1 in its place, e.g. limit 5 and katId 0 give
	 * "5/-1/os/1/<partner>".
	 */
	public SimpleProduktInfo[] getRecommended(int limit, int katId)
	{
		SimpleProduktInfo[] spi;
		
		String args;
		
		if (katId > 0)
			args = limit +"/" + katId + "/os/1/" + getPartnerParameter();
		else
			args = limit +"/-1/os/1/" + getPartnerParameter();
		
		Result result = getSome(false, "product/get/recommended/random", args, null, false);

		if (result == null)
			spi = null;
		else
		{
			JSONArray obj = (JSONArray)result.getObject();
			
			if (obj == null)
				spi = null;
			else
			{
				spi = new SimpleProduktInfo[obj.length()];
	
				for (int i=0;i<obj.length();i++)
				{
					try 
					{
							spi[i] = new SimpleProduktInfo(obj.getJSONObject(i).getInt("id"),
									-1, "",obj.getJSONObject(i).getLong("lastModyficationDate"), -1L);
							spi[i].Save();
						
						
					} 
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		}
		
		return spi;
	}
	
	/**
	 * Fetches the logged-in user's owned products for Synchronize, keeping group id and title,
	 * last modification and, when present, order date.
	 */
	private SimpleProduktInfo[] getUserProducts()
	{
		SimpleProduktInfo[] spi;
		Result result;
		
			result = getSome(false, "user/products/1", "", null, false);
		
		if (result == null)
			spi = null;
		else
		{
			
			JSONArray obj = (JSONArray)result.getObject();
			if (obj == null)
				spi = null;
			else
			{
				spi = new SimpleProduktInfo[obj.length()];
				
				for (int i=0;i<obj.length();i++)
				{
					int id;
					try 
					{
						id = obj.getJSONObject(i).getInt("id");
						int idGroup = obj.getJSONObject(i).getInt("idGroup");
						String groupName = obj.getJSONObject(i).getString("idGroupTitle");
						long lastmod = obj.getJSONObject(i).getLong("lastModyficationDate");
						
						// orderDate is optional in the reply; when it is missing it stays -1 and
						// the entry is still kept.
						long orderDate = -1;
						
						try
						{
							orderDate = obj.getJSONObject(i).getLong("orderDate");
						}
						catch (Exception e)
						{
							if (LuncherActivity.DEBUG_MODE)
								e.printStackTrace();
						}
							
							spi[i] = new SimpleProduktInfo(id,
									idGroup, groupName, lastmod, orderDate);
							spi[i].Save();
						
						
						
					} 
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
						// A failed entry leaves its slot null and skips the oldProducts step,
						// which would otherwise call a method on that null slot.
						continue;
					}
					
					// oldProducts is optional, and its absence is ignored without logging.
					try
					{
						spi[i].setOldProducts(id, obj.getJSONObject(i).getJSONArray("oldProducts"));
					}
					catch (Exception e) {}
					
				}
			}
		}
		
		return spi;
	}
	

	/**
	 * Any failure, including a null Result from getSome, produces a pair of empty strings rather
	 * than null.
	 */
	public OpisPair getOpis(int id)
	{
		Result result = getSome(false, "product/desc", ""+id, null, true);
			
		OpisPair re;
		
		try
		{
			String opis;
			String dodatkowy;
			
			opis = ((JSONObject)result.getObject()).getJSONObject("data").getString("description");
			dodatkowy= ((JSONObject)result.getObject()).getJSONObject("data").getString("additionalDescription");
			
			opis = Quota(opis);
			dodatkowy = Quota(dodatkowy);
			
			re = new OpisPair(opis, dodatkowy);
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			re = new OpisPair("","");
		}
		
		return re;
	}
	
	/**
	 * Replaces a few HTML entities: &quot; becomes a double quote, both curly-quote entities
	 * become an apostrophe, &ndash; is removed and the o-acute entities become the accented
	 * letters. Other entities stay as they are.
	 */
	private String Quota(String s)
	{
		return s.replace("&quot;","\"").replace("&bdquo;", "'").replace("&ndash;", "").replace("&rdquo;", "'").replace("&oacute;", "ó").replace("&Oacute;", "Ó");
	}

	/**
	 * Listeners are called in turn, and an exception in one is swallowed so the rest still run.
	 * While the online preference is off, every status is replaced by CANNOTONLINE.
	 */
	private void notifyStateChanged(int Status)
	{
		for (int i=0;i<statCh.size();i++)
		{
			try
			{
				if (isCanOnlinePreference())
					statCh.get(i).StateChanged(Status);
				else
					statCh.get(i).StateChanged(CANNOTONLINE);
			}
			catch(Exception e) 
			{
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always logs the synchronizer out, but broadcasts DISCONNECTED only when the state actually
	 * changes from connected.
	 */
	public void Disconnect()
	{
		getSynchroManager().LogOut();
		if (conected)
		{
			conected = false;
			notifyStateChanged(DISCONNECTED);
		}
	}
	
	/**
	 * Login without credentials, identified by the provider header. A missing or non-OK reply is
	 * retried once after 1.5 s, except MSISDN-not-found and APN-not-found replies, which are
	 * returned at once.
	 */
	private Result tryLogIn()
	{
		Result result = getSome(false, "user/login", "", null, true);
		if (result == null || result.getKodStatusu() != CodeStatus.OK)
		{
			if (result == null || (result.getKodStatusu() != CodeStatus.MSISDN_NOT_FOUND && result.getKodStatusu() != CodeStatus.APN_NOT_FOUND))
			{
				  try 
				  {
					  Thread.sleep(1500);
				  }
				  catch (InterruptedException e) {}
				  result = getSome(false, "user/login", "", null, true);
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the email in the path and the password as the POST body; since getSome joins only
	 * parameter values, the body is the raw password string. Any missing or non-OK reply is
	 * retried once after 1.5 s.
	 */
	private Result tryLogIn(String mail, String haslo)
	{
		String s = URLEncoder.encode(mail.trim());
		
		BasicNameValuePair[] bnvp = new BasicNameValuePair[1];
		bnvp[0] = new BasicNameValuePair("haslo", haslo);
		 
		Result result = getSome(true, "user/login", s +"/" + getPartnerParameter(), bnvp, true);
		if (result == null || result.getKodStatusu() != CodeStatus.OK)
		{
			  try 
			  {
				  Thread.sleep(1500);
			  } catch (InterruptedException e) {}
			  result = getSome(true, "user/login", s + "/" + getPartnerParameter(), bnvp, true);
		}
		
		return result;
	}
	
	private Result passChange(String hasloStare, String hasloNowe)
	{
		
		return getSome(false, "user/change/password", URLEncoder.encode(hasloStare.trim()) + "/" + URLEncoder.encode(hasloNowe.trim()), null, true);
	}
	
	/**
	 * Returns an empty array, never null, when nothing usable came back. With type MP3 only file
	 * names ending in .mp3, case-insensitively, are kept, and the result is ordered by Part's
	 * natural ordering.
	 */
	private Part[] getDownloadLinks(int id, int type)
	{
		Part[] re = null;
		
		Result result = getSome(false, "product/url/audiobook", ""+id, null, false);
			
		if (result == null)
			re = new Part[0];
		else
		{
			JSONArray obj = (JSONArray)result.getObject();
			
			if (obj == null)
				re = new Part[0];
			else
			{
				List<Part> parts = new ArrayList<Part>();
				
				for (int i=0;i<obj.length();i++)
				{
					try 
					{
						String file = obj.getJSONObject(i).getString("file");
						
						// for type 2 only mp3 files are taken
						if (type == TypeFile.MP3 && !file.toLowerCase().endsWith(".mp3"))
								continue;
						
						parts.add(new Part(file,
									obj.getJSONObject(i).getString("url"),
									obj.getJSONObject(i).getInt("size")));
							
						
					} 
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
				
				re= new Part[parts.size()];
			
				for (int i=0;i<parts.size();i++)
					re[i] = parts.get(i);
				
				Arrays.sort(re);
			}
		}
		return re;
	}
	
	public Product[] getProduktyExt(int[] ids, boolean v2)
	{
		// Removes duplicate ids in first-seen order, e.g. [5, 3, 5] becomes [5, 3], which is then
		// posted as {"data":["5","3"]} with the ids as strings.
		List<Integer> uniqueIds;
		uniqueIds = new ArrayList<Integer>();
		for (int i=0;i<ids.length;i++)
		{
			if (!uniqueIds.contains(ids[i]))
				uniqueIds.add(ids[i]);
		}
		
		int[] uniqueIdArray = new int[uniqueIds.size()];
		for (int i=0;i<uniqueIds.size();i++)
			uniqueIdArray[i] = uniqueIds.get(i);
		Product[] prod = null;
		// A JSONException while building the request body returns null; failures inside the item
		// loop are handled per item.
		try
		{
			JSONObject json = new JSONObject();
			JSONArray jsonA = new JSONArray();
			
			for (int i=0;i<uniqueIdArray.length;i++)
			{
				jsonA.put(""+uniqueIdArray[i]);
			}
			
			json.put("data", jsonA);
			
			String svalue = json.toString();
			
			Result result;
			// v2 asks the user-products endpoint, otherwise the general product endpoint with the
			// partner id; both post the same JSON.
			if (v2)
				result = getSome(true,"user/products/ext/1", "", new BasicNameValuePair[]{new BasicNameValuePair("data", svalue)}, false);
			else
				result = getSome(true,"product/ext/1/1/1/" + getPartnerParameter(), "", new BasicNameValuePair[]{new BasicNameValuePair("data", svalue)}, false);
			if (result == null)
				return null;
			
			JSONArray obj = (JSONArray)result.getObject();
			if (obj == null)
				return null;
			
			// One slot per returned item; an item that fails to parse is stored as null after its
			// save is skipped.
			prod = new Product[obj.length()];
	
			for (int i=0;i<obj.length();i++)
			{
				try 
				{
					
					int ftype = obj.getJSONObject(i).getInt("fileType");
					
					// drmId stays -1 when protection is "NO" or either field is missing; otherwise
					// it takes the index the reply gives.
					int drmId = -1;
					
					try
					{
						if (!obj.getJSONObject(i).getString("protection").equals("NO"))
						{
							drmId = obj.getJSONObject(i).getInt("torlatorIndex");
						}
					}
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
					
					// The reader name is read only for MP3 items, and a missing mp3 object there
					// makes the whole item fail.
					String lektor = "";
					if (ftype == TypeFile.MP3)
					{
						lektor = obj.getJSONObject(i).getJSONObject("mp3").getString("reader");
					}
					
					// Price arrives as a string and is parsed as a float; both dates pass through
					// convertStringToDateLong, so a value without a day-month dot becomes 0.
					prod[i] = new Product(
									obj.getJSONObject(i).getJSONObject("simpleInfo").getInt("id"),
									drmId,"",-1,
									obj.getJSONObject(i).getJSONObject("simpleInfo").getLong("lastModyficationDate"),
									ftype,
									Float.parseFloat(obj.getJSONObject(i).getString("price")),
									obj.getJSONObject(i).getInt("rating"),
									obj.getJSONObject(i).getString("issn"),
									obj.getJSONObject(i).getString("publisher"),
									obj.getJSONObject(i).getString("lang"),
									convertStringToDateLong(obj.getJSONObject(i).getString("publicationDate")),
									obj.getJSONObject(i).getString("author"),
									obj.getJSONObject(i).getString("name"),
									obj.getJSONObject(i).getString("coverUrl"),
									"",
									obj.getJSONObject(i).getString("fragmentUrl"),
									lektor,
									-1L,-1L,-1L,convertStringToDateLong(obj.getJSONObject(i).getString("activationDate")));
								
					prod[i].Save();
					
				
				} 
				catch (Exception e)
				{
					prod[i] = null;
					
					if (LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
			}
		
		}
		catch (JSONException e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
			
		return prod;
	}

	
	/**
	 * Static: asks the converter host for an image no larger than max_w by max_h, with a 10 s
	 * connect timeout. A null or empty name returns null without a request, and any error returns
	 * null. A SocketTimeoutException flips the static flag so later calls use the alternate host.
	 */
	public static Bitmap getImage(String name, int max_w, int max_h)
	{
		Bitmap bitmap = null;
		if (name == null || name.equals(""))
			return bitmap;
		
		try
		{
			URL myFileUrl; 
			
			if (switchToReserveImageSerwer)
			{
				myFileUrl = new URL(ShopHosts.url("http://www.shop.example/converter?widthMax=" + max_w + "&heightMax=" + max_h + "&img=" + name));
			}
			else
			{
				myFileUrl = new URL(ShopHosts.url("http://tools.shop.example/converter?widthMax=" + max_w + "&heightMax=" + max_h + "&img=" + name)); 
			}
			
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true); 
			conn.setConnectTimeout(10000);
			conn.connect(); 
			InputStream is = conn.getInputStream(); 
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(SocketTimeoutException e)
		{
			switchToReserveImageSerwer = true;
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}	
			
		return bitmap;
	}
	/**
	 * Runs Test on a daemon thread so the caller does not wait on the network.
	 */
	public void TestAsync()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				Test();
			}
		});
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Pings the test endpoint. On OK it may start automatic login on a daemon thread, resets the
	 * session clock and makes sure the session-support thread runs. Listeners hear CONECTED or
	 * DISCONNECTED only when the connected flag changes.
	 */
	public boolean Test()
	{
		boolean re = false;
		Result result = getSome(false, "test", "", null, true);
		
		if (result != null && result.getKodStatusu() == CodeStatus.OK)
		{ 
		    if (synchro.isCanLogAuto())
		    {
		    	Thread t = new Thread(new Runnable()
		    	{
		    		public void run()
		    		{
		    			// Skips when already logged in or a login or synchronization is running.
		    			// MSISDN login is tried first; if it is unavailable or fails, the stored
		    			// credentials are used when remembering is enabled.
		    			if (!getInstance().getSynchroManager().isLoged() && !getInstance().getSynchroManager().isLoginOrSynchroInProgres())
		    			{
		    				Result res = null;
		    				
		    				if (getInstance().getSynchroManager().isCanLogAutoByMSISDN())
		    				{
		    					res = getInstance().getSynchroManager().TryLogInByMSISDN();
		    				}
		    				else
		    					res = null;
		    				
		    				if (res == null || res.getKodStatusu() != CodeStatus.OK)
		    				{
		    			    	if (getInstance().getSynchroManager().isCanLogAutoByPreference())
		    			    	{
		    			    		getInstance().getSynchroManager().TryLogInByPrefrence();
		    			    	}
		    				}
		    			}
		    		}
		    	});
		    	t.setDaemon(true);
		    	t.start();
		    }
			re = true;
			// getSome has just stamped the time; setting it to 0 makes the session thread's check
			// lastSessionUpdate + SESSION_TIME_DIFT < now true on its next wake-up.
			lastSessionUpdate = 0;
			
			// At most one session thread is kept; a finished one is replaced.
			if (sessionSuport == null || !sessionSuport.isAlive())
			{
				sessionSuport = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							Date cur_time;
							while (true)
							{
								// Wakes once a minute; with lastSessionUpdate at 1,000,000 ms,
								// Test runs at the first wake-up after 2,500,000 ms.
								Thread.sleep(60*1000);
								
								cur_time = new Date();
								
								if (lastSessionUpdate + SESSION_TIME_DIFT < cur_time.getTime())
								{
									// A cleared singleton ends the loop by throwing into the
									// catch; an interrupt from ReleaseResources ends it the same
									// way through sleep.
									if (me == null)
										throw new Exception("Session suport died");
										
									Test();
								}
							}
						}
						catch (Exception e)
						{
							if (LuncherActivity.DEBUG_MODE)
								e.printStackTrace();
						}
					}
				});
				sessionSuport.setDaemon(true);
				sessionSuport.start();
			}
		}
		
		if (conected != re)
		{
			conected = re;
			if (conected)
				notifyStateChanged(CONECTED);
			else
				notifyStateChanged(DISCONNECTED);
		}
		
		return re;
	}
	
	/**
	 * No response, including the offline-preference case, is read as version 1; a non-OK status or
	 * missing version field gives -1.
	 */
	public int getAPIVersion()
	{
		int re = -1;
		Result result = getSome(false, "version", "", null, true);
		
		if (result != null)
		{ 
			if (result.getKodStatusu() == CodeStatus.OK)
			{
				try
				{
					re = ((JSONObject)result.getObject()).getInt("version");
				}
				catch (Exception e) {}
			}
		}
		else
			re = 1; // no response: version 1 is assumed
		
		return re;
	}
	
	/**
	 * Called on every response body, so the session thread measures quiet time from the last
	 * exchange.
	 */
	private void regenareteSession()
	{
		lastSessionUpdate = new Date().getTime();
	}
	
	/**
	 * Diagnostic request to a fixed test host that bypasses getSome: no online-preference check,
	 * no status parsing, and the provider header is sent even when empty. Returns the raw body, or
	 * null on failure.
	 */
	public String getHeaders()
	{
		String result = null;
		
		HttpUriRequest httpRequest = new HttpGet("http://test.devstudio.example/rest/test/request/headers");
		httpRequest.addHeader("nexto-mobile-app-provider",getHeaderForMSISDN());
		
		
		try
		{	
			HttpResponse response = httpclient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
	
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				
				result= convertStreamToString(instream);
			}
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same pattern as getHeaders, for the IP test path.
	 */
	public String getIP()
	{
		String result = null;
		
		HttpUriRequest httpRequest = new HttpGet("http://test.devstudio.example/rest/test/request/ip");
		httpRequest.addHeader("nexto-mobile-app-provider",getHeaderForMSISDN());
		
		try
		{	
			HttpResponse response = httpclient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
	
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				
				result= convertStreamToString(instream);
			}
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Central request routine. Returns null only when the online preference is off or the response
	 * has no entity; after an exception it returns a Result with a null object, whose status is
	 * ERR unless the reply's status code had already been parsed.
	 */
	private Result getSome(boolean isPost, String act, String getElements, BasicNameValuePair[] params, boolean singleObject)
	{
		
		Result re = null;
		
		if (!isCanOnlinePreference())
		{
			notifyStateChanged(CANNOTONLINE);
			return null;
		}
		
		String url = ShopHosts.url(BASEURL) + act;
		String msg = "";
		int KodStatusu = CodeStatus.ERR;
		try
		{
			
			// An empty getElements gives just base + act, e.g. "user/login" with no trailing
			// slash; otherwise act "category/get" with "1015/3" gives base +
			// "category/get/1015/3".
			if  (getElements.length()>0)
				url = ShopHosts.url(BASEURL) + act+ "/" + getElements;
			else
				url = ShopHosts.url(BASEURL) + act;

			HttpUriRequest httpRequest; 
			if (isPost)
			{
				String body="";
				// Only parameter values are joined and names are dropped; with one pair the body
				// is exactly its value, e.g. the JSON string from getProduktyExt. params must be
				// non-null for a POST.
				for (int i=0;i<params.length;i++)
				{
					body += params[i].getValue();
				}
				
				httpRequest = new HttpPost(url);
				((HttpPost)httpRequest).addHeader("CONTENT-TYPE", "application/json");
				// getBytes encodes with the platform default charset.
				InputStream is = new ByteArrayInputStream(body.getBytes());
				BasicHttpEntity basicEntity = new BasicHttpEntity();
				basicEntity.setContent(is);
				
				((HttpPost)httpRequest).setEntity(basicEntity);
				
			}
			else
			{
				httpRequest = new HttpGet(url);
			}
		
			if (sendMSISDNHeaders)
				httpRequest.addHeader("nexto-mobile-app-provider",getHeaderForMSISDN());
					
			HttpResponse response = httpclient.execute(httpRequest);
			
			HttpEntity entity = response.getEntity();
	
			if (entity != null)
			{
				InputStream instream = entity.getContent();
		
				// The session clock is refreshed before parsing, so even a reply that later fails
				// to parse counts as server activity.
				regenareteSession();
				String result= convertStreamToString(instream);
				
				instream.close();
				entity.consumeContent();
				
				JSONObject json=new JSONObject(result);
				
				// The version endpoint's JSON carries no msg or statusCode, so OK is assumed for
				// it.
				if (url.endsWith("version"))
				{
					msg = "";
					KodStatusu = CodeStatus.OK;
				}
				else
				{
					msg = json.getString("msg");
					KodStatusu=json.getInt("statusCode");
				}
				JSONArray array = null;
				
				// singleObject keeps the whole JSON object; otherwise only the data array is kept,
				// and only when the status is OK, so a non-OK list call yields a Result with a
				// null object.
				if (singleObject)
				{
					re = new Result(KodStatusu, msg, json);
				}
				else
				{
					if (KodStatusu == CodeStatus.OK)
						array= json.getJSONArray("data");
					
					re = new Result(KodStatusu, msg, array);
				}
				
				conected = true;
			}
		}
		catch (UnknownHostException e)
		{
			// Host lookup and socket failures count as a lost connection; other exceptions leave
			// the connected state untouched.
			Disconnect();
			re = new Result(KodStatusu, msg, null);
		
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		catch (SocketException e)
		{
			Disconnect();
			re = new Result(KodStatusu, msg, null);
			
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		catch (Exception e)
		{
			re = new Result(KodStatusu, msg, null);
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		
		// A server reply saying no user is logged in drops the local login state as well.
		if ((re != null) && re.getKodStatusu() == CodeStatus.NO_USER_LOGIN)
		{
			 getSynchroManager().LogOut();
		}
		
		return re;
	}
	
	/**
	 * Parses "dd.MM.yy" text, e.g. "05.03.12" reads day 5, month 3 and a two-digit year, at
	 * midnight in the default time zone. Text without a dot at index 2 or later, and unparsable
	 * text, give 0.
	 */
	private static long convertStringToDateLong(String s)
	{
		long re = 0;
		int index = s.indexOf('.');
		if (index > 1)
		{
			DateFormat df= new SimpleDateFormat("dd.MM.yy");
			try
			{
				re = df.parse(s).getTime();
			}
			catch(Exception e)
			{
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
		return re;
	}
	/**
	 * Takes epoch milliseconds as text; a non-numeric string throws NumberFormatException.
	 */
	public static Date convertStringToDate(String s)
	{
		return new Date(Long.parseLong(s));
	}
	
	/**
	 * Reads the stream line by line in the platform default charset and appends a newline after
	 * every line, including the last; the stream is closed in all cases.
	 */
	public static String convertStreamToString(InputStream is) 
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    
	    try {
	        while ((line = reader.readLine()) != null) 
	        {
	            sb.append(line + "\n");
	        }
	    } 
	    catch (IOException e) 
	    {
	    	if (LuncherActivity.DEBUG_MODE)
	    		e.printStackTrace();
	    } 
	    finally 
	    {
	        try 
	        {
	            is.close();
	        }
	        catch (IOException e) 
	        {
	        	if (LuncherActivity.DEBUG_MODE)
	        		e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	
	/**
	 * Non-static inner class that calls the enclosing instance's request and notification helpers,
	 * so it lives as that instance's synchro field. login_now and synchronization_now stop a
	 * second login or synchronization from starting while one is running.
	 */
	public class SerwerSynchro
	{
		/**
		 * Values for login_method.
		 */
		public static final int LOGIN_METHOD_MSISDN = 2;
		public static final int LOGIN_METHOD_MAIL = 1;
		public static final int LOGIN_METHOD_NONE = 0;
		
		private boolean synchronization_now = false;
		private boolean login_now = false;
		private boolean loged = false;
		private long lastSynchro = 0;
		/**
		 * Server-side product list: null means never synchronized, while an array, even an empty
		 * one, means synchronized.
		 */
		private SimpleProduktInfo[] serwer_products = null;
		private String last_login = null;
		private String last_haslo = null;
		private String fullName = null;
		private int login_method = LOGIN_METHOD_NONE;
			
		/**
		 * Loads the cached list from the private file; this runs inside the enclosing constructor,
		 * before any listener can be registered.
		 */
		public SerwerSynchro()
		{
			deserializeSynchro();
		}
		
		public int getLoginMethod()
		{
			return login_method;
		}
		
		public Result TryLogInByPrefrence()
		{
	    	return TryLogIn(getLoginPreference(), getHasloPreference());
		}
		
		/**
		 * Checks in order: header sending off or a login already running gives an ERR result
		 * without a request, and an existing login gives OK without a request. On success, the
		 * placeholders stored as last login and password are what DrmLogin later passes on.
		 */
		public Result TryLogInByMSISDN()
		{
			Result re;
			if (!sendMSISDNHeaders)
			{
				re = new Result(CodeStatus.ERR, "", null);
			}
			else if (login_now)
				re = new Result(CodeStatus.ERR, "", null);
			else if (loged)
				re =  new Result(CodeStatus.OK, "", null);
			else
			{
				login_now = true;
				notifyStateChanged(TRYLOGIN);
	
				re =  tryLogIn();
				
				if (re == null || re.getKodStatusu() != CodeStatus.OK)
				{
					login_method = LOGIN_METHOD_NONE;
					login_now = false;
					notifyStateChanged(FAILLLOGIN);
				}
				else
				{
					loged = true;
					login_method = LOGIN_METHOD_MSISDN;
					last_login = "by MSISDN";
					last_haslo = "";
	
					login_now = false;
					notifyStateChanged(LOGED);
					
					// The download manager is told only if it already exists, so login does not
					// create one; synchronization then runs on a new thread.
					if (DownloadManager.isInstanceExist())
						DownloadManager.getInastnce().ImportantChange();
					SynchronizeAsync();
				}
			}
			return re;
		}
		
		/**
		 * A login already running gives ERR and an existing login gives OK, both without a
		 * request. On success the full name is built as name, a space and surname from data; if
		 * those fields are missing the name keeps its old value.
		 */
		public Result TryLogIn(String login, String haslo)
		{
			Result re;
			if (login_now)
				re = new Result(CodeStatus.ERR, "", null);
			else if (loged)
				re =  new Result(CodeStatus.OK, "", null);
			else
			{
			
				login_now = true;
				notifyStateChanged(TRYLOGIN);
	
				re =  tryLogIn(login, haslo);
				
				if (re == null || re.getKodStatusu() != CodeStatus.OK)
				{
					login_method = LOGIN_METHOD_NONE;
					login_now = false;
					notifyStateChanged(FAILLLOGIN);
				}
				else
				{
					try
					{
						JSONObject obj = (JSONObject)re.getObject();
						fullName = obj.getJSONObject("data").getString("name") + " " + obj.getJSONObject("data").getString("surname");
					}
					catch (Exception e) 
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
					
					loged = true;
					login_method = LOGIN_METHOD_MAIL;
					
					last_login = login;
					// Kept in memory for DrmLogin and getLastPass; LogOut clears them.
					last_haslo = haslo;
	
					login_now = false;
					notifyStateChanged(LOGED);
					
					if (DownloadManager.isInstanceExist())
						DownloadManager.getInastnce().ImportantChange();
					SynchronizeAsync();
				}
			}
			return re;
		}
		/**
		 * An empty file leaves the list null because of the available() check; the timestamp is
		 * read and SYNCHROOK sent only when a list was loaded. A missing file ends in the catch
		 * and leaves the state unsynchronized.
		 */
		@SuppressWarnings("unchecked")
		private void deserializeSynchro()
		{
			List<SimpleProduktInfo> simpl = null;
			
			try 
			{
				FileInputStream fis = ZLAndroidApplication.Instance().getApplicationContext().openFileInput(SYNCHRONAME);
				ObjectInputStream ois = new ObjectInputStream(fis);
					
				if (fis.available() > 0)
					simpl = (ArrayList<SimpleProduktInfo>) ois.readObject();
	
				ois.close();
				
				if (simpl != null) 
				{
					serwer_products = new SimpleProduktInfo[simpl.size()];
					simpl.toArray(serwer_products);
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance()
							.getApplicationContext());
					lastSynchro = preferences.getLong("lastSynchroTime", 0);
					
					notifyStateChanged(SYNCHROOK);
				}
			}
			catch (Exception e) 
			{
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
	
		/**
		 * Does nothing when unsynchronized. The array is copied into an ArrayList, the type
		 * deserializeSynchro casts back to, and the timestamp is stored alongside it.
		 */
		private void serializeSynchro()
		{
			if (serwer_products != null)
			{
				try 
				{
					List<SimpleProduktInfo> simpl = new ArrayList<SimpleProduktInfo>();
					for (int i=0;i<serwer_products.length;i++)
						simpl.add(serwer_products[i]);
	
					FileOutputStream fos = ZLAndroidApplication.Instance().getApplicationContext().openFileOutput(SYNCHRONAME, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
	
					oos.writeObject(simpl);
					oos.flush();
					oos.close();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance()
							.getApplicationContext());
	
					SharedPreferences.Editor editor = preferences.edit();
	
					editor.putLong("lastSynchroTime", lastSynchro);
					editor.commit();
				} 
				catch (IOException e) 
				{
					if (LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
			}
		}
		
		/**
		 * The cached password follows the change only on an OK reply.
		 */
		public Result PassChange(String stare, String nowe)
		{
			Result re = passChange(stare, nowe);
			if (re != null && re.getKodStatusu() == CodeStatus.OK)
				last_haslo = nowe;
			return re;
		}
		
		/**
		 * Returns the registration result, not the login result; a successful registration starts
		 * a login with the same credentials.
		 */
		public Result TryRegister(String login, String haslo)
		{
			Result re = tryRegister(login, haslo);
			if (re != null && re.getKodStatusu() == CodeStatus.OK)
				TryLogIn(login, haslo);
			return re;
		}
	
		/**
		 * Credentials and name are cleared on every call; LOGOUT is broadcast only on a real
		 * transition.
		 */
		public void LogOut()
		{
			last_haslo = null;
			last_login = null;
			fullName = null;
			if (loged)
			{
				loged = false;
				notifyStateChanged(LOGOUT);
			}
		}
		
		/**
		 * This thread is not a daemon, unlike the ones Test starts.
		 */
		public void SynchronizeAsync()
		{
			Thread asy = new Thread(new Runnable() 
			{
				public void run()
				{
					SerwerSynchro.this.Synchronize();
				}
			});
			asy.start();
		}
		
		/**
		 * Only works on a synchronized list and prepends prd, e.g. 3 products become 4 with prd at
		 * index 0. Returns false and changes nothing when unsynchronized.
		 */
		public boolean InsertSynchroProduct(SimpleProduktInfo prd)
		{
			boolean re;
			
			if (isSynchronized())
			{
				re = true;
				SimpleProduktInfo[] simpl = new SimpleProduktInfo[serwer_products.length+1];
				System.arraycopy(serwer_products, 0, simpl, 1, serwer_products.length);
				simpl[0] = prd;
				serwer_products = simpl;
				
				notifyStateChanged(SYNCHROOK);
			}
			else
				re = false;
			
			return re;
		}
		
		/**
		 * Not logged in gives SYNCHROFAIL, and a running synchronization gives SYNCHROINPROGRESS.
		 * Otherwise the fetched list replaces the cache and is resolved to full products for
		 * DrmLogin, then stamped, written and announced. A failed fetch keeps the old list.
		 */
		public void Synchronize()
		{
			if (!loged)
				notifyStateChanged(SYNCHROFAIL);
			else
			{
				if (synchronization_now)
					notifyStateChanged(SYNCHROINPROGRESS);
				else
				{
					notifyStateChanged(TRYSYNCHRO);
					synchronization_now = true;
	
					SimpleProduktInfo[] simpl = getUserProducts();
					
					if (simpl == null)
						notifyStateChanged(SYNCHROFAIL);
					else
					{
						serwer_products = simpl;
	
						Product[] fullSerwer = ProductManager.getInstance().resolveSimple(serwer_products);
						DrmLogin(fullSerwer);
						
						lastSynchro = new Date().getTime();
						
						serializeSynchro();
						notifyStateChanged(SYNCHROOK);
					}
					// Cleared on both the success and failure paths so a later call can run.
					synchronization_now = false;
				}
			}
		}
		
		/**
		 * Runs the registered one-off actions first, then marks each newly found press product as
		 * displayed and shows a notification for it.
		 */
		private void NewPressTest()
		{
			OnceActionRunner ar = new OnceActionRunner();
			ar.AddAction(new SetAllProductsDisplayed());
			ar.RunAllActions();
			
			Product[] finded = ProductMerger.FindNewPress();
			for (int i=0;i<finded.length;i++)
			{
				finded[i].UpDateInfoDisplayed();
				showNotification(finded[i].getName());
			}
		}
		
		/**
		 * Every call uses the same notification id, so each one replaces the previous
		 * notification; tapping it opens the library screen.
		 */
		private void showNotification(CharSequence text) 
		{
			int iconRid = R.drawable.icon;
			switch(Skin.getSkin())
			{
				case Skin.SKIN_WP:
					iconRid = R.drawable.icon_wp;
					break;
			}
			
			NotificationManager mNM = (NotificationManager)ZLAndroidApplication.Instance().getSystemService(Context.NOTIFICATION_SERVICE);

	        Notification notification = new Notification(iconRid, text, System.currentTimeMillis());
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        PendingIntent contentIntent = PendingIntent.getActivity(ZLAndroidApplication.Instance(), 0,
	                new Intent(ZLAndroidApplication.Instance(), LibraryActivity.class), 0);
	        notification.setLatestEventInfo(ZLAndroidApplication.Instance(),
	        		CompilationOwner.getShopName() + " - Nowe wydanie", text, contentIntent);

	        mNM.notify(6666, notification);
		}
		/**
		 * Returns to the never-synchronized state: clears memory, deletes the cache file and
		 * zeroes the stored timestamp.
		 */
		public void UnSynchronize()
		{
			try
			{
				serwer_products = null;
				lastSynchro = 0;
				ZLAndroidApplication.Instance().getApplicationContext().deleteFile(SYNCHRONAME);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance()
						.getApplicationContext());
	
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("lastSynchroTime", 0);
				editor.commit();
			}
			catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
	
		/**
		 * Null means not logged in, and LOGOUT is broadcast; an empty array means logged in but no
		 * usable links.
		 */
		public Part[] GetDownloadLinks(int id, int type)
		{
			Part[] parts;
			if (!isLoged())
			{
				notifyStateChanged(LOGOUT);
				parts = null;
			}
			else
				parts = getDownloadLinks(id, type);
			
			return parts;
		}
	
		/**
		 * Opposite of isSynchronized.
		 */
		public boolean isSynchroNeeded()
		{
			return serwer_products == null;
		}
		public String getLastLogin()
		{
			return last_login;
		}
		public String getLastPass()
		{
			return last_haslo;
		}
		public String getLastName()
		{
			return fullName;
		}
		
		public SimpleProduktInfo[] getSerwerProducts()
		{
			return serwer_products;
		}
		
		public boolean hasLastSynchroTime()
		{
			return lastSynchro > 0;
		}
		
		public long getLastSynchroTime()
		{
			return lastSynchro;
		}
		public Date getLastSynchroTimeAsDate()
		{
			return new Date(lastSynchro);
		}
		public boolean isLoged()
		{
			return loged;
		}
		public boolean isLoginNow()
		{
			return login_now;
		}
		public boolean isSynchroNow()
		{
			return synchronization_now;
		}
		public boolean isSynchronized()
		{
			return serwer_products != null;
		}
		
		public boolean isLoginOrSynchroInProgres()
		{
			return login_now || synchronization_now;
		}
		
		public boolean isCanLogAuto()
		{
			return isCanLogAutoByMSISDN() || isCanLogAutoByPreference();
		}
		
		/**
		 * Needs mobile data as the active network and the provider header enabled for this build.
		 */
		public boolean isCanLogAutoByMSISDN()
		{
			return isGSMConected() && isMSISDNHeaderSet();
		}
		
		/**
		 * True only when remembering is on and both the stored login and password are non-empty.
		 */
		public boolean isCanLogAutoByPreference()
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
	    	String login = preferences.getString("loginPreference", "");
	    	String haslo = preferences.getString("hasloPreference", "");
	    	boolean rem = preferences.getBoolean("rememberPreference", false);
	    	
	    	return rem && !login.equals("") && !haslo.equals("");
		}
	
		public String getLoginPreference()
		{
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
	    	return preferences.getString("loginPreference", "");
		}
		public String getHasloPreference()
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
			return preferences.getString("hasloPreference", "");
		}
		
		/**
		 * DRM login runs only if at least one resolved product is DRM-protected; null entries are
		 * skipped.
		 */
		private void DrmLogin(Product[] serwerSide)
		{
			if (serwerSide == null)
				return;
			
			boolean drmNeed = false;
			for (int i=0;i<serwerSide.length;i++)
			{
				if (serwerSide[i] != null && serwerSide[i].isDRM())
				{
					drmNeed = true;
					break;
				}
			}
			
			if (drmNeed)
				DRM.getInstance().LogIn(last_login, last_haslo);
		}
		
		/**
		 * Also turns the online preference on; a null login or password leaves the stored value
		 * unchanged.
		 */
		public void SaveLogPass(String login, String haslo)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
    		SharedPreferences.Editor preferencesEditor = preferences.edit();
    					
    		preferencesEditor.putBoolean("onlinePreference", true);
    		preferencesEditor.putBoolean("rememberPreference", true);
    		if (login != null)
    			preferencesEditor.putString("loginPreference", login);
    		if (haslo != null)
    			preferencesEditor.putString("hasloPreference", haslo);
    		
	    	preferencesEditor.commit();
		}
		
		/**
		 * Leaves the online preference as it is.
		 */
		public void ClearLogPass()
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ZLAndroidApplication.Instance().getApplicationContext());
    		SharedPreferences.Editor preferencesEditor = preferences.edit();
    					
    		preferencesEditor.putBoolean("rememberPreference", false);
    		
    		preferencesEditor.putString("loginPreference", "");
    		preferencesEditor.putString("hasloPreference","");
    		
	    	preferencesEditor.commit();
		}
	}
	
	
	/**
	 * Toast handler used once setAutoToastHandler(true) has registered this instance, and other
	 * statuses are ignored. Sync messages replace %1 with the last sync time, or with a fixed word
	 * when there has never been one.
	 */
	public void StateChanged(int Status) 
	{
		switch(Status)
		{
			case LOGED:
			{
				ZLAndroidApplication.Instance().ToastMessage(R.string.sapi_log_in);
				break;
			}
			case LOGOUT:
			{
				ZLAndroidApplication.Instance().ToastMessage(R.string.sapi_log_out);
				break;
			}
			case SYNCHROOK:
			{
				ZLAndroidApplication.Instance().ToastMessage(ZLAndroidApplication.Instance().getResources().getString(R.string.msg_lib_sync_done).replace("%1",getInstance().getSynchroManager().getLastSynchroTimeAsDate().toLocaleString()));
				break;						
			}
			case SYNCHROFAIL:
			{
				if (getInstance().getSynchroManager().hasLastSynchroTime())
				{
					ZLAndroidApplication.Instance().ToastMessage(ZLAndroidApplication.Instance().getResources().getString(R.string.msg_lib_sync_not_done).replace("%1",getInstance().getSynchroManager().getLastSynchroTimeAsDate().toLocaleString()));
					break;	
				}
				else
				{
					ZLAndroidApplication.Instance().ToastMessage(ZLAndroidApplication.Instance().getResources().getString(R.string.msg_lib_sync_not_done).replace("%1","nigdy"));
					break;						
				}
			}
			default:
			{
				break;
			}
		}
		
		
	
	}
	
}

/*
 * Client for the merchant web API, using Apache HttpClient for requests and Gson for JSON, with
 * its local state held in a private SharedPreferences file named "web". login posts the
 * credentials and, when the reply reports success, stores the response's Set-Cookie values under
 * "session". The coupon, redeem, unredeem and deals calls replay those values as Cookie headers,
 * so login has to succeed before these requests are authorised. Each request builds a fresh client
 * and passes the response through checkStatusCode; most calls turn an unsuccessful JSON reply into
 * a WebMethodError. Fetched deal pages go into the shared DealCache, and logout clears that cache
 * together with the session.
 */
package au.com.fenrinia.merchant.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import au.com.fenrinia.merchant.DealCache;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebMethodError;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.WebUnauthorizedException;
import au.com.fenrinia.merchant.data.CouponDetails;
import au.com.fenrinia.merchant.data.DealDetails;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpWebService implements WebService {
	public static final String APPLICATION_JSON = "application/json";
	
	private final String host;
	private final String mainHost;
	private final String helpCentreUrl;
	private DealCache cache;
	private String int_error_msg;
	
	/**
	 * Length of the window, after a login or a timer reset, before isSessionCheckNeeded turns true
	 * again.
	 */
	private static final int SESSION_CHECK_MINUTES = 30;
	private final SharedPreferences prefs;
	
	/**
	 * Connection-establishment timeout in milliseconds (8 seconds), applied by stdClient to every
	 * request.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	
	public HttpWebService(Context context, DealCache cache) {
		Resources r = context.getResources();
		host = r.getString(R.string.hostname);
		mainHost = r.getString(R.string.main_hostname);
		int_error_msg = r.getString(R.string.internal_error);
		helpCentreUrl = r.getString(R.string.help_centre_url);
		
		this.cache = cache;
		// This one preferences file holds the "session", "next_check" and "history" keys used
		// below.
		prefs = context.getSharedPreferences("web", Context.MODE_PRIVATE);
	}
	
	@Override
	public String getForgotPasswordUrl() {
		return host + "/reset-password";
	}
	
	@Override
	public String getHelpSiteUrl() {
		return helpCentreUrl;
	}


	@Override
	public String getDealDetailSiteUrlFrom(CouponDetails coupon) {
		// The coupon's path is appended as it is, while deal URLs are built from the numeric id
		// under /deals/.
		return mainHost + "/" + coupon.getDealIdPath();
	}

	@Override
	public String getDealDetailSiteUrlFrom(DealDetails deal) {
		return mainHost + "/deals/" + Long.toString(deal.getId());
	}

	@Override
	public void login(String email, String password) throws IOException {
		HttpClient c = stdClient();
		HttpPost post = new HttpPost(host + "/sign-in");
		post.setHeader("Content-Type", APPLICATION_JSON);
		post.setHeader("Accept", APPLICATION_JSON);
		
		// Gson turns the LoginRequest fields into the JSON keys email and password.
		StringEntity se = new StringEntity(new Gson().toJson(new LoginRequest(email, password)));
		post.setEntity(se);
		
		BasicHttpResponse response = (BasicHttpResponse)c.execute(post);
		// The status is checked before the body is read, so a 401 surfaces as
		// WebUnauthorizedException instead of a JSON error.
		checkStatusCode(response);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		// The whole body is buffered and trimmed before parsing; toString() decodes it with the
		// platform default charset.
		String json = out.toString().trim();
		
		GenericResponse resp = new Gson().fromJson(json, GenericResponse.class);
		// Cookies are saved only on success, so a failed login leaves any earlier session in
		// place.
		if (resp.Success)
			saveCookies(response);
		else {
			throwWebError(resp);
		}
	}

	@Override
	public CouponDetails getCouponByBarcode(String barcode) throws IOException {
		HttpClient c = stdClient();
		// URL-encoding keeps the barcode inside one path segment; for example "A B/1" becomes
		// "A+B%2F1".
		HttpGet get = new HttpGet(host + "/api/fenrinia-by-barcode/" + encode(barcode));
		get.setHeader("Accept", APPLICATION_JSON);
		restoreCookies(get);
		
		BasicHttpResponse response = (BasicHttpResponse)c.execute(get);
		
		checkStatusCode(response);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		String json = out.toString().trim();
		
		CouponDetails resp = new Gson().fromJson(json, CouponDetails.class);
		// CouponDetails carries its own success flag and message, so GenericResponse is not used
		// here.
		if (resp.isSuccess())
			return resp;
		else
			throw new WebMethodError(resp.getErrorMessage());
	}	
	
	@Override
	public void redeemByBarcode(String barcode) throws IOException {
		HttpClient c = stdClient();
		HttpGet get = new HttpGet(host + "/api/redeem/" + encode(barcode));
		get.setHeader("Accept", APPLICATION_JSON);
		restoreCookies(get);
		
		BasicHttpResponse response = (BasicHttpResponse)c.execute(get);
		checkStatusCode(response);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		String json = out.toString().trim();
		
		GenericResponse resp = new Gson().fromJson(json, GenericResponse.class);
		if (!resp.Success) {
			throwWebError(resp);
		}
	}
	

	@Override
	public void unredeemByCode(String code) throws IOException {
		HttpClient c = stdClient();
		// Same request and response handling as redeemByBarcode; only the path differs.
		HttpGet get = new HttpGet(host + "/api/unredeem/" + encode(code));
		get.setHeader("Accept", APPLICATION_JSON);
		restoreCookies(get);
		
		BasicHttpResponse response = (BasicHttpResponse)c.execute(get);
		checkStatusCode(response);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		String json = out.toString().trim();
		
		GenericResponse resp = new Gson().fromJson(json, GenericResponse.class);
		if (!resp.Success) {
			throwWebError(resp);
		}
	}
	
	@Override
	public DealDetails[] getDealsByPage(int page) throws IOException {
		HttpClient c = stdClient();
		HttpGet get = new HttpGet(host + "/deals.json/" + Integer.toString(page));
		get.setHeader("Accept", APPLICATION_JSON);
		restoreCookies(get);
		
		BasicHttpResponse response = (BasicHttpResponse)c.execute(get);
		checkStatusCode(response);
		
		InputStreamReader r = new InputStreamReader(response.getEntity().getContent());
		// Deals are parsed straight from the stream into an array, with no success wrapper to
		// check.
		DealDetails[] items = new Gson().fromJson(r, DealDetails[].class);
		r.close();

		// Every successful fetch overwrites the cached entry for that page number.
		cache.putPage(page, items);
		return items;
	}

	@Override
	public void logout() {
		clearCookies();
	}

	@Override
	public boolean isLoggedIn() {
		// Any stored value counts as logged in, including the empty string that saveCookies stores
		// when the reply had no Set-Cookie headers.
		return prefs.getString("session", null) != null;
	}


	@Override
	public DateFormat getDateParser() {
		// The pattern has no fractional seconds, so the overridden parse strips them before
		// delegating.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz") {
			@Override
			public Date parse(String txt) throws ParseException {
				// For text ending in "10:00:00.123+1000", the last dot is found, the digits "123"
				// are skipped, and "10:00:00+1000" is parsed.
				int idx = txt.lastIndexOf('.');
				// When the text has no dot, lastIndexOf returns -1 and the text passes through
				// unchanged; a dot at index 0 is also left alone.
				if (idx > 0) {
					StringBuilder b = new StringBuilder(txt.length());
					
					// Keep everything before the fractional seconds
					b.append(txt.substring(0, idx));
					
					// Throw away the fractional seconds
					idx++;
					while (idx < txt.length()) {
						char c = txt.charAt(idx);
						// The first non-digit after the dot starts the time zone suffix that is
						// kept.
						if (!Character.isDigit(c))
							break;
						
						idx++;
					}
					
					// Keep the timezone
					if (idx < txt.length())
						b.append(txt.substring(idx, txt.length()));
					
					txt = b.toString();
				}
				
				return super.parse(txt);
			}
		};
	}

	@Override
	public void addToHistory(CouponDetails coupon, HistoryAction action) throws IOException {
		// Reads the whole stored list, appends one item and writes the full JSON back, so nothing
		// in this class limits the history's length.
		HistoryItem[] items = getHistory();
		items = Arrays.copyOf(items, items.length + 1);
		
		HistoryItem i = new HistoryItem();
		i.action = action;
		i.when = new Date();
		i.coupon = coupon;
		items[items.length - 1] = i;
		
		Editor e = prefs.edit();
		e.putString("history", new Gson().toJson(items));
		// commit writes synchronously, so the new entry is stored before the method returns.
		e.commit();
	}

	@Override
	public HistoryItem[] getHistory() {
		String json = prefs.getString("history", "");
		// A missing key reads as "", which gives an empty array rather than null.
		return json.length() == 0 ? new HistoryItem[0] : new Gson().fromJson(json, HistoryItem[].class);
	}

	private String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text,  "UTF-8");
	}

	@Override
	public DealCache getDealCache() {
		return cache;
	}
	
	@Override
	public boolean isSessionCheckNeeded() {
		// The default of 0 means that, with no timer stored, a check is always due.
		long millis = prefs.getLong("next_check", 0);
		return System.currentTimeMillis() > millis;
	}
	
	@Override
	public void resetSessionCheckTimer() {
		Editor e = prefs.edit();
		// 30 * 60 * 1000 = 1,800,000 ms; the long literals keep the multiplication in long
		// arithmetic.
		e.putLong("next_check", System.currentTimeMillis() + (SESSION_CHECK_MINUTES * 60L*1000L));		
		e.commit();
	}
	
	private void saveCookies(BasicHttpResponse response) {
		// Multiple Set-Cookie headers are joined with '|', the separator that restoreCookies
		// splits on.
		Header[] hdrs = response.getHeaders("Set-Cookie");
		StringBuilder b = new StringBuilder();
		if (hdrs != null && hdrs.length > 0)
		{
			boolean first = true;
			for (Header h: hdrs) {
				if (first) first = false;
				else b.append('|');
			
				b.append(h.getValue());
			}
		}

		Editor e = prefs.edit();
		e.putString("session", b.toString());
		e.putLong("next_check", System.currentTimeMillis() + (SESSION_CHECK_MINUTES * 60L*1000L));		
		e.commit();
	}
	
	private void restoreCookies(HttpRequestBase request) {
		// Each '|'-separated piece becomes its own Cookie header; for example "a=1|b=2" gives two
		// headers.
		String[] cookies = prefs.getString("session",  "").split("\\|");
		if (cookies != null) for (String val: cookies) {
			request.addHeader("Cookie", val);
		}
	}
	
	private void clearCookies() {
		// Removing next_check as well makes isSessionCheckNeeded return true until the next login
		// or timer reset.
		prefs.edit().remove("session").remove("next_check").commit();
		cache.invalidate();
	}
	
	private void throwWebError(GenericResponse resp) {
		// Always throws, picking the message in this order: the first ErrorMessages entry, then
		// the single ErrorMessage, then the localized internal error text.
		if (resp.ErrorMessages != null && resp.ErrorMessages.length > 0)
			throw new WebMethodError(resp.ErrorMessages[0].ErrorMessage);
		else if (resp.ErrorMessage != null)
			throw new WebMethodError(resp.ErrorMessage);
		else
			throw new WebMethodError(int_error_msg);
	}
	
	private void checkStatusCode(BasicHttpResponse response) throws IOException {
		int stat = response.getStatusLine().getStatusCode();
		// 401 is tested first so it gets its own exception type; any other code except 200,
		// including other 2xx codes, becomes a plain IOException.
		if (stat == 401)
			throw new WebUnauthorizedException();
		
		if (stat != 200)
			throw new IOException("Internal server error: " + stat);
	}
	
	private DefaultHttpClient stdClient() {
		HttpParams hp = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(hp, CONNECTION_TIMEOUT);
		return new DefaultHttpClient(hp);
	}

	private static class LoginRequest {
		String email, password;
		LoginRequest(String e, String p) { email = e; password = p; }
	}
	
	static class JsonMessage {
		String ErrorMessage;
	}
	
	/**
	 * Gson maps by field name, so these names, capitals included, must match the server's JSON
	 * keys.
	 */
	private static class GenericResponse {
		boolean Success;
		JsonMessage[] ErrorMessages;
		String ErrorMessage;
	}
}

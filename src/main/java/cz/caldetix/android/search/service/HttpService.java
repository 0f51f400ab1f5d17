/*
 * Builds signed GET requests to a catalogue backend and returns the raw response body as a stream.
 * Search and detail calls each sign the caller's parameter map, add the signature to it as sig,
 * and append every entry as a query parameter to the base URL plus the endpoint name. The base URL
 * comes from a system property when one is set. One shared instance and one lazily built client
 * serve all calls.
 */
package cz.caldetix.android.search.service;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP service used for requests to backend service.
 */
public class HttpService {
	private static final String TAG = "HttpService";

	/**
	 * This is an absolute URL, so the base URL setting does not change it.
	 */
	public static final String NEWS_URL = "http://catalog.example/android2/news.php";
	private static final String SEARCH_URL = "search.php?";
	private static final String DETAIL_URL = "detail.php?";

	/** Setting that points the app at another catalogue server */
	public static final String BASE_URL_SETTING = "catalog.url";
	/**
	 * Used when the catalog.url system property is unset.
	 */
	private static final String BASE_URL = "http://catalog.example/android2/";
	
	public static final String PARAM_SEARCH_TYPE = "search_type";
	public static final String PARAM_REGION = "k";
	public static final String PARAM_QUERY = "query";
	public static final String PARAM_FROM = "from";
	public static final String PARAM_TO = "to";
	public static final String PARAM_ID = "id";

	private static final String PARAM_SIGNATURE = "sig";

	private static final String SECRET = "YOUR_SIGNING_SECRET";
	
	private static HttpService instance = null;
	
	private HttpClient httpClient = null;
	
	/**
	 * Created on the first call and reused afterwards; the private constructor leaves this as the
	 * only way to get an instance.
	 */
	public static HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}

	private HttpService() {
	}

	private static String getBaseUrl() {
		return System.getProperty(BASE_URL_SETTING, BASE_URL);
	}

	/**
	 * Built on the first request; every later request reuses the same client.
	 */
	private HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			httpClient = new DefaultHttpClient(params);
		}
		return httpClient;
	}

	/**
	 * Performs search request with given parameters.
	 */
	public InputStream performSearchRequest(Map<String, String> params) throws IOException {		
		return performRequest(createSearchRequest(params));
	}
	
	/**
	 * Performs detail request with given parameters.
	 */
	public InputStream performDetailRequest(Map<String, String> params) throws IOException {
		return performRequest(createDetailRequest(params));
	}

	/**
	 * Returns the entity content wrapped in a buffer, and the caller reads and closes it. An
	 * IOException is logged and rethrown unchanged.
	 */
	private InputStream performRequest(HttpGet request) throws IOException {
		InputStream stream = null;
		try {
			HttpResponse response = getHttpClient().execute(request);
			stream = new BufferedInputStream(response.getEntity().getContent());
		} catch (IOException e) {
			Log.e(TAG, "Cannot perform request", e);
			throw e;
		}
		return stream;
	}
	
	/**
	 * Creates 'search' URL request.
	 */
	private static HttpGet createSearchRequest(Map<String, String> params) {
		
		// Signing runs before sig is added, so the signature covers only the caller's entries; the
		// caller's map also holds sig afterwards.
		String signature = signRequest(params);
		params.put(PARAM_SIGNATURE, signature);
		
		StringBuilder requestUrl = new StringBuilder();
		requestUrl.append(getBaseUrl()).append(SEARCH_URL);
        // Entries go out in the map's own iteration order; the signature does not depend on that
        // order because signRequest sorts the keys.
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while(it.hasNext()) {
        	Map.Entry<String, String> entry = it.next();
        	// Values are URL-encoded, while keys are appended as given.
        	requestUrl.append(String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue())));
        	if (it.hasNext()) {
        		requestUrl.append("&");
        	}
        }
		
		Log.d(TAG, String.format("Requesting search from '%s'", requestUrl.toString()));
		
		return new HttpGet(requestUrl.toString());
	}
	
	/**
	 * Creates 'detail' URL request.
	 */
	private static HttpGet createDetailRequest(Map<String, String> params) {
		String signature = signRequest(params);
		params.put(PARAM_SIGNATURE, signature);
		
		StringBuilder requestUrl = new StringBuilder();
		requestUrl.append(getBaseUrl()).append(DETAIL_URL);
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while(it.hasNext()) {
        	Map.Entry<String, String> entry = it.next();
        	requestUrl.append(String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue())));
        	if (it.hasNext()) {
        		requestUrl.append("&");
        	}
        }
		
		Log.d(TAG, String.format("Requesting detail from '%s'", requestUrl.toString()));
		
		return new HttpGet(requestUrl.toString());
	}
	
	/**
	 * Creates signature for passed parameters.
	 */
	private static String signRequest(Map<String, String> params) {
		try {
			// Sorting the keys makes the same parameters give the same signature whatever the map
			// order; only the values, not the keys, enter the signed text.
			ArrayList<String> sortedKeys = new ArrayList<String>(params.keySet());
			Collections.sort(sortedKeys);
			StringBuilder sb = new StringBuilder();
			// The signed text is the secret followed by each de-accented value in key order, so
			// k=3 and query=Čaj give the secret, then "3Caj".
			sb.append(SECRET);
			for(String key : sortedKeys) {
				Log.d(TAG, String.format("appending '%s'", key));
				sb.append(HttpService.deAccent(params.get(key)));
			}
			// the secret prefix is kept out of the log
			Log.d(TAG, String.format("md5(<secret>%s)", sb.substring(SECRET.length())));
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Upper-casing comes after joining, so the whole string, secret included, is hashed in
			// upper case.
			digest.update(sb.toString().toUpperCase().getBytes());
			// Signum 1 treats the digest as a positive number, and %032x pads it to 32 hex digits
			// so leading zero bytes are kept.
			String hash = String.format("%032x", new BigInteger(1, digest.digest()));
			Log.d(TAG, String.format("Signaure for request '%s'", hash));
			return hash;
		} catch (NoSuchAlgorithmException e) {
		    throw new RuntimeException(e);
		}
	}
	
	/**
	 * NFD splits each accented letter into a base letter plus combining marks, then the marks are
	 * deleted, so Č becomes C; a null input makes normalize throw.
	 */
	public static String deAccent(String str) {
	    String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD); 
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(nfdNormalizedString).replaceAll(""); 
	}
}

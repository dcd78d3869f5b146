/*
 * Turns a long URL into a short one through the bit.ly v2 shorten API in XML format. shortenUrl
 * checks the network and fills the URL template with the encoded URL and with the login and key
 * from string resources. It then reads the whole response body as text and takes the first
 * shortUrl found under results in the parsed XML. Failures inside the request are wrapped in
 * URLShortenerServiceException, and the static helpers read and close the streams.
 */
package com.fenlatro.mobile.tripjournal.twitter.util;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * URL shortening service, which uses http://bit.ly/
 * Default URL is http://bit.ly/akTVNI
 * 
 */
public class URLShortenerService {	
	public static final String DEFAULT_URL = "http://bit.ly/akTVNI";
	/**
	 * MessageFormat placeholders: {0} is the encoded long URL, {1} the login and {2} the API key.
	 */
	private final static String URL = "http://api.bit.ly/shorten?version=2.0.1&format=xml&longUrl={0}&login={1}&apiKey={2}";
	private static final String RESULTS = "results";
	private static final String SHORT_URL = "shortUrl";
	/**
	 * Read timeout in milliseconds.
	 */
	static final private int GET_SHORT_URL_TIMEOUT = 8000;	
	private static final String TAG = "URLShortenerService";
	
	private Context context;
	
	public URLShortenerService(Context context){
		this.context = context;
	}
	
	/**
	 * Returns a shortened URL, or null if no network is available.
	 * @throws URLShortenerServiceException if the request or the response parsing fails
	 */
	public String shortenUrl(String url) throws URLShortenerServiceException
	{		
		if(NetworkUtils.isNetworkAvailable(context, true)){
			try {
				// A "%26" that the caller wrote for "&" is read as "&"; the URL is then percent-encoded
				// whole, so its own "&", "#", "+" and spaces stay inside longUrl.
				url = URLEncoder.encode(url.replace("%26", "&"), "UTF-8");
				String requestUrl = MessageFormat.format(URL, url, context.getText(R.string.bit_ly_login), context.getText(R.string.bit_ly_authenticationKey));
				HttpURLConnection conn = (HttpURLConnection)new URL(requestUrl).openConnection();
				conn.setDoInput(true);				
				conn.setReadTimeout(GET_SHORT_URL_TIMEOUT);
				// A status other than 200 only logs the server's message; reading the body still
				// goes ahead.
				processError(conn);
				InputStream inStream = conn.getInputStream();
				String responseXML = toString(inStream);
				// This can be an empty string when there is no results element, or "?" when
				// shortUrl holds no text.
				String shortURL = parseXMLResponse(responseXML);

				return shortURL;
			} catch (Exception e) {
				throw new URLShortenerServiceException(e);
			}
		}
		return null;
	}
	
	/**
	 * Decodes the stream as UTF-8 and falls back to the platform default charset.
	 */
	private static String toString(InputStream input){
    	InputStreamReader reader;
    	try {
    		reader = new InputStreamReader(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Use default encoding then
			reader = new InputStreamReader(input);
		}	
    	return toString(reader);
	} 	
	
	/**
	 * Reads one character at a time into the builder until end of stream. An IOException is
	 * rethrown unchecked, and shortenUrl catches and wraps it. The reader is closed on every path.
	 */
	private static String toString(Reader input) throws RuntimeException {
        Reader reader = null;
        try {
            reader = new BufferedReader(input);
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(reader);
        }
    }	
	
	/**
	 * Calls flush by reflection when the class has a public flush method, then closes. Errors from
	 * either step are swallowed, so this method never throws.
	 */
	private static void close(Closeable input) {
        if (input != null) {
            try {
				Method m = input.getClass().getMethod("flush");
				m.invoke(input);
            } catch (Exception e) {
			}
            try {            
                input.close();
            } catch (IOException ioe) {
            }
        }
    }	

	void processError(HttpURLConnection conn) throws URLShortenerServiceException {
		try {
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String response = conn.getResponseMessage();
				LoggingUtil.i(TAG, response);
			}
		} catch (IOException e) {
			throw new URLShortenerServiceException(e);
		}
	}

	
	/**
	 * The parser rejects DOCTYPE declarations and does not expand entity references. The loop
	 * returns on its first pass, so only the first results element is read; with no results
	 * element the result is "".
	 */
	private String parseXMLResponse(String responseXML) throws Exception{
		  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		   try {
			   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   } catch (ParserConfigurationException e) {
			   // Parser does not support this feature; entity expansion is still disabled below
		   }
		   dbf.setExpandEntityReferences(false);
		   DocumentBuilder db = dbf.newDocumentBuilder();
		   InputSource is = new InputSource();
		   is.setCharacterStream(new StringReader(responseXML));
		   Document doc = db.parse(is); 
		   NodeList nodes = doc.getElementsByTagName(RESULTS); 
		   for (int i = 0; i < nodes.getLength(); i++) {			   
			   Element element = (Element) nodes.item(i);
			   NodeList childNodes = element.getElementsByTagName(SHORT_URL);
			   Element line = (Element) childNodes.item(0);
			   return getCharacterDataFromElement(line);
		   }		   		   
		   return "";
	}
	
	/**
	 * Returns the text of the first child if it is text or CDATA; otherwise it returns "?", for
	 * example for an empty <shortUrl/>, which has no child.
	 */
	public static String getCharacterDataFromElement(Element e) {
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	       CharacterData cd = (CharacterData) child;
	       return cd.getData();
	    }
	    return "?";
	  }	
}

package com.ixvozo.vault.avgserver;

import android.content.Context;

import com.ixvozo.vault.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client used to communicate with the account server. Stateless, all methods
 * are static.
 * 
 */
public class AvgAccountClient {

	/**
	 * Register with the account server, using the provided email address and
	 * password.
	 * 
	 * @return the response body
	 */
	public static String register(Context context, String email, String password) throws ServerException, IOException {
		String requestXml = AvgServerXml.buildRegisterRequest(email, password);
		InputStream responseStream = postXml(context, requestXml);
		ServerResponse response = AvgServerXml.parseRegisterResponse(responseStream);
		// Any status other than the exact string "Success" becomes a ServerException carrying the
		// whole response.
		if (!response.status.equals("Success")) {
			throw new ServerException(response);
		}

		return response.body;
	}

	/**
	 * Sign in to the account service with the provided credentials.
	 * 
	 * @return the session ID assigned by the server
	 */
	public static String signIn(Context context, String email, String password) throws ServerException, IOException {
		String requestXml = AvgServerXml.buildAuthRequest(email, password);
		InputStream responseStream = postXml(context, requestXml);
		// On success the body holds the session ID.
		ServerResponse response = AvgServerXml.parseSessionId(responseStream);
		if (!response.status.equals("Success")) {
			throw new ServerException(response);
		}

		return response.body;
	}

	/**
	 * Fetch the user data associated with the provided session id.
	 * 
	 * @return the user data, with spaces replaced by '+'
	 */
	public static String fetchToken(Context context, String sessionId) throws ServerException, IOException {
		String requestXml = AvgServerXml.buildGetUserDataRequest(sessionId);
		InputStream responseStream = postXml(context, requestXml);
		ServerResponse response = AvgServerXml.parseUserData(responseStream);
		if (!response.status.equals("Success")) {
			throw new ServerException(response);
		}

		// exchange ' ' with '+' before returning the token object
		return response.body.replace(' ', '+');
	}

	/**
	 * Update the user data associated with the provided session id.
	 * 
	 * @param context
	 *            used to load the server trust store
	 */
	public static String updateAccount(Context context, String sessionId, String token) throws ServerException, IOException {
		String requestXml = AvgServerXml.buildPutUserDataRequest(sessionId, token);
		InputStream responseStream = postXml(context, requestXml);
		ServerResponse response = AvgServerXml.parseStatus(responseStream);
		if (!response.status.equals("Success")) {
			throw new ServerException(response);
		}

		return response.body;
	}

	/**
	 * Execute a POST request on the account server, using the provided XML as
	 * data.
	 * 
	 * @param context
	 *            used to load the server certificate used to build an SSL
	 *            socket.
	 */
	private static InputStream postXml(Context context, String xml) throws ServerException, IOException {
		try {
			// create SSL Context using a TrustManager that trusts only the
			// server certificate
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// Only certificates in the bundled keystore are trusted, not the system CA store.
			tmf.init(loadKeyStore(context));

			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// No client key managers, and the default secure random source.
			sslcontext.init(null, tmf.getTrustManagers(), null);

			// open the SSL connection; the system property points it at another server (a local stand-in)
			URL url = new URL(System.getProperty("account.server.url", "https://account.example/login-server"));
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			// fill fields for post request
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
			pairs.add(new BasicNameValuePair("username", "SERVICE_USERNAME"));
			pairs.add(new BasicNameValuePair("password", "SERVICE_PASSWORD"));
			pairs.add(new BasicNameValuePair("xmldata", xml));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);

			// strict host name check with the pinned trust store
			urlConnection.setHostnameVerifier(new StrictHostnameVerifier());
			urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());

			// fill request properties
			urlConnection.setConnectTimeout(15000);
			// Content-Length comes from the encoded entity, so it matches the bytes written below.
			urlConnection.addRequestProperty("Content-Length", String.valueOf(entity.getContentLength()));
			urlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
			urlConnection.setDoOutput(true);

			// write POST request data to connection
			OutputStream out = urlConnection.getOutputStream();
			long length = entity.getContentLength();
			byte[] buffer = new byte[8196];
			InputStream in = entity.getContent();
			int read = 0;
			// Copies exactly the entity length. If read returned -1 before that, write would
			// throw.
			while (length > 0) {
				read = in.read(buffer);
				out.write(buffer, 0, read);
				length -= read;
			}
			out.flush();
			out.close();

			// get the response
			int status = urlConnection.getResponseCode();
			// only HTTP 200 is accepted
			if (status == HttpsURLConnection.HTTP_OK) {
				// The caller reads the response stream.
				return urlConnection.getInputStream();
			}

			throw new ServerException(new ServerResponse(urlConnection.getResponseMessage(), ""));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ServerException(new ServerResponse(e.toString(), ""));
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new ServerException(new ServerResponse(e.toString(), ""));
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new ServerException(new ServerResponse(e.toString(), ""));
		}
	}

	/**
	 * Load the keystore which has the server certificate as the only trusted
	 * certificate.
	 */
	private static KeyStore loadKeyStore(Context context) {
		try {
			KeyStore trustStore = KeyStore.getInstance("BKS");
			// The keystore is a raw resource in BKS format, the format Android supports for
			// bundled trust stores.
			final InputStream in = context.getResources().openRawResource(R.raw.cyber);
			try {
				// Initialize the keystore with the provided trusted certificates
				// Also provide the password of the keystore
				trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}
			return trustStore;
		} catch (Exception e) {
			// A keystore that fails to load is treated as a build error rather than a runtime
			// condition, so it surfaces as an AssertionError, not a ServerException.
			throw new AssertionError(e);
		}
	}

}

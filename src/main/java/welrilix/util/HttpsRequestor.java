/*
 * Sends one multipart/form-data POST over HTTPS: text parameters and files, each under its form
 * name. The second constructor argument is the read timeout in seconds. sendMultipartPost returns
 * the reply body when the server answers 200, and null when the send fails or the server refuses.
 */
package welrilix.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpsRequestor {
	/**
	 * The boundary is built once per class load from nanoTime, so every request from this JVM
	 * shares it, and no part's content may contain "--" followed by it.
	 */
	private static final String BOUNDARY = "----welrilix" + Long.toHexString(System.nanoTime());

	private final URL mUrl;
	private final int mReadTimeout;
	private int mConnectTimeout;
	/**
	 * LinkedHashMap keeps insertion order for the body; adding a name twice replaces the value but
	 * keeps the first position.
	 */
	private final Map<String, String> mParameters = new LinkedHashMap<String, String>();
	private final Map<String, File> mFiles = new LinkedHashMap<String, File>();
	/**
	 * The connection is kept after sendMultipartPost so the returned stream stays readable until
	 * close() disconnects it.
	 */
	private HttpsURLConnection mConnection;

	public HttpsRequestor(URL url, int readTimeoutSeconds) {
		mUrl = url;
		// The value is stored in milliseconds, so 30 becomes 30000; the connect timeout stays 0
		// unless set, which HttpURLConnection treats as no limit.
		mReadTimeout = readTimeoutSeconds * 1000;
	}

	public void setConnectTimeout(int millis) {
		mConnectTimeout = millis;
	}

	public void addParameter(String name, String value) {
		mParameters.put(name, value);
	}

	public void addFile(String name, File file) {
		mFiles.put(name, file);
	}

	public InputStream sendMultipartPost() {
		try {
			mConnection = (HttpsURLConnection) mUrl.openConnection();
			mConnection.setConnectTimeout(mConnectTimeout);
			mConnection.setReadTimeout(mReadTimeout);
			mConnection.setDoOutput(true);
			mConnection.setRequestMethod("POST");
			mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(mConnection.getOutputStream());
			// All text parts are written before any file part, whatever order the add calls came
			// in, and a null value goes out as the text "null".
			for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
				writePartHeader(out, "form-data; name=\"" + parameter.getKey() + "\"", null);
				out.write(String.valueOf(parameter.getValue()).getBytes(StandardCharsets.UTF_8));
				out.writeBytes("\r\n");
			}
			for (Map.Entry<String, File> file : mFiles.entrySet()) {
				writePartHeader(out, "form-data; name=\"" + file.getKey() + "\"; filename=\""
						+ file.getValue().getName() + "\"", "application/octet-stream");
				// The whole file is read into memory before it is written.
				out.write(Files.readAllBytes(file.getValue().toPath()));
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			out.close();

			// Any status but 200, including other 2xx codes, yields null, and so does an
			// IOException while connecting, writing or reading the status.
			if (mConnection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return null;
			return mConnection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	private void writePartHeader(DataOutputStream out, String disposition, String type) throws IOException {
		out.writeBytes("--" + BOUNDARY + "\r\n");
		// The disposition is encoded as UTF-8 because writeBytes keeps only the low byte of each
		// char, which would garble non-ASCII form or file names.
		out.write(("Content-Disposition: " + disposition + "\r\n").getBytes(StandardCharsets.UTF_8));
		if (type != null)
			out.writeBytes("Content-Type: " + type + "\r\n");
		out.writeBytes("\r\n");
	}

	public void close() {
		if (mConnection != null)
			mConnection.disconnect();
	}
}

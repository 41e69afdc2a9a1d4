/*
 * Reads build settings from a properties file, sends them with an .apk to a remote build service
 * in one multipart HTTPS POST, and saves the returned bytes beside the input file. The Builder
 * only carries the two paths. upload calls readProperties first, which fills the static settings
 * that the request parameters are read from. Failures print a message and then end the process
 * with exit status 1.
 */
package welrilix;

import welrilix.util.HttpsRequestor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class WelriLix {

	// appguard 설정값들 - 시작
	private static int XSIGN = 1;
	/**
	 * These settings are static, so every instance reads and overwrites the same values. XSIGN and
	 * DEX_SHRINKING are never read from the file and are always sent as 1 and 0.
	 */
	private static String GAMEKEY = "";
	private static int JAR_SIGN = 0;
	private static int UNITY_ENCRYPTION = 0;
	private static int DEX_ENCRYPTION = 0;
	private static int DEX_SHRINKING = 0;
	private static String ID = "";
	private static String PW = "";
	private static String TARGETCLASS = "";
	// appguard 설정값들 - 끝
	
	private final String mApkPath;
	private final String mPropFilePath;
	
	public WelriLix(Builder builder) {
		this.mApkPath = builder.mApkPath;
		this.mPropFilePath = builder.mPropFilePath;
	}
	
	/**
	 * property file 로 부터 설정값들을 읽어들임
	 */
	private boolean readProperties() {
		
		Properties props = new Properties();
		try {
			// A missing file makes this method return false, and upload then ends the process with
			// exit status 1.
			FileInputStream inputStream = new FileInputStream(new File(mPropFilePath));
			props.load(new InputStreamReader(inputStream));
			inputStream.close();
		} catch (FileNotFoundException e) {
			System.out.println("    [-] File Not Found : " + mPropFilePath);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// Missing flags default to 0, and a value that is not an integer throws
		// NumberFormatException out of upload.
		JAR_SIGN = Integer.parseInt(props.getProperty("jarsign", "0"));
		UNITY_ENCRYPTION = Integer.parseInt(props.getProperty("unity-encryption", "0"));
		DEX_ENCRYPTION = Integer.parseInt(props.getProperty("dex-encryption", "0"));
		
		// Missing text settings become the literal string ERROR, which is sent to the server
		// unchanged.
		GAMEKEY = props.getProperty("gamekey", "ERROR");
		ID = props.getProperty("gateway_id", "ERROR");
		PW = props.getProperty("gateway_pw", "ERROR");
		TARGETCLASS = props.getProperty("targetclass", "ERROR");
		
		return true;
	}

	/**
	 * appguard 서버에 파일 업로드
	 */
	public void upload() {
		
		// Settings must be loaded before the parameters below read the static fields.
		if (!readProperties()) System.exit(1);

		// The check is case-sensitive, so a path ending in .APK is rejected with exit status 1.
		if (!mApkPath.endsWith(".apk")) {
			System.out.println("    [-] Invalid .APK file! please input .APK file");
			System.exit(1);
		}
		
		HttpsRequestor httpsRequestor = null;
		
		try {
			httpsRequestor = new HttpsRequestor(new URL(System.getProperty("welrilix.url", "https://203.0.113.10:443/xGame/build")), 5);
			httpsRequestor.setConnectTimeout(5000); // 5초
			
			httpsRequestor.addParameter("id", ID);
			httpsRequestor.addParameter("pw", PW);
			httpsRequestor.addParameter("key", GAMEKEY);
			httpsRequestor.addParameter("xsign", Integer.toString(XSIGN));
			httpsRequestor.addParameter("jarsign", Integer.toString(JAR_SIGN));
			httpsRequestor.addParameter("unity-encryption", Integer.toString(UNITY_ENCRYPTION));
			httpsRequestor.addParameter("dex-encryption", Integer.toString(DEX_ENCRYPTION));
			httpsRequestor.addParameter("dex-shrinking", Integer.toString(DEX_SHRINKING));
			httpsRequestor.addParameter("targetclass", TARGETCLASS);
			httpsRequestor.addFile("file", new File(mApkPath));

			// A null response ends the process. Otherwise the body is copied to the output file.
			InputStream response = httpsRequestor.sendMultipartPost();

			if (response == null) {
				System.out.println("    [-] Fail to send file");
				System.exit(1);
			}

	        // The body is copied in chunks of 1024*80 = 81920 bytes, writing only the count each
	        // read returned.
	        byte[] buffer = new byte[1024*80];
	        int lengthRead;
	        
	        // This drops the four-character .apk suffix, so /a/game.apk is saved as
	        // /a/game_appguarded.apk, replacing any file of that name.
	        String savePath = mApkPath.substring(0, mApkPath.length() - 4);
	        BufferedInputStream in = new BufferedInputStream(response);
			FileOutputStream out = new FileOutputStream(new File(savePath + "_appguarded.apk"));

	        while ((lengthRead = in.read(buffer)) != -1)
	        	out.write(buffer, 0, lengthRead);
	        
	        out.close();
	        in.close();
	        response.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			httpsRequestor.close();
		}
	}
	
	/**
	 * Holds both paths without checking them. build passes them to the constructor.
	 */
	public static class Builder {
		private final String mApkPath;
		private final String mPropFilePath;
		
		/**
		 * Generates a new Builder 
		 * @param apkPath .apk 파일 경로
		 * @param propFilePath properties 파일 경로
		 */
		public Builder(String apkPath, String propFilePath) {
			this.mApkPath = apkPath;
			this.mPropFilePath = propFilePath;
		}
		
		/**
		 * builds WelriLix object
		 * @return WelriLix object
		 */
		public WelriLix build() {
			return new WelriLix(this);
		}
	}
}

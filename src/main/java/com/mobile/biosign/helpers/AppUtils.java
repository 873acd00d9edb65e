/*
 * Static helpers, holding no state, for device details, session checks, local file wiping, RSA
 * encryption, screen wake, timestamps and connectivity. Both encrypt methods pass a hard-coded
 * Base64 X.509 public key to rsaEncrypt, which builds the key with decodePublicKey and returns
 * Base64 ciphertext or null. resetLocalData renames the FilesManager base directory, removes the
 * renamed tree with deleteRecursive, then clears two Preferencias values and saves them through
 * AppState.
 */
package com.mobile.biosign.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.mobile.biosign.R;
import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Preferencias;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AppUtils {
	/**
	 * The startsWith check is case-sensitive: manufacturer maker with model X1 or model maker X1
	 * gives Maker X1, but manufacturer Maker with model maker X1 gives Maker maker X1.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Returns null when rsaEncrypt fails, so callers must check for it; encryptWithCertificateKey
	 * works the same way with a second embedded key.
	 */
	public static String encryptWithServerKey(String data) {
		String encryptedPass = AppUtils
				.rsaEncrypt(
						data,
						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnNHwFuyCJZNLIJnwPInLLFTLzunMlGXlO9aRu9ya8Z2suCFvQZnrs2GcIL00hr/d9u5sRounD/EotOUGgShzvCZVjHz0UkpVihKqgK0YM0Das7gLcdP0t3mkANPC0hLXpXRqGXBO6AsGrOMXFs1E7YnI87DxUOEDJFy5USMrHEB314cpEH0REw9DgFayCuOLDXr/+6W78tvpTLzv5RzcfOzJKSrNRlEDPm8ztKky/AJ6gQwGNmK0TdILWBbBPYRI/PZp6Z5TD5RlAwuEJhH1sazaKNo6yGhCDdQ+SfvBrJ4l1im950wgwRrYVwHLRVX94VOy1dnt8tKzWKWfZiMXRwIDAQAB");
		return encryptedPass;
	}

	public static String encryptWithCertificateKey(String data) {
		String encryptedPass = AppUtils
				.rsaEncrypt(
						data,
						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqu7mCt7djxOG/AtdFrAOh+22Fz0YT9hDMVB1i5adHJJLHc9AL5GtKcMpEbOmvKL+7fvCC0LLgq1eWEzP9Hb99l41Y4GQ4ozFo1qF1UvsMDfFas+2uP4voy0dkZ5b/4hkGMlR+gChBmDb5bCDRNeESirgg/vg8jYI5D2mabe/km4E9Cs22prRUPEwW5H0tWGZmClOKOMkf1GBjoFGG53qtAeWnCbC9wGXobTekq3QJBaatMiRMg4KiWgQJ5aJuD5nfni2jStTzjIa4A5qJ48zAojTnw6mGstDhdkINk2VAemD+tnR22qKRlf7CvcyR2UNQYlhE9AFRuYZYkLnCjlyhwIDAQAB");
		return encryptedPass;
	}

	public static String concatenate(String s1, String s2) {
		return s1 + s2;
	}

	/**
	 * && binds tighter than ||, so the result is true when the session code is non-empty and
	 * differs from the stored code, or when the session login is non-empty and differs from the
	 * stored login. Session code A against stored code B gives true even when the logins match.
	 * Null or empty session values never count. The stored code and login must be non-null.
	 */
	public static boolean hasDifferentSession(Context context) {
		Preferencias prefs = AppState.getPreferencias(context);

		String validCod = AppState.getSessionCredentials()[0];
		String validLogin = AppState.getSessionCredentials()[1];

		return (validCod != null && !validCod.equals(""))
				&& !prefs.getCodigo().equals(validCod)
				|| (validLogin != null && !validLogin.equals(""))
				&& !prefs.getLogin().equals(validLogin);
	}

	/**
	 * Children are removed first, recursing into subdirectories, because a non-empty directory
	 * cannot be deleted. The result is that of the last delete of fileOrDirectory itself, so it is
	 * false if anything was left inside or if the path did not exist.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File[] content = fileOrDirectory.listFiles();
			
			if (content == null)
				return fileOrDirectory.delete();
			
			for (int i = 0; i < content.length; i++) {
				if (content[i].isDirectory())
					deleteRecursive(content[i]);
				else
					content[i].delete();
			}
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Matches by fully qualified class name over up to Integer.MAX_VALUE running services.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Activity act) {
		ActivityManager manager = (ActivityManager) act
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static int[] getScreenSize(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return new int[] { size.x, size.y };
	}

	@SuppressWarnings("unused")
	public static String getModel() {
		return capitalize(Build.MODEL);
	}

	public static String getManufacturer() {
		return capitalize(Build.MANUFACTURER);
	}

	/**
	 * Each caught exception is printed and the method returns null; IllegalBlockSizeException
	 * covers input too long for one RSA block under the key. Text bytes use the platform default
	 * charset, and NO_WRAP keeps the Base64 output on one line.
	 */
	private static String rsaEncrypt(String plainText, String publicKeyString) {
		PublicKey pubKey = null;
		try {
			
			pubKey = decodePublicKey(publicKeyString);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (InvalidKeySpecException e1) {
			e1.printStackTrace();
		}

		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			String encryptedBytes = Base64.encodeToString(
					cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP);
			return encryptedBytes;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Base64.decode throws IllegalArgumentException on malformed input, and rsaEncrypt does not
	 * catch it.
	 */
	public static PublicKey decodePublicKey(String publicKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {

		byte[] bytes = Base64.decode(publicKeyString.getBytes(), Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);

		return keyFactory.generatePublic(keySpec);
	}

	public static void resetLocalData(Context context) {
		// Dropping the last character, for example /x/base/ to /x/base, lets the millisecond count
		// attach to the directory's own name, so the renamed tree sits beside the original.
		String dirPathTemp = FilesManager.basePath.substring(0,
				FilesManager.basePath.length() - 1);
		final File f = new File(dirPathTemp);
		final File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
		
		//Movemos el directorio para poder eliminarllo posteriormente
        f.renameTo(to);
        AppUtils.deleteRecursive(to);
        
        Preferencias prefs = AppState.getPreferencias(context);
        prefs.setLogoEmpresa(null);
        prefs.setGcmIdRegisteredAtSyncDevices(false);
		AppState.savePreferencias(context, prefs);
	}

	/**
	 * Null or empty input gives an empty string. Only the first character is raised, so maker x1
	 * becomes Maker x1, and text that already starts upper-case is returned as is.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@SuppressWarnings("deprecation")
	public static void wakeScreen(Context context) {
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP,
					context.getString(R.string.app_name));
			wakeLock.acquire(2000);
			wakeLock.release();
		} catch (Exception ex) {
			Log.e("Utils", "Error al encender la pantalla " + ex.getMessage());
		}
	}
	
	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Packs the current local time into one int, to the tenth of a second. Each field is
	 * multiplied past the largest sum of the fields below it, so two times of one year a tenth of a
	 * second or more apart give distinct values in their order. MONTH is zero-based, so January
	 * adds 0. The largest value, for 31 Dec 23:59:59.9, is 304,128,000 + 26,784,000 + 828,000 +
	 * 35,400 + 590 + 9 = 331,775,999, well within int range.
	 */
	public static int getTimestamp() {
		Calendar gdate = Calendar.getInstance();
		int timestamp = 0;
		timestamp += gdate.get(Calendar.MILLISECOND) / 100;
		timestamp += gdate.get(Calendar.SECOND) * 10;
		timestamp += gdate.get(Calendar.MINUTE) * 600;
		timestamp += gdate.get(Calendar.HOUR_OF_DAY) * 36000;
		timestamp += gdate.get(Calendar.DATE) * 864000;
		// The month step 27,648,000 is 32 times a day's 864,000 and one more than the largest
		// total of the lower fields, 27,647,999, so each later month outranks every day and time
		// of an earlier one. DATE starts at 1, so the 1st adds 864,000.
		timestamp += gdate.get(Calendar.MONTH) * 27648000;
		return timestamp;
	}
	
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
        		.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile are checked; a null NetworkInfo, as on a device without that
        // network, counts as not connected.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConn = false, isMobileConn = false;
        if (wifiInfo != null) {
            isWifiConn = wifiInfo.isConnected();
        }
        if (netInfo != null) {
            isMobileConn = netInfo.isConnected();
        }
        return isWifiConn || isMobileConn;
    }
}

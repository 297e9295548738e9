/*
 * Static helpers shared across the patient app. They build a folder tree on external storage, map
 * a file type and URL to a local file, and load those files into image views. They also convert
 * between dates and strings (default pattern yyyy-MM-dd), run a blocking HTTP GET that returns the
 * body as text, and keep one shared SQLite handle. initialFolders must run before the image and
 * file-lookup methods, because those read the folder paths it sets. The database handle is opened
 * lazily by getDBInstance and dropped by closeDB, after which the next getDBInstance reopens it.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MedUtil {
	final static boolean DEBUG = false;
	final static String TAG = "MedUtil";

	/**
	 * Absolute folder paths, each ending in a separator. initialFolders fills them in only when
	 * external storage is mounted; otherwise they stay null.
	 */
	static String saveDir = null;
	static String saveImageDir = null;
	static String saveAudioDir = null;
	static String saveDoctorPicDir = null;
	static String saveHealthTipPicDir = null;

	/**
	 * Shared database handle, null whenever it is not open. getDBInstance opens it on demand and
	 * closeDB resets it to null.
	 */
	public static SQLiteDatabase db = null;

	/**
	 * Makes a single directory level with mkdir, not mkdirs, so the parent must already exist.
	 * Returns true when the directory exists afterwards, whether it was just created or was
	 * already there.
	 */
	public static boolean createDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdir();
		}

		if (!dir.exists()) {
			Log.d(TAG, "create folder failed");
			return false;
		}

		return true;
	}

	/**
	 * Creates the root folder before its four subfolders, an order that matters because createDir
	 * makes only one level. Returns false at the first folder that cannot be created. When
	 * external storage is not mounted it returns true without setting any path.
	 */
	public static boolean initialFolders() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			saveDir = Environment.getExternalStorageDirectory()
					+ File.separator + "dortalor-pocket-doctor" + File.separator;
			saveImageDir = saveDir + MedConst.SAVE_IMAGE_DIR + File.separator;
			saveAudioDir = saveDir + MedConst.SAVE_AUIDO_DIR + File.separator;
			saveDoctorPicDir = saveDir + MedConst.SAVE_DOCPIC_DIR + File.separator;
			saveHealthTipPicDir = saveDir + MedConst.SAVE_HEALTHTIP_PIC_DIR + File.separator;

			if (!MedUtil.createDir(saveDir) || !MedUtil.createDir(saveImageDir)
					|| !MedUtil.createDir(saveAudioDir)
					|| !MedUtil.createDir(saveDoctorPicDir)
					|| !MedUtil.createDir(saveHealthTipPicDir)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the text after the last slash, e.g. a/b/c.jpg gives c.jpg. A string with no slash
	 * comes back whole, since lastIndexOf gives -1 and substring then starts at 0. Null in gives
	 * null out.
	 */
	public static String getFileName(String url) {
		String filename = null;
		if (url != null)
			filename = url.substring(url.lastIndexOf("/") + 1);
		return filename;
	}

	/**
	 * Only checks that neither field is empty; a null argument throws NullPointerException.
	 */
	public static boolean validateLogin(String username, String password) {
		if (username.equals("") || password.equals(""))
			return false;
		return true;
	}

	public static boolean validateUsername(String username) {
		if (username.equals(""))
			return false;
		return true;
	}

	/**
	 * Returns true when the password has fewer than six characters or differs from the repeat, so
	 * true marks a rejected pair: abc12/abc12 gives true, abc123/abc123 gives false.
	 */
	public static boolean validatePassword(String password, String repassword) {
		return (password.length() < 6 || !password.equals(repassword));
	}

	/**
	 * Formats with a zero-padded year-month-day pattern, always ten characters; a null date gives
	 * null.
	 */
	public static String formatDateToString(Date date) {
		String result = null;

		if (date == null)
			return result;

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		result = df.format(date);
		return result;
	}

	public static String formatDateToString(Date date, String simpleDate) {
		String result = null;

		if (date == null)
			return result;

		DateFormat df = new SimpleDateFormat(simpleDate);
		result = df.format(date);
		return result;
	}

	/**
	 * Parses a yyyy-MM-dd string to midnight local time of that day. Both a null input and
	 * unparseable text return null, the latter after printing the stack trace, so callers cannot
	 * tell the two apart.
	 */
	public static Date formatStringToDate(String sDate) {
		Date date = null;

		if (sDate == null)
			return date;

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = df.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	public static Date formatStringToDate(String sDate, String simpleDate) {
		Date date = null;

		if (sDate == null)
			return date;

		DateFormat df = new SimpleDateFormat(simpleDate);
		try {
			date = df.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Shows the cached doctor portrait named after the URL's last path segment. It falls back to
	 * the bundled default portrait when the URL is four characters or shorter or the file is
	 * missing. Returns false only when the view is not an ImageView, and url must not be null.
	 */
	public static boolean setDoctorImageFromFile(View view, String url) {
		File file = new File(saveDoctorPicDir, getFileName(url));
		String imagePath;

		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			if (url.length() > 4 && file.exists()) {
				imagePath = file.getAbsolutePath();
				Bitmap bm = BitmapFactory.decodeFile(imagePath);
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.default_doc_portrait);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Like setDoctorImageFromFile but uses the folder for the given type and has no fallback. It
	 * returns false and leaves the view unchanged when the view is not an ImageView, the URL has
	 * four characters or fewer, or the file is missing.
	 */
	public static boolean setImageFromFile(View view, String url, int type) {
		File file = new File(getFolderFromFileType(type), getFileName(url));

		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			if (url.length() > 4 && file.exists()) {
				String imagePath = file.getAbsolutePath();
				Bitmap bm = BitmapFactory.decodeFile(imagePath);
				iv.setImageBitmap(bm);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Blocks the calling thread, with a 3 s connect timeout and a 5 s read timeout. The body is
	 * read as UTF-8 line by line, with a newline added after each line, so CRLF endings become LF
	 * and a non-empty result always ends with a newline. No status code is checked, a missing
	 * entity gives an empty string, and network errors propagate to the caller.
	 */
	public static String getContent(String url) throws Exception {
		StringBuilder sb = new StringBuilder();

		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);

		HttpResponse response = client.execute(new HttpGet(url));

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
		}
		return sb.toString();
	}

	public static SQLiteDatabase getDBInstance(Context context) {
		if (null == db) {
			initDB(context);
		}
		return db;
	}

	/**
	 * Opens or creates the app-private database file and overwrites the shared handle, even if one
	 * is already open.
	 */
	public static void initDB(Context context) {
		db = context.openOrCreateDatabase(MedConst.DBNAME,
				Context.MODE_PRIVATE, null);
	}

	/**
	 * Clears the handle so the next getDBInstance reopens it; it must only be called while a
	 * handle is open.
	 */
	public static void closeDB() {
		db.close();
		db = null;
	}

	/**
	 * Maps a MedConst type code to its folder path; an unknown code yields an empty string.
	 */
	private static String getFolderFromFileType(int type) {
		String folder = "";
		switch (type) {
		case MedConst.AUDIO_TYPE:
			folder = saveAudioDir;
			break;
		case MedConst.IMAGE_TYPE:
			folder = saveImageDir;
			break;
		case MedConst.DOCPIC_TYPE:
			folder = saveDoctorPicDir;
			break;
		case MedConst.HEALTHPIC_TYPE:
			folder = saveHealthTipPicDir;
			break;
		}
		return folder;
	}

	/**
	 * Looks for the cached copy of a URL's file in the folder for the given type, named the same
	 * way as in getFileName.
	 */
	public static boolean isFileExist(String fileName, int type) {
		File file = new File(getFolderFromFileType(type),
				MedUtil.getFileName(fileName));
		return file.exists();
	}

	/**
	 * Update Configuration
	 */
	public static class UpdateConfig {
		private static final String TAG = "Config";
		/**
		 * UPDATE_VERJSON names the version file under UPDATE_SERVER, and UPDATE_SAVENAME is the
		 * local apk name derived from UPDATE_APPNAME.
		 */
		public static final String UPDATE_SERVER = "http://app.example/download/patientbooking/";
		public static final String UPDATE_APPNAME = "patientbooking";
		public static final String UPDATE_VERJSON = "ver.json";
		public static final String UPDATE_SAVENAME = UPDATE_APPNAME + ".apk";

		/**
		 * Reads the versionCode of a fixed package name, not the context's own package, and
		 * returns -1 when that package is not installed.
		 */
		public static int getVerCode(Context context) {
			int verCode = -1;
			try {
				verCode = context.getPackageManager().getPackageInfo(
						"com.sixplus.med_sys_patient", 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			return verCode;
		}

		/**
		 * Same lookup for versionName, returning an empty string when the package is not found.
		 */
		public static String getVerName(Context context) {
			String verName = "";
			try {
				verName = context.getPackageManager().getPackageInfo(
						"com.sixplus.med_sys_patient", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			return verName;
		}

		/**
		 * Ignores the context and returns the fixed app name.
		 */
		public static String getAppName(Context context) {
			return UPDATE_APPNAME;
		}
	}
}

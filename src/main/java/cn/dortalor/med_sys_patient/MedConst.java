/*
 * Shared constants for the patient app: string keys for stored user and session values, server
 * address parts, the department id, file-type codes, save-folder names and a few small fixed
 * values. MedController reads several of them: the type codes choose a download folder, AM and PM
 * become the period_type sent with scheduling requests, DEP_ID fills dep_id, and SERVER_URL plus
 * PHP_API_URL form the request endpoint.
 */
package cn.dortalor.med_sys_patient;

public class MedConst {
	public static final boolean DEBUG = false;
	public static final String SHARE_PERF_NAME = "pocket_doctor";
	public static final String SHARE_USER_NAME = "user_name";
	public static final String SHARE_USER_PHONE = "user_phone";
	public static final String SHARE_USER_SEX = "user_sex";
	public static final String SHARE_USER_BIRTH_DATE = "user_birth_date";
	public static final String SHARE_USER_POSTCODE = "user_postcode";
	public static final String SHARE_USER_EMAIL = "user_email";
	public static final String SHARE_USER_ADDRESS = "user_address";
	public static final String SHARE_USER_ID = "user_ID";
	public static final String SHARE_PAT_ID = "pat_id";
	public static final String SHARE_SESSION_ID = "session_id";
	public static final String SHARE_USER_RECORD_ID = "user_record_id";
	public static final String SHARE_DOWNLOAD_ID = "download_id";
	public static final String SHARE_BARCODE = "barcode";
	public static final String SHARE_HEALTH_TIP_CHECK_DATE = "health_tip_check_date";

	public static final int HEALTH_TIP_VALID_DAYS = 100;
	public static final String SERVER_URL = "http://med-server.example/";
	public static final String PHP_API_URL = "med/index.php/mobile_patient/request";
	public static final String PHP_API_DEV_URL = "med-dev/index.php/mobile_patient/request";

	public static final String SERVER_HTTP_URL = "http://med-server.example/";
	public static final String DBNAME = "pocket_doctor_db";
	public static final int DEP_ID = 1;
	/**
	 * Evaluates to 7,200,000 milliseconds, which fits in int arithmetic before it is widened to
	 * long.
	 */
	public static final long SERVICE_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours
	public static final String EXTRA_FRAGMENT_INDEX = "fragmentIndex";
	public static final String ACTION_ADD_ORDER_DONE = "cn.dortalor.med_sys_patient.ADD_ORDER_DONE";
	public static final String ACTION_BOOKING_DOCTOR = "cn.dortalor.med_sys_patient.ACTION_BOOKING_DOCTOR";
	public static final int BOOKING_DOCTOR = 1;
	/**
	 * MedController.handleDownloadFile maps each of these four codes to a save folder; any other
	 * value, NO_ATTACH included, gets a -1 reply.
	 */
	public static final int AUDIO_TYPE = 1;
	public static final int IMAGE_TYPE = 2;
	public static final int DOCPIC_TYPE = 3;
	public static final int HEALTHPIC_TYPE = 4;
	public static final int NO_ATTACH = 0;
	public static final int PREVIEW = 0;
	public static final int ORIGINAL = 1;

	public static final String SAVE_IMAGE_DIR = "image";
	public static final String SAVE_DOCPIC_DIR = "docpic";
	public static final String SAVE_HEALTHTIP_PIC_DIR = "healthpic";
	public static final String SAVE_AUIDO_DIR = "audio";
	/**
	 * Ordered Sunday first, so a java.util.Calendar DAY_OF_WEEK value (SUNDAY is 1) minus one
	 * indexes it.
	 */
	public static final int[] WeekDayArray = { R.string.sunday,
			R.string.monday, R.string.tuesday, R.string.wendesday,
			R.string.thursday, R.string.friday, R.string.saturday };

	public static final int BARCODE_LENGTH = 8;
	/**
	 * Sent as period_type: MedController puts AM for a morning slot and PM otherwise.
	 */
	public static int AM = 0;
	public static int PM = 1;
	public static final int VARIFICATION_VALID_DELAY = 2 * 60;
	public static int INVALID_PAT_ID = -1;
	public static int REPORT_UNREAD = 0;
	public static int REPORT_READ = 1;
	
}

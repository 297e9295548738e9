/*
 * Builds JSON requests for the patient backend and sends them through ControllerBase. Each public
 * method fills a JSONObject with an "_operation"/"sub" pair plus its own fields, then calls
 * sendRequest with one of the request codes below. The code comes back as msg.what in
 * handleMessage, which downloads a file for the two download codes and otherwise posts the JSON to
 * the server. In both cases the result goes to the UI through sendMessageToUI under the same code,
 * with arg1 set to 0 for success and -1 for failure. The HTTP endpoint is a static field on
 * HttpConnectionManager that the constructor sets, so it must run before any request is handled.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.os.Message;

import cn.dortalor.util.ControllerBase;
import cn.dortalor.util.HttpConnectionManager;
import cn.dortalor.util.xUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public request method returns before the network call, and its result reaches the UI later
 * as a message, never as a return value.
 */
public class MedController extends ControllerBase {

    final static boolean DEBUG = false;
    static final String TAG = "MedController";

    public static final int UPDATE_SECOND = 3000;

/*-------------------------------------------------------------------------------*/
    public static final int USER_DEFINE_EVENT = 1000;

    /**
     * These request codes are also the msg.what of the reply, so a UI handler switches on the same
     * constants it asked with.
     */
    public static final int LOGIN = 1000;
    public static final int DOC_LIST = 1001;
    public static final int DOC_DETAIL = 1002;
    public static final int REGISTER = 1003;
    public static final int ADD_DOCTOR = 1004;
    public static final int GET_PATIENT_INFO = 1005;
    public static final int LOGIN_SESSION = 1006;
    public static final int UPLOAD_FILE = 1020;
    public static final int ADD_QUESTION = 1021;
    public static final int QUESTION_LIST = 1022;
    public static final int GET_QUESTION = 1023;
    public static final int DOWNLOAD_FILE = 1024;
    public static final int GET_SCHEDULE_LIST = 1025;
    public static final int GET_SCHDULED_DOCTORS = 1026;
    public static final int GET_DOCTORS_LIST = 1027;
    public static final int SUBMIT_ORDER = 1028;
    public static final int GET_ORDER_LIST = 1029;
    public static final int GET_ORDERS = 1030;
    public static final int CANCEL_ORDER = 1031;
    public static final int UPDATE_PASSWORD = 1032;
    public static final int RESET_PASSWORD = 1033;
    public static final int GET_VERICODE = 1034;
    public static final int GET_AVAILABLE_DOC_LIST = 1035;
    public static final int UPDATE_PHONE = 1036;
    public static final int UPDATE_PROFILE = 1037;
    public static final int FIND_PHONE = 1038;
    public static final int FIND_LOGINID = 1039;
    public static final int GET_LABREPORT = 1040;
    public static final int UPDATE_LABREPORT = 1041;
    public static final int GET_UPDATED_ORDERS = 1042;
    public static final int GET_CURRENT_ORDERS = 1043;
    public static final int GET_ALL_HEALTH_TIP = 1044;
    public static final int GET_HEALTH_TIP = 1045;
    public static final int UPDATE_BARCODE = 1046;
    public static final int DOWNLOAD_HEALTIP_PIC = 1047;
    public static final int SUBMIT_USER_ADVICE = 1048;
    public static final int GET_GUEST_LAB_REPORT = 1049;
    
/*-------------------------------------------------------------------------------*/
    public static final int OTHER_EVENT_BEGIN = 3000;
    public static final int GET_LATEST_VERSION = 3001;
    /*-------------------------------------------------------------------------------*/
    public static final int DUMP = 4000;

    // Enum path defines
    public static final int GET_TD_ORDER_TYPE = 2000;
    /**
     * loadDoctors tests for this code when the title reply arrives.
     */
    public static final int GET_TD_DOC_TITLE = 2001;
    public static final int GET_TD_DEFINATION = 2000;


    /**
     * Set by the first getInstance call; many request methods send through this field rather than
     * through this.
     */
    static MedController mController = null;

    /**
     * Lazily creates the shared controller, so only the first caller's context is used; later
     * calls return the same object and ignore their argument.
     */
    public static MedController getInstance(Context context) {
        if (null == mController) {
            mController = new MedController(context);
        }

        return mController;
    }

    /**
     * A new HttpConnectionManager is made and initialised with the context only while
     * HttpConnectionManager.inst is null, so building the controller again keeps the manager
     * already in place.
     */
    public MedController(Context context) {
        if (HttpConnectionManager.inst == null) {
            HttpConnectionManager httpConnMan = new HttpConnectionManager();
            httpConnMan.init(context);
        }

    	// The endpoint is the production API path appended to SERVER_URL. It is a static field, so
    	// every user of HttpConnectionManager posts to it after this line runs.
    	HttpConnectionManager.SERVER_URL = MedConst.SERVER_URL + MedConst.PHP_API_URL;

        init(context);
    }

    /**
     * Posts synchronously; callers read the parsed reply from the returned object's obj field,
     * which is null when nothing usable came back.
     */
    static HttpConnectionManager.MyJsonResponse doPostJson(JSONObject jso) {
       return HttpConnectionManager.doPostJson(jso);
    }
    
    /**
     * Every request code reaches this method; only the two download codes need the file-based
     * path, all others go through the generic JSON post.
     */
    @Override
    public void handleMessage(Message msg) {
    	xUtil.log(TAG, "handleMessage:" + msg.what);
    	
        switch (msg.what) {
            case DOWNLOAD_FILE:
            case DOWNLOAD_HEALTIP_PIC:
                handleDownloadFile(msg);
                break;
            default:
            	handleGenericReq(msg);
            	break;
        }
    }
    
    /**
     * msg carries the URL in obj, the file-type code in arg1 and the caller's messageID in arg2,
     * matching the argument order used by downloadFile and downloadHealthTipPic. The messageID is
     * echoed back in arg2 so the UI can match the reply to its request.
     */
    private void handleDownloadFile(Message msg) {
        String url = (String) (msg.obj);
        xUtil.log(TAG, "handleDownloadFile:" + url);
        String fileName = MedUtil.getFileName(url);
        int retVal = -1;
        int fileType = msg.arg1;
        int messageID = msg.arg2;
        String saveDir = null;
        if (fileType == MedConst.AUDIO_TYPE) {
            saveDir = MedUtil.saveAudioDir;
        } else if (fileType == MedConst.IMAGE_TYPE) {
            saveDir = MedUtil.saveImageDir;
        } else if(fileType == MedConst.DOCPIC_TYPE) {
        	saveDir = MedUtil.saveDoctorPicDir;
        } else if(fileType == MedConst.HEALTHPIC_TYPE) {
        	saveDir = MedUtil.saveHealthTipPicDir;
        }
        
        // An unknown type code gets an immediate failure reply, and nothing is fetched.
        if(saveDir == null) {
        	sendMessageToUI(msg.what, -1, messageID, null);
        	return;
        }
        
        // The folder and file name are joined by plain string concatenation, with no separator
        // added.
        File file = new File(saveDir + fileName);
        // A file already on disk counts as a success, so repeated requests for the same URL are
        // served without a download.
        if(file.exists()) {
        	xUtil.log(TAG, "file already existed!");
        	sendMessageToUI(msg.what, 0, messageID, null);
        	return;
        }
        
        if (url != null) {
            try {
                // An IOException is only printed; success is judged afterwards by whether the file
                // now exists, so any failure, including a null URL, comes out as -1.
                HttpConnectionManager.downloadFile(url, saveDir, fileName);
            } catch (IOException e) {
                e.printStackTrace(); 
            }
        }
        
        if(file.exists()) {
			xUtil.log(TAG, "file download success!");
        	retVal = 0;
        } else {
        	retVal = -1;
        }
        	
        sendMessageToUI(msg.what, retVal, messageID, null);
    }

    void handleRegisterReq(Message msg) {
        HttpConnectionManager.MyJsonResponse r = doPostJson((JSONObject) msg.obj);
        JSONObject jso = r.obj;

        if (jso != null) {
            xUtil.log("Register", jso.toString());
            try {
                boolean ret = jso.getBoolean("success");
                if (ret) {
                    xUtil.log("Register", "success");
                    JSONObject result = jso.getJSONObject("result");
                    xUtil.log("Register Successfully!!");
                    sendMessageToUI(REGISTER, 0, 0, result);
                } else {
                    xUtil.log("Register Failed!!");
                    sendMessageToUI(REGISTER, -1, 0, null);
                }

                xUtil.log(jso.toString());

            } catch (Exception e) {
                e.printStackTrace();
                sendMessageToUI(REGISTER, -1, 0, null);
            }
        } else {
            sendMessageToUI(REGISTER, -1, 0, null);
        }

    }
    
    /**
     * Any non-null JSON reply counts as success (arg1 0) and is passed whole in obj, even when the
     * server reports an error inside it, so the UI must inspect the body. Only a missing reply
     * yields -1 with a null obj. arg2 is always 0 on this path.
     */
    void handleGenericReq(Message msg) {
        HttpConnectionManager.MyJsonResponse r = doPostJson((JSONObject) msg.obj);
        JSONObject jso = r.obj;

        if (jso != null) {
            xUtil.log(TAG, jso.toString());
            sendMessageToUI(msg.what, 0, 0, jso);
        } else {
            sendMessageToUI(msg.what, -1, 0, null);
        }

    }

    /**
     * Sends the full sign-up form in one request under sub "register". On a JSONException it
     * returns without sending, so no REGISTER reply ever reaches the UI.
     */
    public void register(String username, String password, String realname, byte usertype, byte sex,
                         String birthday, String phone, String varifcode, String ID, String address,
                         String code, String email, String barcode) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "register");
            outgoingMsgJSO.put("login_id", username);
            outgoingMsgJSO.put("login_password", password);
            outgoingMsgJSO.put("name", realname);
            outgoingMsgJSO.put("pat_type", usertype);
            outgoingMsgJSO.put("sex", sex);
            outgoingMsgJSO.put("birthdate", birthday);
            outgoingMsgJSO.put("phone", phone);
            outgoingMsgJSO.put("verify_code", varifcode);
            outgoingMsgJSO.put("mail", email);
            outgoingMsgJSO.put("post_code", code);
            outgoingMsgJSO.put("address", address);
            // The barcode argument travels as record_id, the same key updateBarcode and
            // updateProfile use.
            outgoingMsgJSO.put("record_id", barcode);
            // ID must not be null; an empty ID leaves out both id_type and id_code, and a
            // non-empty one is always sent with id_type 1.
            if(ID.length() > 0){
                outgoingMsgJSO.put("id_type",1);
                outgoingMsgJSO.put("id_code", ID);
            }

        } catch (JSONException e) {
            return;
        }

        mController.sendRequest(REGISTER, outgoingMsgJSO);
    }

    /**
     * A doc_id of 0 or more asks for that doctor's schedule; a negative one asks for the whole
     * department's. For example, 5 sends sub "query_schedule_doc" with doc_id 5, while -1 sends
     * sub "query_schedule" with dep_id 1. Both replies arrive under GET_SCHEDULE_LIST.
     */
    public void getSchduleList(int doc_id) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_schedule");
            if(doc_id >= 0) {
                outgoingMsgJSO.put("doc_id", doc_id);
                // JSONObject.put replaces the earlier value, so the branch's "sub" overwrites the
                // one set just above.
                outgoingMsgJSO.put("sub", "query_schedule_doc");
            } else {
                outgoingMsgJSO.put("dep_id", MedConst.DEP_ID);
                outgoingMsgJSO.put("sub", "query_schedule");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mController.sendRequest(GET_SCHEDULE_LIST, outgoingMsgJSO);
    }

    /**
     * Asks which department doctors have a slot in one half-day, given by the date and an AM/PM
     * flag.
     */
    public void getAvailableDoctors(Date date, boolean isAM) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_schedule_dep_time");
            // The date is sent as a four-digit year, two-digit month and two-digit day joined by
            // hyphens, in the device's default time zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String d = df.format(date);
            outgoingMsgJSO.put("sch_date", d);
            // true sends MedConst.AM (0); false sends MedConst.PM (1).
            outgoingMsgJSO.put("period_type", isAM ? MedConst.AM : MedConst.PM);
            outgoingMsgJSO.put("dep_id", MedConst.DEP_ID);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendRequest(GET_AVAILABLE_DOC_LIST, outgoingMsgJSO);
    }

    /**
     * Lists the doctors linked to a patient through the "rel" operation; doc_id is fixed at 0.
     */
    public void findDocList(int patient_id) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "rel");
            outgoingMsgJSO.put("sub", "query");
            outgoingMsgJSO.put("pat_id", patient_id);
            outgoingMsgJSO.put("doc_id", 0);
        } catch (JSONException e) {
            return;
        }
        sendRequest(DOC_LIST, outgoingMsgJSO);
    }

    /**
     * Uses the same "idname" lookup as getDocTitle, but on table arrange_status; the reply comes
     * back under GET_TD_ORDER_TYPE.
     */
    public void getOrderTypes() {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "idname");
            outgoingMsgJSO.put("table", "arrange_status");
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_TD_ORDER_TYPE, outgoingMsgJSO);
    }

    public void getPatientInfo(int patId) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query");
            outgoingMsgJSO.put("pat_id", patId);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_PATIENT_INFO, outgoingMsgJSO);
    }

    /**
     * Loads doctor titles from table doc_title. This is the first step of the chain that
     * loadDoctors completes, since the titles must be in place before the doctor list is
     * requested.
     */
    public void getDocTitle() {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "idname");
            outgoingMsgJSO.put("table", "doc_title");
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_TD_DOC_TITLE, outgoingMsgJSO);
    }

    public void getOrders(int patId) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_order");
            outgoingMsgJSO.put("pat_id", patId);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_ORDERS, outgoingMsgJSO);
    }

    /**
     * hours is passed through unchanged; the reply arrives under GET_CURRENT_ORDERS, which is kept
     * apart from getUpdatedOrders below though the fields are the same.
     */
    public void getCurrentOrders(int patId, int hours) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_current_order");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("hours", hours);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_CURRENT_ORDERS, outgoingMsgJSO);
    }

    public void getUpdatedOrders(int patId, int hours) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_updated_order");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("hours", hours);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_UPDATED_ORDERS, outgoingMsgJSO);
    }
    
    /**
     * loadDoctors calls this with MedConst.DEP_ID once the titles have been stored, and the reply
     * under GET_DOCTORS_LIST fills DocList.
     */
    public void getDocList(int dep_id) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "query_doc");
            outgoingMsgJSO.put("dep_id", dep_id);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_DOCTORS_LIST, outgoingMsgJSO);
    }

    /**
     * Loads the doctors, begun by getDocTitle: the titles' reply (GET_TD_DOC_TITLE) asks for the
     * doctors, whose reply (GET_DOCTORS_LIST) fills DocList. Returns true once the doctors are in.
     */
    public boolean loadDoctors(Message msg) throws JSONException {
        // arg1 0 means handleGenericReq got a JSON reply; the titles are stored before getDocList
        // is sent, and false is returned because the doctors are still on their way.
        if (msg.what == GET_TD_DOC_TITLE && msg.arg1 == 0) {
            MedDoctorTitle.init(((JSONObject) msg.obj).getJSONArray("result"));
            getDocList(MedConst.DEP_ID);
            return false;
        }
        // Any other message, or a failed reply, gives false. For the doctor reply, optJSONArray
        // yields null when "result" is absent, and DocList.setDoctors's boolean decides the
        // outcome.
        return msg.what == GET_DOCTORS_LIST && msg.arg1 == 0
                && DocList.setDoctors(((JSONObject) msg.obj).optJSONArray("result"));
    }

    /**
     * Links a patient to a doctor by the doctor's doc_auth value, always with status 1.
     */
    public void addDoctor(int patID, int docAuth) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "rel");
            outgoingMsgJSO.put("sub", "addRelation");
            outgoingMsgJSO.put("pat_id", patID);
            outgoingMsgJSO.put("doc_auth", docAuth);
            outgoingMsgJSO.put("status", 1);
        } catch (JSONException e) {
            return;
        }

        sendRequest(ADD_DOCTOR, outgoingMsgJSO);
    }

    /**
     * The only request here sent under the "doc" operation rather than "patient", "rel" or "que".
     */
    public void docDetail(int docID) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "doc");
            outgoingMsgJSO.put("sub", "query");
            outgoingMsgJSO.put("doc_id", docID);

        } catch (JSONException e) {
            return;
        }

        sendRequest(DOC_DETAIL, outgoingMsgJSO);
    }
    
    /**
     * Resets by login id and a verification code, which is typically obtained through
     * getVerificationCode with phone set to false.
     */
    public void resetPassword(String loginID, String veriCode, String newPassword) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "reset_pass");
            outgoingMsgJSO.put("login_id", loginID);
            outgoingMsgJSO.put("verify_code", veriCode);
            outgoingMsgJSO.put("new_password", newPassword);

        } catch (JSONException e) {
            return;
        }

        sendRequest(RESET_PASSWORD, outgoingMsgJSO);
    }

    public void updatePassword(int pat_id, String oldPassword, String newPassword) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "update_pass");
            outgoingMsgJSO.put("pat_id", pat_id);
            outgoingMsgJSO.put("login_password", oldPassword);
            outgoingMsgJSO.put("new_password", newPassword);

        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(UPDATE_PASSWORD, outgoingMsgJSO);
    }

    /**
     * The verify_code here pairs with a getVerificationCode request made with phone set to true.
     */
    public void updatePhone(int pat_id, String veri_code, String newPhonenum) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "update_phone");
            outgoingMsgJSO.put("pat_id", pat_id);
            outgoingMsgJSO.put("verify_code", veri_code);
            outgoingMsgJSO.put("phone", newPhonenum);

        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(UPDATE_PHONE, outgoingMsgJSO);
    }

    /**
     * The phone flag decides which key carries id: "phone" when true, "login_id" when false; the
     * other key is left out.
     */
    public void getVerificationCode(String id, boolean phone) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "get_verification");
            if(phone) {
                outgoingMsgJSO.put("phone", id);
            } else {
                outgoingMsgJSO.put("login_id", id);
            }
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(GET_VERICODE, outgoingMsgJSO);
    }

    /**
     * Unlike register, id_type and id_code are always sent, and id_type and pat_type come in as
     * strings.
     */
    public void updateProfile(int patId, String password, String realname, byte sex, String birthday,
                              String tel, String id, String idtype, String usertype, String address,
                              String postcode, String email, String barcode) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "update_profile");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("login_password", password);
            outgoingMsgJSO.put("name", realname);
            outgoingMsgJSO.put("sex", sex);
            outgoingMsgJSO.put("birthdate", birthday);
            outgoingMsgJSO.put("phone", tel);
            outgoingMsgJSO.put("id_type", idtype);
            outgoingMsgJSO.put("id_code", id);
            outgoingMsgJSO.put("address", address);
            outgoingMsgJSO.put("post_code", postcode);
            outgoingMsgJSO.put("mail", email);
            outgoingMsgJSO.put("pat_type", usertype);
            outgoingMsgJSO.put("record_id", barcode);

        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(UPDATE_PROFILE, outgoingMsgJSO);
    }

    public void find_username(String loginId) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "find_login_id");
            outgoingMsgJSO.put("login_id", loginId);
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(FIND_LOGINID, outgoingMsgJSO);
    }

    public void find_phone(String phone) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "find_phone");
            outgoingMsgJSO.put("phone", phone);

        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(FIND_PHONE, outgoingMsgJSO);
    }

    /**
     * status is passed through as given to filter the reports; the reply arrives under
     * GET_LABREPORT.
     */
    public void getLabReport(int patID, int status) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "get_labreport");
            outgoingMsgJSO.put("pat_id", patID);
            outgoingMsgJSO.put("status", status);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_LABREPORT, outgoingMsgJSO);
    }

    /**
     * Requests up to max_num health tips, with outdated_date passed through as a string; the reply
     * arrives under GET_ALL_HEALTH_TIP.
     */
    public void getHealthTip(int max_num, String outdated_date) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "get_all_health_tip");
            outgoingMsgJSO.put("max_num", max_num);
            outgoingMsgJSO.put("outdated_date", outdated_date);
        } catch (JSONException e) {
            return;
        }
        sendRequest(GET_ALL_HEALTH_TIP, outgoingMsgJSO);
    }
    
    /**
     * Sets one report's status by report_id; the reply arrives under UPDATE_LABREPORT.
     */
    public void updateReportStatus(int reportID, int status) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "update_report_status");
            outgoingMsgJSO.put("report_id", reportID);
            outgoingMsgJSO.put("status", status);
        } catch (JSONException e) {
            return;
        }
        sendRequest(UPDATE_LABREPORT, outgoingMsgJSO);
    }

    /**
     * Lists questions between a patient and a doctor, starting from seq_id 0.
     */
    public void findQuestionList(int patient_id, int doc_id) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "que");
            outgoingMsgJSO.put("sub", "queryList");
            outgoingMsgJSO.put("pat_id", patient_id);
            outgoingMsgJSO.put("doc_id", doc_id);
            outgoingMsgJSO.put("seq_id", 0);
        } catch (JSONException e) {
            return;
        }
        sendRequest(QUESTION_LIST, outgoingMsgJSO);
    }

    /**
     * The question is picked by question_id and pat_id, with doc_id and seq_id both fixed at 0.
     */
    public void getQuestion(int questionID, int patID) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "que");
            outgoingMsgJSO.put("sub", "query");
            outgoingMsgJSO.put("question_id", questionID);
            outgoingMsgJSO.put("pat_id", patID);
            outgoingMsgJSO.put("doc_id", 0);
            outgoingMsgJSO.put("seq_id", 0);
        } catch (JSONException e) {
            return;
        }

        sendRequest(GET_QUESTION, outgoingMsgJSO);
    }

    /**
     * Books a half-day slot, using the same date format and AM/PM mapping as getAvailableDoctors,
     * so a doctor from that reply can be submitted with the same date and flag.
     */
    public void submitOrder(int docId, Date scheduledDate, boolean isAM, int patId) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "add_order");
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            outgoingMsgJSO.put("sch_date", dateFormat.format(scheduledDate));
            outgoingMsgJSO.put("doc_id", docId);
            outgoingMsgJSO.put("period_type", isAM ? MedConst.AM : MedConst.PM);
            outgoingMsgJSO.put("pat_id", patId);

        } catch (JSONException e) {
            return;
        }

        sendRequest(SUBMIT_ORDER, outgoingMsgJSO);
    }

    /**
     * Only orderId is put into the request, under sub cancel_order.
     */
    public void cancelOrder(boolean add_if_exist, int orderId) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "cancel_order");
            outgoingMsgJSO.put("order_id", orderId);

        } catch (JSONException e) {
            return;
        }

        sendRequest(CANCEL_ORDER, outgoingMsgJSO);
    }

    public void uploadFile(String filePath, int messageID) {
        mController.sendRequest(UPLOAD_FILE, messageID, filePath);
    }

    /**
     * fileType must be one of the MedConst type codes, or handleDownloadFile replies -1 at once.
     */
    public void downloadFile(String url, int fileType, int messageID) {
        xUtil.log(TAG, "downloadFile: "+ url);
        sendRequest(DOWNLOAD_FILE, fileType, messageID, url);
    }
    
    /**
     * Goes through the same handler as downloadFile; only the reply code DOWNLOAD_HEALTIP_PIC
     * differs, so the UI can tell tip pictures from other downloads.
     */
    public void downloadHealthTipPic(String url, int fileType, int messageID) {
        xUtil.log(TAG, "downloadFile: "+ url);
        sendRequest(DOWNLOAD_HEALTIP_PIC, fileType, messageID, url);
    }

    /**
     * Logs in with a login id and password; the reply arrives under LOGIN.
     */
    public void login(String username, String password) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "login");
            outgoingMsgJSO.put("login_id", username);
            outgoingMsgJSO.put("login_password", password);

        } catch (JSONException e) {
            return;
        }

        sendRequest(LOGIN, outgoingMsgJSO);

    }

    /**
     * Resumes a login with a stored patient id and session id instead of a password.
     */
    public void loginSession(int patId, int sessionId) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "login_session");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("session_id", sessionId);
        } catch (JSONException e) {
            return;
        }
        sendRequest(LOGIN_SESSION, outgoingMsgJSO);
    }

    /**
     * Sends the app's current version_code; the reply arrives under GET_LATEST_VERSION, a code in
     * the OTHER_EVENT_BEGIN range.
     */
    public void getLatestVersion(int curVersion) {
        JSONObject outgoingMsgJSO = new JSONObject();

        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "get_latest_version");
            outgoingMsgJSO.put("version_code", curVersion);
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(GET_LATEST_VERSION, outgoingMsgJSO);
    }
    
    /**
     * Changes only the patient's record_id, the field that register and updateProfile also fill
     * from their barcode argument.
     */
    public void updateBarcode(int patId, String recordId) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "update_pat_record");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("record_id", recordId);
            
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(UPDATE_BARCODE, outgoingMsgJSO);
    }
    
    public void submitUserAdvice(int patId, String contactInfo, String advice) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "submit_user_advice");
            outgoingMsgJSO.put("pat_id", patId);
            outgoingMsgJSO.put("contact_info", contactInfo);
            outgoingMsgJSO.put("advice", advice);
            
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(SUBMIT_USER_ADVICE, outgoingMsgJSO);
    }
    
    /**
     * Looks up a lab report by record_id alone, with no pat_id, so it needs no login.
     */
    public void searchGuestLabReport(String recordId) {
        JSONObject outgoingMsgJSO = new JSONObject();
        try {
            outgoingMsgJSO.put("_operation", "patient");
            outgoingMsgJSO.put("sub", "get_guest_lab_report");
            outgoingMsgJSO.put("record_id", recordId);
            
        } catch (JSONException e) {
            return;
        }
        mController.sendRequest(GET_GUEST_LAB_REPORT, outgoingMsgJSO);
    }
}

/*
 * Builds the settings menu and routes each tap. Entries that open other screens post empty
 * messages to the parent Med2SettingFragmentContainer's handler, while upgrade check, sharing,
 * logout and guest registration are handled here. Logout first shows a confirm dialog whose
 * buttons also come back to onClick. Confirming clears the stored patient and session ids and
 * exits the app. The upgrade check sends the installed version code to medController and answers
 * the GET_LATEST_VERSION reply with an update dialog or a no-update toast.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.dortalor.util.CustomDialog;
import cn.dortalor.util.ExitApplication;
import cn.dortalor.util.xUtil;

import org.json.JSONObject;

public class Med2SettingFragment extends Med2BaseFragment implements
		View.OnClickListener {
	static final boolean DEBUG = false;
	private static final String TAG = "Med2SettingFragment";

	private CustomDialog exitDialog;

	public static Med2SettingFragment create() {
		return new Med2SettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.med_setting_fragment, null);
		setTitleText(v, R.string.setting);
		TextView tvPersonalInfo = (TextView) v.findViewById(R.id.personal_info);
		TextView tvAboutus = (TextView) v.findViewById(R.id.about_us);
		TextView tvShare = (TextView) v.findViewById(R.id.share);
		TextView tvLogout = (TextView) v.findViewById(R.id.logout);
		TextView tvUpdatePassword = (TextView) v
				.findViewById(R.id.updatePassword);
		TextView tvUpgradeCheck = (TextView) v.findViewById(R.id.upgrade_check);
		TextView tvAdvice = (TextView) v.findViewById(R.id.user_advice);
		TextView tvGuestRegister = (TextView) v
				.findViewById(R.id.guest_register);
		tvPersonalInfo.setOnClickListener(this);
		tvAboutus.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		tvUpdatePassword.setOnClickListener(this);
		tvUpgradeCheck.setOnClickListener(this);
		tvAdvice.setOnClickListener(this);
		tvLogout.setOnClickListener(this);

		// setClickable(false) must follow setOnClickListener, which makes a view clickable again;
		// guests therefore keep the listeners, but these three entries ignore taps, and only
		// guests see the register entry.
		if (UserInfoManager.getInstance(getActivity()).isGuest()) {
			tvPersonalInfo.setClickable(false);
			tvUpdatePassword.setClickable(false);
			tvAdvice.setClickable(false);

			tvGuestRegister.setVisibility(View.VISIBLE);
			tvGuestRegister.setOnClickListener(this);
		}

		return v;
	}

	/**
	 * getParentFragment is cast without a check, so this fragment must be a child of
	 * Med2SettingFragmentContainer; the codes sent are the ones its handleFragmentMsg switches on.
	 */
	private void sendMsgToContainer(int what) {
		Med2SettingFragmentContainer f = (Med2SettingFragmentContainer) getParentFragment();
		Handler handler = f.getHandler();
		handler.sendEmptyMessage(what);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_info:
			sendMsgToContainer(Med2SettingFragmentContainer.PERSONAL_INFO_CLICKED);
			break;
		case R.id.about_us:
			sendMsgToContainer(Med2SettingFragmentContainer.ABOUT_US_CLICKED);
			break;
		case R.id.updatePassword:
			sendMsgToContainer(Med2SettingFragmentContainer.UPDATE_PASSWORD);
			break;
		case R.id.upgrade_check:
			doCheckUpgrade();
			break;
		case R.id.user_advice:
			sendMsgToContainer(Med2SettingFragmentContainer.USER_ADVICE);
			break;
		case R.id.share:
			showShare();
			break;
		case R.id.logout:
			showLogoutConfirmDialog();
			break;
		// These two ids belong to the buttons in the logout dialog, which showLogoutConfirmDialog
		// wires to this fragment.
		case R.id.button_cancel:
			exitDialog.cancel();
			break;
		case R.id.button_ok:
			logoutApp();
			break;
		case R.id.guest_register: {
			if (xUtil.isNetworkConnected(getActivity())) {
				Intent intent = new Intent(mContext, MedRegisterActivity.class);
				getActivity().startActivity(intent);
				// The current activity is finished once registration has been started.
				getActivity().finish();
			} else {
				toast(R.string.network_error_when_register);
			}
			break;
		}
		}
	}

	/**
	 * Resets the in-memory patient info, then writes patient id 0 and session id -1; commit writes
	 * synchronously, so both values are saved before exit() runs.
	 */
	private void logoutApp() {
		UserInfoManager.getInstance(mContext).resetPatientInfo();
		SharedPreferences sp = mContext.getSharedPreferences(
				MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(MedConst.SHARE_PAT_ID, 0);
		editor.putInt(MedConst.SHARE_SESSION_ID, -1);
		editor.commit();

		ExitApplication.getInstance().exit();
	}

	private void showLogoutConfirmDialog() {
		View exitView = View
				.inflate(mContext, R.layout.med_exit_confirm_dialog, null);

		// A new dialog is built on each logout tap and kept in exitDialog so the cancel button can
		// close it.
		exitDialog = new CustomDialog(mContext, exitView, R.style.Med_dialog);
		TextView dialog_ok = (TextView) exitView.findViewById(R.id.button_ok);
		TextView dialog_cancel = (TextView) exitView
				.findViewById(R.id.button_cancel);

		dialog_ok.setClickable(true);
		dialog_ok.setOnClickListener(this);
		dialog_cancel.setClickable(true);
		dialog_cancel.setOnClickListener(this);

		exitDialog.show();

	}

	private void doCheckUpgrade() {
		// -1 marks a failed package lookup, in which case no request is sent and no dialog is
		// shown.
		int version = -1;
		try {
			PackageInfo pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getPackageInfo fail. Canceling sw update");
		}
		if (version != -1) {
			medController.getLatestVersion(version);
			showProcessingDialog();
		}
	}

	@Override
	public boolean handleMsg(Message msg) {
		boolean ret = false;
		boolean hasNewer = false;

		xUtil.log(TAG, "handleMsg " + msg.what);
		switch (msg.what) {
		case MedController.GET_LATEST_VERSION:
			ret = true;
			// Closed first, before either the update dialog or the toast appears.
			dismissProcessingDialog();
			if (msg.arg1 == 0) {
				if (msg.obj != null) {
					try {
						JSONObject jso = (JSONObject) msg.obj;
						boolean flag = jso.getBoolean("success");
						if (flag) {
							JSONObject result = jso.getJSONObject("result");
							// getJSONObject throws rather than returning null when "result" is
							// missing, so that case goes to the catch and then to the no-update
							// toast.
							if (result != null) {
								UpdateAppDialogFragment updateDialog = UpdateAppDialogFragment
										.newInstance(result.getString("url"),
												"发现新的蘑菇医生版本");
								// Not cancelable, so the user must act on one of the dialog's own
								// buttons.
								updateDialog.setCancelable(false);
								updateDialog.show(getFragmentManager(),
										"app-update");
								hasNewer = true;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Any reply without a usable result, including a non-zero arg1 or a JSON error, shows
			// the same no-update toast.
			if (!hasNewer) {
				Toast.makeText(getActivity(),
						getString(R.string.no_update_available),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		return ret;
	}

	/**
	 * Initializes the share SDK with the activity each time, then opens the share sheet with a
	 * single link reused for the title, text, url, site and site url fields.
	 */
	private void showShare() {
		ShareSDK.initSDK(this.getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon_2, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://share.example/app/");
		// text是分享文本
		oks.setText("蘑菇医生 http://share.example/app/");
		// imagePath是图片的本地路径
		oks.setImagePath(null);
		// url是分享的链接
		oks.setUrl("http://share.example/app/");
		// comment是我对这条分享的评论
		oks.setComment("一个有用的程序");
		// site是分享此内容的网站名称
		oks.setSite("http://share.example/app/");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://share.example/app/");
		// 启动分享GUI
		oks.show(getActivity());
	}
}

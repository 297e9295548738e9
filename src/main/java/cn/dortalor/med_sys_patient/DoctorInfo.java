/*
 * Mutable holder for one doctor's profile, built by DocList from server JSON and read back through
 * getters; the setters allow edits in place. toString joins every field on one line for logging.
 */
package cn.dortalor.med_sys_patient;

class DoctorInfo {
	private int mDoc_id;
	private String mName;
	/**
	 * Holds the JSON "sex" integer as given; the constructor takes it as gender.
	 */
	private int mSex;
	/**
	 * Holds the title name resolved from title_id, not the id itself.
	 */
	private String mRole;
	private String mAddress;
	/**
	 * Holds the JSON "description" text.
	 */
	private String mResume;
	private String mPhone;
	private String mPictureUrl;
	
	public DoctorInfo(int doc_id, String name, int gender, String role,
			String address, String resume, String phone, String pictureUrl){
		mDoc_id = doc_id;
		mName = name;
		mSex = gender;
		mRole = role;
		mAddress = address;
		mResume = resume;
		mPhone = phone;
		mPictureUrl = pictureUrl;
	}
	
	@Override
	public String toString(){
		return "id = " + mDoc_id + " Name=" + mName + " Gender=" + mSex + 
				" Role=" + mRole + " Address=" + mAddress + 
				" Resume=" + mResume + " Phone=" + mPhone + " Picture=" + mPictureUrl;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getRole() {
		return mRole;
	}

	public void setRole(String mRole) {
		this.mRole = mRole;
	}

	public int getDoc_id() {
		return mDoc_id;
	}

	public void setDoc_id(int mDoc_id) {
		this.mDoc_id = mDoc_id;
	}

	public int getSex() {
		return mSex;
	}

	public void setSex(int mSex) {
		this.mSex = mSex;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getResume() {
		return mResume;
	}

	public void setResume(String mResume) {
		this.mResume = mResume;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	public void setPictureUrl(String mPictureUrl) {
		this.mPictureUrl = mPictureUrl;
	}
	
}

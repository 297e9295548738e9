/*
 * Binds adapter views by loading a doctor image from the file path passed as data; the result
 * tells SimpleAdapter whether the view was handled.
 */
package cn.dortalor.med_sys_patient;

import android.view.View;
import android.widget.SimpleAdapter;

public class DocListViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		return MedUtil.setDoctorImageFromFile(view, (String)data);
	}

}

package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's showDialog prepares a managed dialog before creating its content, which the
 * platform does the other way round; this one creates it first, as a device does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
				create.setAccessible(true);
				dialog = (Dialog) create.invoke(realActivity, id);
				dialog.create();
				dialogs.put(id, dialog);
			}
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
			prepare.setAccessible(true);
			prepare.invoke(realActivity, id, dialog);
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

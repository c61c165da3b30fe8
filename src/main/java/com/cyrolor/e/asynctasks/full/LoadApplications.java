/*
 * Lists the installed applications that have a launch intent and shows them in the main activity's
 * item picker as buttons sorted by label. The work happens in three phases. onPreExecute shows a
 * wait indicator and stores the package manager. doInBackground queries and filters the installed
 * packages off the UI thread into appList. onPostExecute builds a ButtonModel per package for the
 * remote receiver's launch-app action, sorts them, opens the picker and hides the wait.
 * packageManager and appList are handed from one phase to the next, so the task must be started
 * through execute for them to be set before use.
 */
package com.cyrolor.e.asynctasks.full;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.receivers.RemoteReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadApplications extends AsyncTask<Void, Void, Void> {
	private List<ApplicationInfo> appList;
	private PackageManager packageManager;
	private MainActivity activity;


	/**
	 * The context is cast to MainActivity here, so passing any other kind of context fails with
	 * ClassCastException at construction.
	 */
	public LoadApplications(Context context) {
		this.activity = (MainActivity)context;
	}


	/**
	 * Keeps only entries whose package resolves to a launch intent. A lookup that throws is
	 * printed and that package is dropped while the loop continues; an empty input yields an empty
	 * list.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {

		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {

			try {
				if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
					applist.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return applist;
	}

	@Override
	protected void onPreExecute() {
		Tecla.getInstance().showWait(R.string.please_wait);
		packageManager = Tecla.getInstance().getPackageManager();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs on the worker thread and relies on packageManager having been set in onPreExecute.
		appList = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ArrayList<ButtonModel> items = new ArrayList<ButtonModel>();

		Intent intent = RemoteReceiver.getIntent("com.cyrolor.e.receiver.ACTION_LAUNCH_APP");
		for (ApplicationInfo app : appList) {

			intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_NAME", app.packageName);
			intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_IS_ANDROID", true);
			ButtonModel btn = new ButtonModel(intent);
			btn.setName(app.loadLabel(packageManager).toString());
			items.add(btn);
		}

		// String.compareTo is case-sensitive, so uppercase labels sort before lowercase ones:
		// "Maps" comes before "calendar".
		Collections.sort(items, new Comparator<ButtonModel>() {
			@Override
			public int compare(ButtonModel first, ButtonModel second) {
				return first.getName().compareTo(second.getName());
			}
		});

		// The picker is shown first and the wait indicator is hidden afterwards.
		activity.showItemPicker(R.string.launch_app, R.string.choose_app, items);
		Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
		super.onPostExecute(result);
	}

}

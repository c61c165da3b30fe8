/*
 * Drives a firmware upgrade through the bound TeclaEHardwareManager service. onCreate binds the
 * service and checks the firmware-upgrade requirements, finishing the activity if they cannot be
 * resolved. When the service connects, the activity either resumes the progress view for an
 * upgrade already running, or loads release notes into a WebView and, once they load, shows a
 * ready screen whose button starts the upgrade. The service reports progress and errors through
 * HardwareUpgradeCallback, and updateProgress reads upgradeState and transferProgress straight
 * from the service. Each screen is a layout inflated into mContainer in place of the last, so the
 * view fields are rebound each time and point only at the views of the current layout.
 */
package com.cyrolor.e.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.services.TeclaEHardwareManager;

import devlight.io.library.ArcProgressStackView;

import java.util.ArrayList;

public class UpgradeActivity extends TeclaActivity implements TeclaEHardwareManager.HardwareUpgradeCallback {

	private static final String TAG = UpgradeActivity.class.getSimpleName();
	private TeclaEHardwareManager mTeclaEHardwareManager;

	private TextView mTitleText;
	private TextView mContentText;

	private TextView mVersionToText;
	private TextView mVersionFromText;

	private WebView mContentWeb;

	private TextView mUpgradeMessage;
	private TextView mStateMessage;

	private Button mButton;

	private FrameLayout mContainer;
	private ImageView mFace;
	private TextView mProgressValue;

	private ArcProgressStackView arcProgressStackView;

	/**
	 * The three rings of the stack: per-stage progress, transfer progress and their weighted
	 * total.
	 */
	private ArcProgressStackView.Model mTransferModel;
	private ArcProgressStackView.Model mTotalModel;
	private ArcProgressStackView.Model mStateModel;

	private ProgressBar mIndeterminedProgress;

	/**
	 * The activity itself, kept so the anonymous ServiceConnection, where this means the
	 * connection, can register the activity as the upgrade callback.
	 */
	private UpgradeActivity mInstance;


	/**
	 * Weights for the total ring, summing to 1. For example, transfer 50 and state 50 give 0.9*50
	 * + 0.1*(100*49/99), about 49.95, which is floored to 49.
	 */
	public static final float PROGRESS_FRACTION_STATE = 0.1f;
	public static final float PROGRESS_FRACTION_TRANSFER = 0.9f;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInstance = this;

		// Keeps the display awake for the whole upgrade, which can take a long time with no user
		// input.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_upgrade);

		mVersionToText 		= (TextView) findViewById(R.id.to_version);
		mVersionFromText 	= (TextView) findViewById(R.id.from_version);

		mIndeterminedProgress 	= (ProgressBar) findViewById(R.id.indetermined);
		mContainer = (FrameLayout) findViewById(R.id.container);

		// The binding is released in onDestroy; the screen itself is built in onServiceConnected,
		// not here.
		bindTeclaEHardwareManager(connection);

		checkRequirements(new Intent(Actions.ACTION_FIRMWARE_UPGRADE), new RequirementsCallback() {

			// Nothing more is needed on success, because the connection callback builds the
			// screen.
			@Override
			public void onSuccess(Intent intent) {

			}

			@Override
			public void onFailure(String failReason) {
				showFailureReason(failReason);

				finish();
			}
		});

		Log.w(TAG, "Activity created!");
	}

	private void setupContentUpdate() {


		mContainer.removeAllViews();

		FrameLayout.inflate(this,R.layout.content_update,mContainer);

		// The button sits inside an included layout, so it is found through its container; its
		// click listener is attached later by updateUI for UI_STATE_READY.
		mButton = (Button) mContainer.findViewById(R.id.btn_upgrade).findViewById(R.id.button);

		mTitleText = (TextView) mContainer.findViewById(R.id.title);
		mContentText = (TextView) mContainer.findViewById(R.id.content);
		mContentWeb = (WebView) mContainer.findViewById(R.id.content_web);
		mContentWeb.setBackgroundColor(Color.TRANSPARENT);
		mContentWeb.getSettings().setDefaultFontSize(8);

		mFace = (ImageView) mContainer.findViewById(R.id.face);

		mButton.setText(R.string.upgrade_firmware);
	}

	/**
	 * Builds new ring models on each call, seeded from the service's current transfer and state
	 * values; the total starts at 0 until updateProgress runs. It needs mTeclaEHardwareManager to
	 * be connected. The list order sets the order of the rings in the stack.
	 */
	private void setupContentProgress() {

		mContainer.removeAllViews();

		FrameLayout.inflate(this,R.layout.content_progress,mContainer);

		mProgressValue = (TextView) mContainer.findViewById(R.id.value);

		mUpgradeMessage = (TextView) mContainer.findViewById(R.id.upgrade_message);
		mStateMessage 	= (TextView) mContainer.findViewById(R.id.state_message);

		ArrayList<ArcProgressStackView.Model> models 	= new ArrayList<>();

		mTotalModel 	= new ArcProgressStackView.Model("", 0f,
				Tecla.resources.getColor(R.color.colorDividerLightBg),
				Tecla.resources.getColor(R.color.colorPrimary));

		mTransferModel 	= new ArcProgressStackView.Model("", mTeclaEHardwareManager.transferProgress,
				Tecla.resources.getColor(R.color.colorDividerLightBg),
				Tecla.resources.getColor(R.color.colorPrimaryDark));
		mStateModel 	= new ArcProgressStackView.Model("", getStateProgress(),
				Tecla.resources.getColor(R.color.colorDividerLightBg),
				Tecla.resources.getColor(R.color.colorPrimaryDark));

		models.add(mStateModel);
		models.add(mTransferModel);
		models.add(mTotalModel);

		arcProgressStackView = (ArcProgressStackView) findViewById(R.id.progress_stack);
		arcProgressStackView.setModels(models);
	}

	/**
	 * Only the error and finished states give the button a listener: retry goes back to the
	 * progress screen and restarts the upgrade, and finished closes the activity.
	 */
	private void setupContentResult(UIState state) {

		mContainer.removeAllViews();

		FrameLayout.inflate(this,R.layout.content_result_face,mContainer);

		mFace = (ImageView) mContainer.findViewById(R.id.face);

		mUpgradeMessage = (TextView) mContainer.findViewById(R.id.graphic_message);
		mStateMessage 	= (TextView) mContainer.findViewById(R.id.button_message);

		mButton = (Button) mContainer.findViewById(R.id.button_container).findViewById(R.id.button);

		switch (state) {
			case UI_STATE_UPGRADE_ERROR:

				mButton.setText(R.string.try_again);
				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						updateUI(UIState.UI_STATE_UPGRADING);

						mTeclaEHardwareManager.startFirmwareUpgrade();
					}
				});
				break;
			case UI_STATE_FINISHED:

				mButton.setText(android.R.string.ok);
				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
				break;
		}
	}

	@Override
	public void hardwareUpgradeProgressUpdate(int state, float percentageTransfer) {

		// The view updates below are posted to the UI thread, since views may only be touched
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgress();
			}
		});
	}

	@Override
	public void hardwareUpgradeError(int errorCode) {
		Log.e(TAG, "Upgrade error: " + errorCode);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUI(UIState.UI_STATE_UPGRADE_ERROR);
			}
		});
	}

	/**
	 * Pushes the service's current values into the three rings and the percentage label, then
	 * shows any stage message. State 100 counts as done: it switches to the finished screen and
	 * calls postState on the service.
	 */
	private void updateProgress() {
		int state 	= mTeclaEHardwareManager.upgradeState;
		float transferPercentage = mTeclaEHardwareManager.transferProgress;

		mTransferModel.setProgress(transferPercentage);

		float stateProgress = getStateProgress();

		mStateModel.setProgress(stateProgress);

		float totalPercentage 	= getTotalProgress(state, transferPercentage);

		mTotalModel.setProgress(totalPercentage);


		mProgressValue.setText(String.valueOf(Math.round(mTotalModel.getProgress())));

		arcProgressStackView.animateProgress();

		mProgressValue.setText(String.valueOf(Math.round(totalPercentage)));

		updateStateMessage(state);

		arcProgressStackView.animateProgress();

		if (state == 100) {
			updateUI(UpgradeActivity.UIState.UI_STATE_FINISHED);

			this.mTeclaEHardwareManager.postState();
		}
	}

	/**
	 * Maps upgradeState 1..100 linearly onto 0..100: state 1 gives 0, 75 gives about 74.7 and 100
	 * gives 100. A state of 0 gives about -1.
	 */
	private float getStateProgress() {

		return 100f * (((float) mTeclaEHardwareManager.upgradeState -1f) / 99f);
	}

	private float getTotalProgress(int state, float percentageTransfer) {

		float percentage = PROGRESS_FRACTION_TRANSFER * percentageTransfer
				+ PROGRESS_FRACTION_STATE * getStateProgress();

		// Flooring keeps the label at whole numbers and reaches 100 only when both the transfer
		// and the state are complete.
		return (float) Math.floor(percentage);
	}

	private void updateHeader() {
		this.mVersionToText.setText(getString(R.string.upgrade_to, mTeclaEHardwareManager.versionTo));
		this.mVersionFromText.setText(getString(R.string.from, mTeclaEHardwareManager.versionFrom));

		this.mIndeterminedProgress.setVisibility(View.INVISIBLE);
		this.mVersionToText.setVisibility(View.VISIBLE);
		this.mVersionFromText.setVisibility(View.VISIBLE);
	}


	/**
	 * Only states 75 and 85 have a wait message; every other state hides it.
	 */
	private void updateStateMessage(int state) {

		switch (state) {
			case 75:
				mStateMessage.setText(R.string.waiting_for_reboot);
				mStateMessage.setVisibility(View.VISIBLE);
				break;
			case 85:
				mStateMessage.setText(R.string.waiting_for_connection);
				mStateMessage.setVisibility(View.VISIBLE);
				break;

			default:
				mStateMessage.setVisibility(View.INVISIBLE);
				break;

		}


	}
	/**
	 * The header is refreshed on every change. UI_STATE_READY has no setup call of its own and
	 * relies on setupContentUpdate having bound mTitleText, mContentText and mButton.
	 * UI_STATE_UPGRADING rebuilds the rings, so the label shows the fresh total model's value.
	 */
	private void updateUI(UpgradeActivity.UIState state) {

		updateHeader();

		switch (state) {
			case UI_STATE_UPGRADE_ERROR:

				setupContentResult(state);

				mUpgradeMessage.setText(R.string.upgrade_fail);
				mStateMessage.setVisibility(View.INVISIBLE);

				break;
			case UI_STATE_FINISHED:

				setupContentResult(state);

				mFace.setImageDrawable(getDrawable(R.drawable.ic_face_happy));

				mUpgradeMessage.setText(R.string.upgrade_successful);
				mStateMessage.setVisibility(View.INVISIBLE);
				break;
			case UI_STATE_READY:

				mTitleText.setText(mTeclaEHardwareManager.getDeviceName());
				mContentText.setText(getString(R.string.upgrade_details));

				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						updateUI(UIState.UI_STATE_UPGRADING);

						mTeclaEHardwareManager.startFirmwareUpgrade();
					}
				});

				mContainer.setVisibility(View.VISIBLE);
				break;
			case UI_STATE_UPGRADING:

				setupContentProgress();

				mUpgradeMessage.setText(getString(R.string.upgrading, mTeclaEHardwareManager.getDeviceName()));

				mProgressValue.setText(String.valueOf(Math.round(mTotalModel.getProgress())));

				updateStateMessage(mTeclaEHardwareManager.upgradeState);
				break;
		}
	}

	private ServiceConnection connection =  new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mTeclaEHardwareManager = ((TeclaEHardwareManager.LocalBinder) service).getService();
			Log.i(TAG, "tecla-e Manager ready!");

			mTeclaEHardwareManager.setHardwareUpgradeCallback(mInstance);

			// An upgrade already running, for example when the activity is recreated, goes
			// straight to the progress screen. updateProgress then fills the rings from the
			// service's current values.
			if (mTeclaEHardwareManager.isUpgrading()) {

				updateUI(UIState.UI_STATE_UPGRADING);

				updateProgress();

				mContainer.setVisibility(View.VISIBLE);

			} else {

				Log.i(TAG, "Preparing upgrade!");

				setupContentUpdate();

				// The client is set before loadUrl so that onPageFinished is caught; the ready
				// screen and its start button appear only after the release notes have loaded.
				mContentWeb.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						Log.i(TAG, "Release notes loaded!");

						updateUI(UIState.UI_STATE_READY);
					}
				});

				mContentWeb.loadUrl(mTeclaEHardwareManager.getUrl("notes"));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mTeclaEHardwareManager = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The binding made in onCreate is released even if the service never connected or has
		// disconnected since.
		unbindService(this.connection);

		Log.e(TAG, "Activity destroyed!");
	}

	private enum UIState {
		UI_STATE_PREPARING,
		UI_STATE_READY,
		UI_STATE_UPGRADING,
		UI_STATE_UPGRADE_ERROR,
		UI_STATE_FINISHED
	}
}

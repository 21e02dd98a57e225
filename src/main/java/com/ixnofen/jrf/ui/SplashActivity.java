/*
 * Requests maintenance data on start and picks the next screen from it. When the response marks
 * the user logged in, the profile is fetched and the main screen is opened with it. Otherwise the
 * flow continues to the main screen with a user or to login. Two flags join request completion
 * with the end of the splash video, so whichever finishes last moves on. A failed maintenance
 * request shows a retry dialog, and cancelling that dialog closes the activity.
 */
package com.ixnofen.jrf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.model.User;
import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.service.MaintenanceResponse;
import com.ixnofen.jrf.service.ProfileResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Shows splash video and loads maintenance data.
 * @see MaintenanceResponse
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Saved-state keys for the video position and the first-launch flag.
	 */
	private static final String VIDEO_POSITION = "video_pos";
    private static final String FIRST_LAUNCH = "first_launch";

	private VideoView mVideoView;

	/**
	 * Each side of the join sets its own flag and checks the other: video completion checks
	 * mIsRequestFinished, and showNextScreen checks mIsVideoFinished.
	 */
	private boolean mIsVideoFinished;
	private boolean mIsRequestFinished;

	private boolean mLoggedIn;

	private User mUser;

    private boolean mIsFirstLaunch;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		loadMaintenance();
	}

	private void displayLaunchVideo(Bundle savedInstanceState, int id) {
		setContentView(R.layout.activity_video);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + id);
		mVideoView.setVideoURI(uri);
		mVideoView.start();

		if (savedInstanceState != null) {
			mVideoView.seekTo(savedInstanceState.getInt(VIDEO_POSITION));
		}

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mIsVideoFinished = true;
				// If the request is already done the flow moves on. Otherwise the splash layout
				// returns while the request is still running.
				if (mIsRequestFinished) {
					showNextScreen();
				} else {
					setContentView(R.layout.activity_splash);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_LAUNCH, mIsFirstLaunch);
		// The position is saved only while playing, and seekTo restores it.
		if (mVideoView != null && mVideoView.isPlaying()) {
			outState.putInt(VIDEO_POSITION, mVideoView.getCurrentPosition());
		}
	}

	private void showRetryDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_maintenance_fail)
				.setMessage(R.string.alert_maintenance_try_again)
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry starts the whole maintenance request again, including any
								// profile step that follows.
								loadMaintenance();
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void showNextScreen() {
		// Marking the request done before the video check lets a later video completion call this
		// again and get past the check.
		mIsRequestFinished = true;
		// Returns early while a video view exists and has not finished. The completion listener
		// resumes the flow.
		if (mVideoView != null && !mIsVideoFinished) {
			return;
		}
		// With a user the main screen opens with it and the task cleared. Without one, login
		// opens.
		if (mUser != null) {
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			intent.putExtra(User.KEY, mUser);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

	}

	private void loadMaintenance() {
		JRFService.getInstance().requestMaintenance(this,
				new RequestListener<MaintenanceResponse>() {
					@Override
					public void onRequestFailure(SpiceException spiceException) {
						// Retries without a dialog only while the first-launch flag is set and the
						// video is still running. Otherwise the user chooses to retry or leave.
						if (mIsFirstLaunch && !mIsVideoFinished)
							loadMaintenance();
						else
							showRetryDialog();
					}

					@Override
					public void onRequestSuccess(
							MaintenanceResponse maintenanceResponse) {
						// A null response is treated as logged out.
						if (maintenanceResponse != null && maintenanceResponse.getLoggedIn()) {
							JRFService
									.getInstance()
									.requestProfile(
											SplashActivity.this,
											new RequestListener<ProfileResponse>() {

												@Override
												public void onRequestFailure(
														SpiceException e) {
													// A failed profile request still moves on, to login
													// or to the main screen with a user if one is held.
													showNextScreen();
												}

												@Override
												public void onRequestSuccess(
														ProfileResponse userResponse) {
													// Success goes straight to the main screen and skips
													// the video wait in showNextScreen.
													startActivity(MainActivity.getLoginIntent(userResponse, SplashActivity.this));
													finish();
												}
											});
						} else {
							showNextScreen();
						}
					}
				});
	}

}

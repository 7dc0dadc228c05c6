/*
 * Builds the VDisk auth session, then either reuses a kept token at once or shows a button that
 * starts the authorization flow. A successful flow keeps the new token through AccessTokenKeeper
 * before it returns RESULT_OK, so the next start takes the fast path. An error only shows a toast
 * and leaves the screen open for another try.
 */
package com.ixleria.explorer.vdisk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixleria.explorer.R;
import com.vdisk.android.VDiskAuthSession;
import com.vdisk.net.session.AppKeyPair;
import com.vdisk.net.session.Session;

/**
 * Signs in to VDisk for DiskVdisk: finishes with RESULT_OK once the session is linked and its token
 * kept, RESULT_CANCELED on back. A kept token signs in again without asking.
 */
public class OAuthActivity extends Activity {

	private VDiskAuthSession mSession = null;

	private CheckBox mUseWeiboToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSession = VDiskAuthSession.getInstance(this, new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET"),
				Session.AccessType.VDISK);

		// With a kept token the layout is never set: the session gets the token and the activity
		// finishes inside onCreate, so the caller receives RESULT_OK without any screen.
		String token = AccessTokenKeeper.readAccessToken(this);
		if (token != null) {
			mSession.setAccessToken(token);
			setResult(RESULT_OK);
			finish();
			return;
		}

		setContentView(R.layout.lex_activity_vdisk_auth);
		mUseWeiboToken = (CheckBox) findViewById(R.id.cb_use_weibo_token);
		Button btnOAuth = (Button) findViewById(R.id.btnOAuth);
		btnOAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check box is read at click time, and its state goes to authorize as the
				// second argument.
				mSession.authorize(OAuthActivity.this, mUseWeiboToken.isChecked(), new VDiskAuthSession.AuthListener() {
					@Override
					public void onComplete(String accessToken) {
						AccessTokenKeeper.keepAccessToken(OAuthActivity.this, accessToken);
						Toast.makeText(OAuthActivity.this, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onError(String message) {
						Toast.makeText(OAuthActivity.this, getString(R.string.weibosdk_demo_toast_auth_failed) + " " + message,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}

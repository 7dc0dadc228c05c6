/*
 * Test screen that links a DiskVdisk to an ExListView. The login button calls login; a successful
 * login requests the list, and onGetListCompleted fills the list view. Logout triggers an
 * immediate new login through onLogoutCompleted. Activity results go to the disk first and reach
 * the superclass only if the disk does not handle them.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

public class TestActivity extends Activity {
    private DiskBase mDisk = null;
    private ExListView mList = null;
    private ExParams mParams = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lex_activity_test);
        mParams = new ExParams(this);
        mDisk = new DiskVdisk(this, mParams);
        // The callback uses mList, which is assigned below, and this works because callbacks only
        // come after a button press.
        mDisk.setCallback(new DiskBase.Callback() {
            @Override
            public void onLoginCompleted(boolean success) {
                if(!success)
                    Toast.makeText(TestActivity.this, "login failed", Toast.LENGTH_LONG).show();
                else {
                    mDisk.getList();
                }
            }
            @Override
            public void onGetListCompleted(ArrayList<DiskBase.FileInfo> entries, boolean bSearch) {
                mList.resetList(entries, false, -1);
            }
            @Override
            public void onFileOpened(DiskBase.FileInfo fi) {
            }
            @Override
            public void onLogoutCompleted() {
                // Logging out leads straight back into a login, and after a successful login the
                // list is fetched again.
                mDisk.login();
            }
            @Override
            public void onNetError() {
            }
        });
        mList = (ExListView)findViewById(R.id.ex_list);
        mList.init(true, mParams);
        Button login = (Button)findViewById(R.id.btn_login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDisk.login();
            }
		});
        Button logout = (Button)findViewById(R.id.btn_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDisk.logout();
            }
        });
   }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass gets the result only when the disk returns false, meaning it did not
        // handle it.
        if(!mDisk.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows a file-property dialog and extracts zip archives for FileInfo entries. doUnzip asks for
 * confirmation; realUnzip then makes a directory named after the archive, starts an UnzipThread
 * and shows a cancellable progress mask. The thread posts its result to mHandler, which runs on
 * the Looper of the thread that built this object, dismisses the mask, and then either notifies
 * the CompleteListener or shows a failure toast. mTmpPath, mProgressDlg, mCanceled and
 * mUnzipThread carry state between these steps.
 */
package com.ixleria.explorer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.explorer.DiskBase.FileInfo;
import com.ixleria.tools.sys.TxtTools;
import com.ixleria.tools.sys.ZipTools;
import com.ixleria.tools.ui.DialogBuilder;
import com.ixleria.tools.ui.ProgressMask;

import java.io.File;

public class ExOptFile {
    private static final boolean mDebug = false;
    private static final String TAG = "ExOptFile";

    private Context mContext = null;
    private Dialog mProgressDlg = null;
    private CompleteListener mListener = null;

    private static final int MESSAGE_UNZIP_COMPLETE = 1;
    /**
     * Holds the archive path from doUnzip until the confirm button's callback reads it.
     */
    private String mTmpPath = null;
    /**
     * Set by the mask's cancel tap; the handler then reports completion even though extraction
     * stopped early.
     */
    private boolean mCanceled = false;
    private Thread mUnzipThread = null;
    /**
     * Created with the thread that constructs this object, so that thread needs a Looper, such as
     * the main thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case MESSAGE_UNZIP_COMPLETE:
                    // Dismissal errors are printed and do not stop the result handling below.
                    try{
                        if(mProgressDlg != null){
                            if(mProgressDlg.isShowing()){
                                mProgressDlg.dismiss();
                            }
                            mProgressDlg = null;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // arg1 is 1 when ZipTools.unzipFile returned true. A cancel also gives
                    // complete(true), so the listener runs whenever the user stopped the job.
                    if(msg.arg1 == 1 || mCanceled){
                        if(mListener != null){
                            mListener.complete(true);
                        }
                        mUnzipThread = null;
                    }else{
                        Toast.makeText(mContext, mContext.getString(R.string.lex_unzip_failed),
                                Toast.LENGTH_LONG).show();
                        mUnzipThread = null;
                    }
                    break;
            }
        }
    };

    public ExOptFile(Context context){
        mContext = context;
    }

    /**
     * Uses the context passed in rather than mContext for both the dialog and the layout.
     */
    public void showProperty(Context context, FileInfo info){
        DialogBuilder build = new DialogBuilder(context);
        LinearLayout layout = getPropertyLayout(context, info);
        build.setView(layout);
        build.setPositiveButton(android.R.string.ok, null);
        build.show();
    }

    /**
     * Static so callers can embed the layout elsewhere. When info is null or has no real path, the
     * inflated layout is returned unfilled.
     */
    public static LinearLayout getPropertyLayout(Context context, FileInfo info){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.lex_dlg_prop, null);
        if(info != null && info.getRealPath()!=null){
            String tsForm = info.mDate;
            String lenForm = TxtTools.getSizeStr(info.mSize);

            //fill lyout
            TextView title = (TextView) layout.findViewById(R.id.search_title);
            title.setText(info.mName);

            TextView desc = (TextView) layout.findViewById(R.id.search_desc);
            desc.setText(info.getRealPath());

            TextView size = (TextView) layout.findViewById(R.id.search_size);
            ImageView icon = (ImageView) layout.findViewById(R.id.img);
            // Folders hide the size line and use the folder icon; other entries show size and a
            // name-based icon.
            if(info.mType == ExDefine.FILETYPE_DIR){
                size.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.lex_file_folder);
            }else{
                size.setText(context.getString(R.string.lex_prop_size) + lenForm);
                icon.setImageResource(ExFileType.getRes(info.mName, context));
            }

            TextView date = (TextView) layout.findViewById(R.id.search_date);
            date.setText(context.getString(R.string.lex_prop_date) + tsForm);
        }

        return layout;
    }

    /**
     * The name is only shown in the dialog. Extraction starts only on the OK button, using the
     * path kept in mTmpPath.
     */
    public void doUnzip(String path, String name){
        mTmpPath = path;
        DialogBuilder build = new DialogBuilder(mContext);
        build.setTitle(mContext.getString(R.string.lex_unzip));
        build.setMessage(name);
        build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                realUnzip(mTmpPath);
            }
        });
        build.setNegativeButton(android.R.string.cancel, null);
        build.show();
    }

    /**
     * The target directory is the path minus its last extension, e.g. "/sdcard/a.zip" extracts
     * into "/sdcard/a". A path with no dot, or whose only dot is at index 0, does nothing.
     */
    private void realUnzip(String path){
        //mkdir with filename, remove exntend file name
        int pos = path.lastIndexOf(".");
        if(pos > 0){
            String dirpath = path.substring(0, pos);
            File dir = new File(dirpath);
            // An existing target is never extracted into; the user gets a toast instead.
            if(dir.exists()){
                Toast.makeText(mContext, mContext.getString(R.string.lex_unzip_exists),
                        Toast.LENGTH_LONG).show();
            }else{
                // A non-null mProgressDlg means an extraction is still running, so a second
                // request is ignored.
                if(mProgressDlg == null){
                    dir.mkdir();
                    mCanceled = false;
                    mUnzipThread = new UnzipThread(path, dirpath);
                    mUnzipThread.start();
                    mProgressDlg = ProgressMask.showProgressMask(mContext,
                            true, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Marks the cancel first so the handler treats the coming
                                    // result as done. It then asks ZipTools to stop and waits on
                                    // this thread for the worker to end.
                                    mCanceled = true;
                                    ZipTools.cancelUnzip();
                                    try{
                                        if(mUnzipThread != null){
                                            mUnzipThread.join();
                                            mUnzipThread = null;
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Runs the extraction off the calling thread and hands the result back through mHandler.
     */
    public class UnzipThread extends Thread{
        private String mFilePath = null;
        private String mDirPath = null;

        public UnzipThread(String filepath, String dirpath){
            mFilePath = filepath;
            mDirPath = dirpath;
        }

        public void run(){
            File file = new File(mFilePath);
            boolean ret = ZipTools.unzipFile(file, mDirPath);
            // The boolean result travels as arg1, 1 for success and 0 for failure.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UNZIP_COMPLETE, ret ? 1 : 0, 0));
        }
    }

    public void setCompleteListener(CompleteListener l){
        mListener = l;
    }

    /**
     * Called on the handler's thread after a successful or cancelled extraction.
     */
    public interface CompleteListener{
        public void complete(boolean done);
    }
}

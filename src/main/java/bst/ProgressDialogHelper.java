package bst;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * 进度条工具类
 *
 * */
public class ProgressDialogHelper {

    private final int SHOW = 1;
    private final int DISMISS = 0;
    private Context mContext;
    private String mTitle;
    private String mMessage;

    public ProgressDialogHelper(Context context) {
        this.mContext = context;
    }


    public void showProgressDialog(String title, String message,
                                   final ProgressCallBack callBack) {
        this.mTitle = title;
        this.mMessage = message;
        // SHOW is queued before the worker starts, so the handler always builds the dialog before
        // the DISMISS that follows it. Both carry this call's callback, so overlapping calls each
        // close their own dialog and get their own Done().
        handler.obtainMessage(SHOW, callBack).sendToTarget();
        new Thread() {
            @Override
            public void run() {
                // action() runs off the handler's thread; Done() runs on the handler's thread only
                // after the dialog is dismissed.
                callBack.action();
                handler.obtainMessage(DISMISS, callBack).sendToTarget();
            }
        }.start();
    }

    /**
     * Handler() binds to the looper of the thread creating this helper, so construct it on a
     * thread with a looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS:
                    dialogs.remove(msg.obj).dismiss();
                    ((ProgressCallBack) msg.obj).Done();
                    break;
                case SHOW:
                    // Each SHOW builds a new dialog, kept under its call's callback until DISMISS.
                    ProgressDialog progressDialog = new ProgressDialog(mContext);
                    dialogs.put((ProgressCallBack) msg.obj, progressDialog);
                    progressDialog.setTitle(mTitle);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mMessage);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    break;
            }

        }

    };
    private HashMap<ProgressCallBack, ProgressDialog> dialogs = new HashMap<ProgressCallBack, ProgressDialog>();

    public interface ProgressCallBack {

        public void action();

        public void Done();
    }
}

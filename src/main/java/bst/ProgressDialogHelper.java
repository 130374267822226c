package bst;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 进度条工具类
 *
 * */
public class ProgressDialogHelper {

    private final int SHOW = 1;
    private final int DISMISS = 0;
    ProgressCallBack pCallBack = null;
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
        pCallBack = callBack;
        // SHOW is queued before the worker starts, so the handler always builds the dialog before
        // the DISMISS that follows it.
        handler.sendEmptyMessage(SHOW);
        new Thread() {
            @Override
            public void run() {
                // action() runs off the handler's thread; Done() runs on the handler's thread only
                // after the dialog is dismissed.
                callBack.action();
                handler.sendEmptyMessage(DISMISS);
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
                    progressDialog.dismiss();
                    if (pCallBack != null) {
                        pCallBack.Done();
                    }
                    break;
                case SHOW:
                    // Each SHOW builds a new dialog in the field, and DISMISS closes whichever one
                    // it holds then.
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setTitle(mTitle);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mMessage);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    break;
            }

        }
        ;

    };
    private ProgressDialog progressDialog = null;

    public interface ProgressCallBack {

        public void action();

        public void Done();
    }
}

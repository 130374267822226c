/*
 * Sends queued print jobs to network printers and reports each result by broadcast. onStartCommand
 * queues the text together with its comma-separated address list. A background thread started in
 * onCreate polls that queue and sends the text through the shared TcpClient on port 9100, once per
 * address. For each reply, the thread passes the address list and the reply to UIHandler, which
 * sends a "com.bstapp.PRINTER_RECEIVER" broadcast whose "info" says whether printing completed.
 * PrintBinder also offers a bind counter and a setter for the data field.
 */
package com.cyvenex.lklpos;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import bst.TcpClient;

import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintService extends Service {
	private static final String TAG = "PrintService QL:";
	/**
	 * Written only by PrintBinder.setPrnData.
	 */
	private String data = "";
	// Each entry holds the text and the "ips" list of the start command that queued it.
	protected Queue<String[]> prn_queue = new ConcurrentLinkedQueue<String[]>();
	private NotificationManager notifyManager;
	private TcpClient mConn = TcpClient.getInstance();
	/**
	 * One Intent is reused for every broadcast; its "info" extra is overwritten each time.
	 */
	private Intent intent = new Intent("com.bstapp.PRINTER_RECEIVER");
	private UIHandler uiHandler;
	private Thread prnThread;

	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "----onCreate----");

		uiHandler = new UIHandler();
		prnThread = new Thread(){
			public void run() {
				while ( true ) {
					String[] job = prn_queue.poll();
					String prnStr = job == null ? null : job[0];
					// Text of one character or less is taken from the queue and dropped without
					// printing.
					if (prnStr != null && prnStr.length() > 1){
						// Blank entries are skipped, so "a,,b" sends to "a" and "b" only, and an
						// empty list sends nothing.
						String[] items = job[1].split(",");
						for (String _ip : items) {
							if (_ip.trim().equals("")) continue;
							// The shared client is re-targeted before each request, so addresses
							// are served one after another.
							mConn.init(_ip.trim(),9100);
							try{
								byte[] by = prnStr.getBytes();
								String gbkStr = new String(by, "GB2312");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							String sret = mConn.request(prnStr);
							Log.i(TAG,"打印："+prnStr.length()+"字符  返回："+sret);
							Message msg = new Message();
							// UIHandler treats a reply longer than 2 characters as a failure; for
							// example, an empty reply gives 0 and is reported as printing
							// completed.
							msg.what = sret.length();
							// The handler reports this job's address list and this reply.
							msg.obj = new String[] { job[1], sret };
							uiHandler.sendMessage(msg);
						}
					}
					// The queue is polled once a second, so a new job can wait up to 1 s before it
					// is sent. onDestroy interrupts the thread, which ends it.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		prnThread.start();
	}

	/**
	 * Queues a job only when the text is not blank. A missing "ips" extra becomes "", so the job
	 * is dequeued but sent nowhere. A missing extras bundle throws, and the exception is printed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "----onStartCommand----");
		if (intent!=null){
			Bundle bundel = intent.getExtras();
			try {
				String _prntxt = bundel.getString("prntxt");
				String ips = bundel.getString("ips", "");

				Log.d(TAG,_prntxt);
				if (!_prntxt.trim().equals("")) prn_queue.offer(new String[] { _prntxt, ips });

			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each bind returns a new PrintBinder, so every binder's count starts at 0.
	 */
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "----onBind----");
		try {
			String prntxt = intent.getStringExtra("prntxt");
			Log.d(TAG,prntxt);
		} catch (Exception e){
			e.printStackTrace();
		}
		return new PrintBinder();
	}

	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "----onUnbind----");
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		Log.i(TAG, "----onDestroy----");
		// An interrupt during the sleep ends the thread at once. One arriving mid-request leaves
		// the interrupt flag set, so the next sleep throws right away.
		prnThread.interrupt();
		super.onDestroy();
	}
	public class PrintBinder extends Binder {
		private int count = 0;

		/**
		 * Increments first, so the first call returns 1.
		 */
		public int getBindCount() {
			count++;
			return count;
		}

		// returns the count as it was before this unbind
		public int getUnBindCount() {
			// With count 2, this returns 2 and leaves 1; with count 0, it returns 0 and leaves
			// count unchanged.
			int current = count;
			if (current > 0) {
				count = current - 1;
			} else {
				current = 0;
			}
			return current;
		}

		public void setPrnData(String _txt) {
			data = _txt;
		}
	}
	/**
	 * Created in onCreate on the main thread, so toasts and broadcasts run there rather than on
	 * the print thread.
	 */
	public class UIHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String ips = ((String[]) msg.obj)[0], sret = ((String[]) msg.obj)[1];
			if (msg.what > 2){
				Toast.makeText(getApplicationContext(),"打印["+ips+"]  "+sret,Toast.LENGTH_LONG).show();
				intent.putExtra("info",ips+" 打印异常：\n"+sret);
			}else{
				intent.putExtra("info",ips+" 打印完成");
			}
			// Lets the broadcast reach receivers in packages that are in the stopped state.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(intent);
			Log.i(TAG, "PrinterReceiver: ----sendBroadcast----");
		}

	}
}

/*
 * Process-wide entry point for reaching a box: a lazily created singleton starts a LAN or relay
 * connection and keeps it in a static field that all commands and transfers go through. runConnect
 * builds the connection for the requested type; the default path tries LAN first and falls back to
 * relay only from the LAN failure callback. login always starts a relay connection carrying
 * account details. Each command, download and upload method copies the current connection into a
 * local, checks that it is connected, and otherwise fails with EC_NOT_CONNECTED without touching
 * it.
 */
package com.talvinia.remote.connection;

import android.content.Context;

import com.talvinia.remote.ConnectionType;
import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

public class TalviniaRemote {
	private static final String   TAG = "TalviniaRemote";
	private static final boolean DBG = false;
	
	private Context mContext;
	/**
	 * Static and volatile so every thread sees the connection most recently published; a new
	 * connect or login replaces it rather than reusing it.
	 */
	private static volatile AbstractConnection mConnObj = null;
	private static volatile TalviniaRemote sInstance = null;
	
	private TalviniaRemote(Context ctx) {
		mContext = ctx;
	}	
	
	private void runConnect(ConnectionType connType, final ResultCallback cb) {
		// Clearing first makes isConnected and every command report not connected while the new
		// attempt runs, instead of reaching the old connection.
		mConnObj = null;
		switch(connType) {
			case LAN:
			{
				AbstractConnection connObj = new LanConnection(mContext);
				// For LAN and INTERNET the object is published before connect starts, so
				// isConnected can be polled during the attempt.
				mConnObj = connObj;
				connObj.connect(cb);
			}
			break;
			
			case INTERNET:
			{
				AbstractConnection connObj = new RelayConnection(mContext);
				mConnObj = connObj;
				connObj.connect(cb);
			}
			break;
			
			default:
			{
				/*首先尝试使用LAN连接*/
				final LanConnection connObj = new LanConnection(mContext);
				// The wrapper forwards onPreExecute and onSuccess to cb but not doInBackground; in
				// the default case the LAN object becomes current only on success, so mConnObj
				// stays null during the LAN attempt.
				connObj.connect(new ResultCallback() {

					@Override
					public void onPreExecute() {
						cb.onPreExecute();
					}

					@Override
					public void doInBackground() {
					}

					@Override
					public void onSuccess(String result) {
						mConnObj = connObj;
						cb.onSuccess(result);
					}

					@Override
					public void onFail(ResultMsg result) {
						// The LAN failure is not passed to cb; cb receives the relay attempt's
						// outcome instead.
						mConnObj = null;
						/*尝试使用互联网连接*/
						AbstractConnection relayObj = new RelayConnection(mContext);
						mConnObj = relayObj;
						relayObj.connect(cb);
					}
					
				});
				
			}
			break;
		}		
	}
	
	public static TalviniaRemote getInstance(Context ctx) {
		// Double-checked locking: the volatile sInstance lets the unlocked check skip the lock
		// once it is set, and the second check under the lock stops two threads from both
		// constructing. The context from the first call is kept, and later ctx arguments are
		// ignored.
		if(sInstance == null) {
			synchronized (TalviniaRemote.class) {
				if(sInstance == null) {
					sInstance = new TalviniaRemote(ctx);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * 判断当前连接对象是否已经连接
	 * @return <code><b>true</b></code>已连接，反之<code><b>false</b></code>未连接
	 */
	public boolean isConnected() {
		// Read once into a local so the null check and the isConnected call act on the same object
		// even if another thread replaces mConnObj between them.
		AbstractConnection connObj = mConnObj;
		if(connObj == null){
			return false;
		}
		return connObj.isConnected();
	}

	/**
	 * 获取当前远程连接的类型
	 */	
	public ConnectionType getCurrentConnType() {
		AbstractConnection connObj = mConnObj;
		if(connObj == null || !connObj.isConnected()) {
			return ConnectionType.NOTCONNECT;
		}
		return connObj.getConnType();
	}
	
	/**
	 * 通过互联网模式登入<br>
	 * <b>注意：</b>
	 * 在已经连接的情况而账号密码登入的情况下连接对象将被重新创建，<br>
	 * 直接使用现在连接对象去连接可能不能达到预期效果，或则出错。
	 */
	public void login(String username, String password, final ResultCallback cb){
		if(mConnObj != null) {
			mConnObj = null;
		}
		// The relay object is published only after connect(cb) returns, so mConnObj is null until
		// then.
		RelayConnection connObj = new RelayConnection(mContext);
		connObj.setAccountInfo(username, password);
		connObj.connect(cb);	
		
		mConnObj = connObj;		
	}
	
	/**
	 * 先尝试使用局域网，失败就使用互联网。<br>
	 * 此方式是异步操作
	 */
	public void connect(final ResultCallback cb) {
		runConnect(ConnectionType.DEFAULT, cb);
	}
	
	
	/**
	 * 根据指定的模式连接
	 * @param connType 连接类型
	 */
	public void connect(ConnectionType connType, final ResultCallback cb) {
		runConnect(connType, cb);
	}
	
	/**
	 * 向BOX发送命令。<br>
	 * <b>“阻塞”</b>方式发送命令并返回发送结果，调用此方法的线程不应是主线程(即UI线程).
	 * @param factoryName本地工厂名
	 * @param cmd命令
	 * 
	 * @return 命令发送结果
	 */	
	public String sendCmdforResult(String factoryName, String cmd) {
		String retMsg = "";
		AbstractConnection connObj = mConnObj;
		if(connObj != null && connObj.isConnected()) {
			ResultMsg msg = connObj.sendCmdForResult(factoryName, cmd);
			retMsg = msg.getResult();
		} else {
			// Without a connection the caller gets the error code's string form and must tell it
			// apart from a real reply by its text.
			retMsg = ResultMsg.EC_NOT_CONNECTED.toString();
		}
		return retMsg;
	}	
	
	/**
	 * 向BOX发送命令。<br>
	 * <b>“阻塞”</b>方式发送命令并返回发送结果，调用此方法的线程不应是主线程(即UI线程).<br>
	 * 其执行结果与{@link #sendCmdforResult(String, String)}不同，成功或者失败
	 * 两种结果皆以<i><b>ResultMsg</b></i>形式返回，
	 * 而{@link #sendCmdforResult(String, String)}只能返回字符串形式的结果，调用者需自行根据字符串判断错误。
	 * @param factoryName本地工厂名
	 * @param cmd命令
	 * 
	 * @return 命令执行结果，未连接时返回ResultMsg.EC_NOT_CONNECTED
	 */	
	public ResultMsg sendCmdforResultMsg(String factoryName, String cmd) {
		AbstractConnection connObj = mConnObj;
		if(connObj != null && connObj.isConnected()) {
			return connObj.sendCmdForResult(factoryName, cmd);
		} else {
			return ResultMsg.EC_NOT_CONNECTED;
		}
	}	

	
	/**
	 * 向BOX发送命令<br>
	 * <b>“非阻塞”</b>方式发送命令，结果通过回调返回，调用此方法不会阻塞调用者的线程
	 * @param factoryName本地工厂名
	 * @param cmd命令
	 * @param cb 结果回调
	 */	
	public void sendCmdforResult(String factoryName, String cmd, ResultCallback cb){
		AbstractConnection connObj = mConnObj;
		if(connObj == null || !connObj.isConnected()) {
			// A null cb is allowed; the not-connected failure is then dropped.
			if(cb != null) {
				cb.onFail(ResultMsg.EC_NOT_CONNECTED);
			}
			return;
		}
		connObj.sendCmdForResult(factoryName, cmd, cb);			
	}
	
	/**
	 * 从BOX上下载一个文件 
	 * @param localfilePath 手机存放目录，例如：/mnt/sdcard/
	 * @param boxfilePath BOX上要下载的文件路径，例如：/media/sdb1/abc.zip
	 * @param cb
	 */
	public void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback cb) {
		AbstractConnection connObj = mConnObj;
		if(connObj == null || !connObj.isConnected()) {
			if(cb != null) {
				cb.onFail(ResultMsg.EC_NOT_CONNECTED);
			}
			return;
		}	
		connObj.downloadFromBox(localfilePath, boxfilePath, cb);
	}
	
	/**
	 * 上传文件到BOX上 
	 * @param localfilePath 手机文件路径，例如：/mnt/sdcard/abc.zip
	 * @param boxfilePath BOX上存放的路径，例如：/media/sdb1
	 * @param cb 上传结果回调
	 */
	public void uploadToBox(String localfilePath, String boxfilePath, ResultCallback cb) {
		AbstractConnection connObj = mConnObj;
		if(connObj == null || !connObj.isConnected()) {
			if(cb != null) {
				cb.onFail(ResultMsg.EC_NOT_CONNECTED);
			}
			return;
		}
		
		connObj.uploadToBox(localfilePath, boxfilePath, cb);
	}	

}

/*
 * Holds the UI-side state of a file transfer session and sends its changes to registered
 * observers. The constructor adds an observer to the logic engine and registers receivers for
 * screen and file-select broadcasts, and onDestroy removes them again. prepareSend, startSend,
 * startRecv and stopWork call the logic engine and then fold new values into one shared WorkState
 * through updateWorkState, which forwards it over the proxy only when a field changed. Events go
 * out as Object[]{code, Object[] args} arrays, which Cb subclasses unpack on the main thread into
 * typed callbacks, while a separate ChangeNotifier serves DlgListener instances. It also caches
 * nick, head path and friend flag per uin, and it builds the finish dialog.
 */
package com.tencent.qlink.adapter;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.ObsRefreshTask;
import unnamed.StopTimerTask;
import unnamed.EngineListener;
import unnamed.ScreenStateReceiver;
import unnamed.FileSelectReceiver;
import unnamed.AvatarCallbackHandler;
import unnamed.DismissListenerWrapper;
import unnamed.CallbackRunnable;

public class QlinkLoyalObs extends Observable {

	/**
	 * Event code for an int payload. Cb.dispatch routes it to onIntValue, and notifyIntValue is
	 * the sender.
	 */
	public static final int				NOTIFY_PROGRESS		= 10;

	/**
	 * One of these values is held in pageMode at a time. They are powers of two, but they are
	 * assigned and never combined.
	 */
	public final static int				PAGE_DEFAULT		= 1;
	public final static int				PAGE_SEARCH			= 2;
	public final static int				PAGE_TRANS			= 4;
	public final static int				PAGE_READY_SEND		= 8;

	/**
	 * Zero serves as the idle mode in WorkState.mMode, as the reset value of sendStatus and as the
	 * transfer type given to the proxy in stopWork.
	 */
	public final static int				STATE_IDLE			= 0;//空闲
	public final static int				MODE_SEND			= 1;
	public final static int				MODE_RECV			= 2;

	/**
	 * State a WorkState gets after prepareSend, startRecv and stopWork. recordMsgsOnStop records
	 * nothing while the state still equals this flag.
	 */
	public final static int				STATE_DEFAULT_FLAG	= 1;
	public final static int				STATE_START_SEND	= 21;
	public final static int				STATE_START_RECV	= 22;
	public final static int				STATE_START_OTHER	= 23;
	/** 工作进行. */
	public final static int				STATE_WORKING		= 30;
	/** 工作完成. */
	public final static int				STATE_FINISHED		= 31;
	/** 工作暂停. */
	public final static int				STATE_PAUSED		= 32;
	/** 工作停止. */
	public final static int				STATE_STOPPED		= 33;
	/** 工作终止. */
	public final static int				STATE_ABORTED		= 34;
	/** 工作错误. */
	public final static int				STATUS_FAILED		= -1;

	public static final int				LEVEL_ONE			= 1;
	public static final int				LEVEL_TWO			= 2;
	public static final int				LEVEL_THREE			= 3;
	public static final int				LEVEL_FOUR			= 4;
	public static final int				LEVEL_FIVE			= 5;
	public static final int				LEVEL_SIX			= 6;
	public static final int				LEVEL_SEVEN			= 7;
	public static final int				LEVEL_EIGHT			= 8;
	public static final int				LEVEL_NINE			= 9;

	/**
	 * Log tag, also returned by the static getTag that Cb uses when it logs a null update.
	 */
	private static String				TAG					= "QlinkLoyalObs";

	private QlinkAppInterface			appInterface;

	/**
	 * Lock obtained from the live manager in the constructor. acquireKeepLock and releaseKeepLock
	 * are the only places that use it.
	 */
	private QlinkLiveManager.KeepLock	keepLock;

	/**
	 * Last page entered. Each setInXxxPage(true) overwrites it, and setting a flag to false leaves
	 * it unchanged, so after setInSearchPage(true) and then setInSearchPage(false) it still reads
	 * PAGE_SEARCH.
	 */
	private int							pageMode			= PAGE_DEFAULT;

	/**
	 * Independent flags, so more than one can be true at once. doSomeThingOnNormalFinish and
	 * onDialogClick read inTransPage and inSearchPage directly.
	 */
	private boolean						inTransPage;
	private boolean						inSearchPage;
	private boolean						inReadySendPage;
	private boolean						inDefaultPage;
	private boolean						inQlinkPage;

	/**
	 * The one WorkState instance that every caller shares. updateWorkState copies fields into it
	 * and never replaces it, so a reference from getWorkState sees later changes.
	 */
	private QlAndQQInterface.WorkState	workState			= new QlAndQQInterface.WorkState(false, STATE_DEFAULT_FLAG, null, null, STATE_IDLE, 0, false);
	/** 已成功的消息数量 */
	private int							successCount;
	/**
	 * Set from outside through the static setSendStatus and reset to STATE_IDLE by stopWork.
	 */
	private int							sendStatus;
	/** 是否需要弹出保存图片的Dialog */
	private boolean						needPromptSaveToAlbum	= true;
	/** 是否有待保存的图片之类的 */
	private boolean					    hasPendingSave;

	/**
	 * Snapshot filled by recordMsgsOnStop. The object is reused, so each recording clears the
	 * previous one.
	 */
	private RecordInfoOnStop			recordInfoOnStop		= new RecordInfoOnStop();

	/**
	 * Created lazily by fetchAvatarAsync. It is null while unregistered.
	 */
	private BroadcastReceiver			avatarReceiver;

	/**
	 * Cache keyed by uin string. The set methods create entries on first use, and nothing in this
	 * class removes them.
	 */
	private HashMap<String, ContactInfo> contactInfoMap		= new HashMap<String, ContactInfo>();

	/**
	 * Per-uin cache entry. Any field may still hold its default when only some setters were
	 * called.
	 */
	class ContactInfo {
		String	nick;
		String	headPath;
		boolean	isFriend	= false;
	}

	/**
	 * java.util.Observable delivers nothing unless setChanged was called first. This override sets
	 * it on every call, so each notifyDlgListeners call reaches all DlgListener observers.
	 */
	class ChangeNotifier extends Observable {
		@Override
		public void notifyObservers(Object arg1) {
			setChanged();
			super.notifyObservers(arg1);
		}
	}

	/**
	 * Plain holder with mutable public fields. recordMsgsOnStop resets them and refills them in
	 * place.
	 */
	public static class RecordInfoOnStop {
		public long					totalSize;
		public long					averageSpeed;
		public int					successCount;
		public int					pendingCount;
		public List<QlinkMessage>	recordedMsgs	= new LinkedList<QlinkMessage>();
	}

	/**
	 * Base observer for the main event stream. Subclasses override only the hooks they need, and
	 * every hook is a no-op by default.
	 */
	public static class Cb implements Observer {

		/**
		 * Gives outside code access to the private dispatch, so that the same unpacking can run
		 * without going through update.
		 */
		public static void callDispatch(Cb cb, Object data) {
			cb.dispatch(data);
		}

		/**
		 * Called for code 2, sent by onUserInfoChanged.
		 */
		public void onUserInfo(QlAndQQInterface.UserInfo userInfo) {
		};

		/**
		 * Called for code 3, sent by onDialogClick only for dialog type 4.
		 */
		public void onDialogClick(QlAndQQInterface.DailogClickInfo info) {
		};

		/**
		 * Called for code 4, sent by onFileTransferSuccess only for received files.
		 */
		public void onFileTransfer(QlAndQQInterface.InsertFMFileInfo info) {
		};

		/**
		 * Called for code 6, sent by onRunningBackground with an empty argument array.
		 */
		public void onBackground() {
		}

		public void onForeground() {
		}

		public void onBooleanValue(boolean value) {
		}

		public void onStringPair(String k, String v) {
		}

		public void onBundle(Bundle bundle) {
		}

		public void onIntValue(int status) {
		}

		/**
		 * Declared final so that every subclass keeps the thread switch. Callbacks always run on
		 * the main thread, either directly or after the data is posted to the main looper in a
		 * CallbackRunnable.
		 */
		@Override
		final public void update(Observable observable, Object data) {
			if (data == null) {
				Log.e(getTag(), Log.LEVEL, "UI_LOG: update data = null");
			} else {
				Looper mainLoop = Looper.getMainLooper();
				Thread currentThread = Thread.currentThread();
				// The owning thread of the main looper is compared by identity to detect whether a
				// post is needed.
				if (currentThread != mainLoop.getThread()) {
					new Handler(mainLoop).post(new CallbackRunnable(this, data));
				} else {
					dispatch(data);
				}
			}
		}

		/**
		 * Expects data as Object[]{Integer code, Object[] args}, and args[0] or args[1] is cast to
		 * the type each code needs. A mismatched shape throws ClassCastException or
		 * ArrayIndexOutOfBoundsException, and an unknown code is ignored.
		 */
		private final void dispatch(Object data) {
			Object[] paras = (Object[])data;
	        final int arg = (Integer) paras[0];
			// The outer array is replaced by the inner argument array, so the cases index into the
			// arguments only.
			paras = (Object[])paras[1];
			switch (arg) {
				case 2: {
					QlAndQQInterface.UserInfo info = (QlAndQQInterface.UserInfo) paras[0];
					onUserInfo(info);
					break;
				}
				case 3: {
					QlAndQQInterface.DailogClickInfo dailogClickInfo = (QlAndQQInterface.DailogClickInfo) paras[0];
					onDialogClick(dailogClickInfo);
					break;
				}
				case 4: {
					QlAndQQInterface.InsertFMFileInfo info = (QlAndQQInterface.InsertFMFileInfo) paras[0];
					onFileTransfer(info);
					break;
				}
				case 5: {
					// Unboxing here throws NullPointerException if the argument is null.
					boolean value = (Boolean) paras[0];
					onBooleanValue(value);
					break;
				}
				case 6: {
					onBackground();
					break;
				}
				case 7: {
					onForeground();
					break;
				}
				case 8: {
					String k = (String) paras[0];
					String v = (String) paras[1];
					onStringPair(k, v);
					break;
				}
				case 9: {
					Bundle bundle = (Bundle) paras[0];
					onBundle(bundle);
					break;
				}
				case NOTIFY_PROGRESS: {
					int status = (Integer) paras[0];
					onIntValue(status);
					break;
				}
			}
		}
	}

	/** 是否收到文件的标志. */
	private boolean						hasUnreadFile;

	/**
	 * Set from outside through the static setExtraBundle. stopWork clears it, so readers of
	 * getExtraBundle see null after a stop.
	 */
	private Bundle						extraBundle;

	/**
	 * Created before the constructor body runs, because the constructor hands this listener
	 * straight to the engine.
	 */
	private QlinkLogicEngineListenser   logicEngineListener      = new EngineListener(this);

	private BroadcastReceiver			screenStateReceiver		= new ScreenStateReceiver(this);

	private BroadcastReceiver			selectFileReceiver		= new FileSelectReceiver(this);

	/**
	 * The dialog currently shown. showFinishDialog builds a new one only while this is null, and
	 * dismissDialog and the static setDialog reset it.
	 */
	private QQCustomDialog	dialog;

	/**
	 * Separate channel from the main Observable, so DlgListener instances never receive Cb
	 * payloads and the reverse holds too.
	 */
	private ChangeNotifier				dlgObservable				= new ChangeNotifier();

	/** 静态访问方法. */
	public static int getSendStatus(QlinkLoyalObs obs) {
		// The static accessors give helper classes access to private state and to the protected
		// setChanged of java.util.Observable.
		return obs.sendStatus;
	}

	public static int setSuccessCount(QlinkLoyalObs obs, int count) {
		obs.successCount = count;
		return count;
	}

	public static Bundle setExtraBundle(QlinkLoyalObs obs, Bundle bundle) {
		obs.extraBundle = bundle;
		return bundle;
	}

	public static QQCustomDialog setDialog(QlinkLoyalObs obs, QQCustomDialog dialog) {
		obs.dialog = dialog;
		return dialog;
	}

	public static QlinkAppInterface getAppInterface(QlinkLoyalObs obs) {
		return obs.appInterface;
	}

	public static QlAndQQInterface.WorkState getWorkStateOf(QlinkLoyalObs obs) {
		return obs.workState;
	}

	public static void markChanged(QlinkLoyalObs obs) {
		// notifyObservers on this Observable sends only after setChanged, so outside code must
		// call one of these change markers before it notifies.
		obs.setChanged();
	}

	public static void callNormalFinish(QlinkLoyalObs obs, boolean inQlink) {
		obs.doSomeThingOnNormalFinish(inQlink);
	}

	public static boolean isInTransPageOf(QlinkLoyalObs obs) {
		return obs.inTransPage;
	}

	public static int setSendStatus(QlinkLoyalObs obs, int status) {
		obs.sendStatus = status;
		return status;
	}

	public static String getTag() {
		return TAG;
	}

	public static void touchChanged(QlinkLoyalObs obs) {
		obs.setChanged();
	}

	public static boolean isInSearchPageOf(QlinkLoyalObs obs) {
		return obs.inSearchPage;
	}

	public static void flagChanged(QlinkLoyalObs obs) {
		obs.setChanged();
	}

	public static boolean isInQlinkPageOf(QlinkLoyalObs obs) {
		return obs.inQlinkPage;
	}

	public static void noteChanged(QlinkLoyalObs obs) {
		obs.setChanged();
	}

	public static boolean isWorkEndedOf(QlinkLoyalObs obs) {
		return obs.isWorkEnded();
	}

	public QlinkLoyalObs(QlinkAppInterface appInterface) {
		this.appInterface = appInterface;
		/** 加入xEngin监听器. */
		appInterface.getLogicEngine().addObserver(logicEngineListener);

		//create a keeper
		QlinkLiveManager liveManager = appInterface.getLiveManager();
		// The lock comes from the live manager under a fixed name, and acquireKeepLock and
		// releaseKeepLock use it later.
		keepLock = liveManager.newLock("_KeepLockOfLocalFileBrowser_");
		keepLock.setRefCounted(false);

		//register screen on/off state receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		// Both receivers are registered with a permission string, so only senders holding that
		// permission can deliver to them. onDestroy unregisters them.
		appInterface.getBaseApp().registerReceiver(screenStateReceiver, filter, "com.qidian.permission", null);

		//register select_file_over receiver
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.tencent.qlink.selectfileover");
		appInterface.getBaseApp().registerReceiver(selectFileReceiver, filter2, "com.qidian.permission", null);
	}

	/**
	 * Undoes what the constructor set up: the engine observer and the receivers, the avatar
	 * receiver included.
	 */
	public void onDestroy() {
		// Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a second call to this method fails at that point.
		Log.i(TAG, Log.LEVEL, "UI_LOG: onDestroy");
		appInterface.getLogicEngine().deleteObserver(logicEngineListener);
		appInterface.getBaseApp().unregisterReceiver(screenStateReceiver);
		appInterface.getBaseApp().unregisterReceiver(selectFileReceiver);
		unregisterAvatarReceiver();
	}
	
	public void	refreshUnreadFlag() {
		// Reads the persisted unread flag for the current account. setHasUnreadFile writes it
		// back, so the flag survives a new instance.
		hasUnreadFile = QlinkHelper.isUnreadFileRecved(appInterface.getAccount());
		Log.i(TAG, Log.LEVEL, "UI_LOG: init.  mHasRecvFileUnreadFlag:" + hasUnreadFile);
	}
	
	public void acquireKeepLock() {
		Log.i(TAG, Log.LEVEL, "<LiveKeeper> acquireKeepLockOfLocalFileBrowser...");
		keepLock.acquire();
	}

	public void releaseKeepLock() {
		Log.i(TAG, Log.LEVEL, "<LiveKeeper> releaseKeepLockOfLocalFileBrowser...");
		keepLock.release();
	}

	public String getPeerDisplayName() {
		// A null peer uin is looked up as 0. A non-numeric uin throws NumberFormatException from
		// Long.valueOf.
		long peerLong = (workState.mPeerUin != null) ? Long.valueOf(workState.mPeerUin) : 0L;
		String nickName = appInterface.getLogicEngine().getNickName(peerLong);
		// The engine may return the uin itself as the nick. In that case, or when it returns null,
		// the per-uin cache is tried, and the cache falls back to the uin string.
		if (nickName == null || nickName.equalsIgnoreCase(workState.mPeerUin)) {
			nickName = appInterface.getLoyalObs().getNickOf(workState.mPeerUin);
		}
		return nickName;
	}

	public QlAndQQInterface.WorkState getWorkState() {
		return this.workState;
	}

	public void updateWorkState(QlAndQQInterface.WorkState wstate) {
		// Each differing field is copied into the shared workState and logged. The whole state is
		// forwarded to the proxy once, at the end, only if at least one field changed.
		boolean	changed = false;
		if (workState.mForIphone != wstate.mForIphone) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mForIphone: " + workState.mForIphone + " -> " + wstate.mForIphone);
			workState.mForIphone = wstate.mForIphone;
			changed = true;
		}
		if (workState.mWorking != wstate.mWorking) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mWorking: " + workState.mWorking + " -> " + wstate.mWorking);
			workState.mWorking = wstate.mWorking;
			changed = true;
		}
		if (workState.mMode != wstate.mMode) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mMode: " + workState.mMode + " -> " + wstate.mMode);
			workState.mMode = wstate.mMode;
			changed = true;
		}
		if (workState.mState != wstate.mState) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mState: " + workState.mState + " -> " + wstate.mState);
			workState.mState = wstate.mState;
			changed = true;
		}
		if (workState.mTransferingCount != wstate.mTransferingCount) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mTransferingCount: " + workState.mTransferingCount + " -> " + wstate.mTransferingCount);
			workState.mTransferingCount = wstate.mTransferingCount;
			changed = true;
		}
		// Nick and uin compare null-safely and ignore case. null to "A" and "A" to null count as
		// changes, and "Alice" to "alice" does not.
		if (workState.mPeerNick == null) {
			if (wstate.mPeerNick != null) {
				Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + wstate.mPeerNick);
				workState.mPeerNick = wstate.mPeerNick;
				changed = true;
			}
		} else if (wstate.mPeerNick == null) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + wstate.mPeerNick);
			workState.mPeerNick = wstate.mPeerNick;
			changed = true;
		} else if (!workState.mPeerNick.equalsIgnoreCase(wstate.mPeerNick)) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + wstate.mPeerNick);
			workState.mPeerNick = wstate.mPeerNick;
			changed = true;
		}
		if (workState.mPeerUin == null) {
			if (wstate.mPeerUin != null) {
				Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + wstate.mPeerUin);
				workState.mPeerUin = wstate.mPeerUin;
				changed = true;
			}
		} else if (wstate.mPeerUin == null) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + wstate.mPeerUin);
			workState.mPeerUin = wstate.mPeerUin;
			changed = true;
		} else if (!workState.mPeerUin.equalsIgnoreCase(wstate.mPeerUin)) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + wstate.mPeerUin);
			workState.mPeerUin = wstate.mPeerUin;
			changed = true;
		}
		if (changed) {
			Bundle bundle = new Bundle();
			// The same shared workState object is put into the bundle, not a copy made here.
			bundle.putSerializable("wstate", workState);
			QlinkProxyForQQ.getInstance().sendWorkState(bundle);
		}
	}

	public void setInTransPage(boolean inTransPage) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: inTransPage: " + this.inTransPage + " -> " + inTransPage);
		this.inTransPage = inTransPage;
		// Only entering a page updates pageMode. Leaving it keeps the last mode.
		if (inTransPage) {
			pageMode = PAGE_TRANS;
		}
	}

	public boolean isInTransPage() {
		return inTransPage;
	}

	public void setInQlinkPage(boolean inQlinkPage) {
		this.inQlinkPage = inQlinkPage;
	}

	public void setInSearchPage(boolean inSearchPage) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: inSearchPage: " + this.inSearchPage + " -> " + inSearchPage);
		this.inSearchPage = inSearchPage;
		if (inSearchPage) {
			pageMode = PAGE_SEARCH;
		}
	}

	public boolean isInSearchPage() {
		return inSearchPage;
	}

	public int getPageMode() {
		return pageMode;
	}

	public void setInDefaultPage(boolean inDefaultPage) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: inDefaultPage: " + this.inDefaultPage + " -> " + inDefaultPage);
		this.inDefaultPage = inDefaultPage;
		if (inDefaultPage) {
			pageMode = PAGE_DEFAULT;
		}
	}

	public boolean isInDefaultPage() {
		return inDefaultPage;
	}

	public void setInReadySendPage(boolean inReadySendPage) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: inReadySendPage: " + this.inReadySendPage + " -> " + inReadySendPage);
		this.inReadySendPage = inReadySendPage;
		if (inReadySendPage) {
			pageMode = PAGE_READY_SEND;
		}
	}

	public boolean isInReadySendPage() {
		return inReadySendPage;
	}

	public void onUserInfoChanged(QlAndQQInterface.UserInfo info) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: setUserInfo: uin:" + QlinkAppUtil.formatUin(info.uin) + " nick:" + info.nick + " isFriend:" + info.isFriend);
		// A nick equal to the uin, ignoring case, is not cached, so an existing real nick is not
		// overwritten by a placeholder. The friend flag is always stored.
		if (info.nick != null && !info.nick.equalsIgnoreCase(info.uin)) {
			setNickOf(info.uin, info.nick);
		}
		setIsMyFriend(info.uin, info.isFriend);
		setChanged();
		// Payload follows the Cb format: code 2 with the UserInfo as the only argument.
		notifyObservers(new Object[] { 2, new Object[]{info} });
	}

	public void onDialogClick(QlAndQQInterface.DailogClickInfo info) {
		boolean bNotify = false;
		switch (info.type) {
			// Type 4 stops work and also notifies observers with code 3. Types 7, 8 and 9 never
			// notify.
			case 4: {
				bNotify = true;
				stopWork();
				break;
			}
			case 7: {
				bNotify = false;
				stopWork();
				break;
			}
			case 8: {
				bNotify = false;
				// Type 8 stops work only when the engine has no active tasks and the transfer page
				// is showing.
				if (appInterface.getLogicEngine().getActiveTaskCount() == 0 && inTransPage) {
					stopWork();
				}
				break;
			}
			// Type 9 dismisses the dialog directly on the main thread, and from any other thread
			// posts an ObsRefreshTask to the main looper. No break follows, so control reaches the
			// default case, which only breaks.
			case 9:{
				Looper mainLooper = Looper.getMainLooper();
				Thread currThread = Thread.currentThread();
				if (currThread != mainLooper.getThread()) {
					new Handler(mainLooper).post(new ObsRefreshTask(this));
				}else{
					dismissDialog();
				} 
			}
			default: {
				break;
			}
		}
		Log.i(TAG, Log.LEVEL, "UI_LOG: onStandardDialogClick. type:" + info.type + " bInTransPage false bNotify:" + bNotify + " mInTransPage:"
				+ inTransPage);
		if (bNotify) {
			setChanged();
			notifyObservers(new Object[] { 3, new Object[] {info} });
		}
	}

	public void notifyIntValue(int para) {
		setChanged();
		notifyObservers(new Object[] { NOTIFY_PROGRESS, new Object[] { para } });
	}

	public void prepareSend(int pairKey, String apPlusCode, String ssid, boolean prepareAsNew) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: pepareSend.  pairKey:" + pairKey + " ssid:" + ssid + " rePepare:"
				+ prepareAsNew);
		// The state is marked working in MODE_SEND before the engine call. Peer and transfer count
		// carry over from the current state, and the iPhone flag becomes false.
		QlAndQQInterface.WorkState mWorkState = getWorkState();
		// Marks the work as started in MODE_SEND before the engine call. Peer and transfer
		// count carry over.
		updateWorkState(new QlAndQQInterface.WorkState(true, STATE_DEFAULT_FLAG, mWorkState.mPeerUin, mWorkState.mPeerNick, MODE_SEND,
				mWorkState.mTransferingCount, false));
		// prepareAsNew selects the engine's re-prepare entry point. Both calls take the same
		// pairKey and ssid.
		if (prepareAsNew) {
			appInterface.getLogicEngine().rePrepareSend(pairKey, ssid);
		} else {
			appInterface.getLogicEngine().prepareSend(pairKey, ssid);
		}
	}

	public void startSend(boolean forIphone, String strUin, String strNick) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: startSend. peerUin: " + strUin + " peerNick:" + strNick + " forIphone:" + forIphone);
		// The engine is called first, then the state moves to STATE_START_SEND with the current
		// mode kept. strUin must parse as a long, or NumberFormatException is thrown before any
		// state changes.
		appInterface.getLogicEngine().startSend(Long.valueOf(strUin));
		QlAndQQInterface.WorkState mWorkState = getWorkState();
		updateWorkState(new QlAndQQInterface.WorkState(true, STATE_START_SEND, strUin, strNick, mWorkState.mMode, mWorkState.mTransferingCount, forIphone));
	}

	public void startRecv(String strUin, String strNick, boolean forIphone, int pairKey, String ssid) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: startRecv. peerUin: " + strUin + " peerNick:" + strNick + " forIphone:" + forIphone + " ssid:" + ssid);
		// forIphone chooses the engine entry point and is also stored in the new state.
		if (forIphone) {
			appInterface.getLogicEngine().startRecvForIphone(pairKey, ssid);
		} else {
			appInterface.getLogicEngine().startRecv(pairKey, ssid);
		}
		QlAndQQInterface.WorkState mWorkState = getWorkState();
		// Receiving sets MODE_RECV and resets the state to STATE_DEFAULT_FLAG.
		updateWorkState(new QlAndQQInterface.WorkState(true, STATE_DEFAULT_FLAG, strUin, strNick, MODE_RECV, mWorkState.mTransferingCount, forIphone));
	}

	public void stopWork() {
		Log.i(TAG, Log.LEVEL, "UI_LOG: stop work: ");
		// Must run before the engine stop and before the state reset, because recordMsgsOnStop
		// reads the current mode, state and transfer messages.
		recordMsgsOnStop();
		appInterface.getLogicEngine().stopWork();
		sendStatus = STATE_IDLE;
		QlinkProxyForQQ.getInstance().setTransferType(STATE_IDLE);
		setNeedPromptSaveToAlbum(true);
		QlAndQQInterface.WorkState mWorkState = getWorkState();
		// Resets to idle with no peer and a transfer count of 0, but keeps mForIphone. Because the
		// values change, updateWorkState forwards the idle state to the proxy.
		updateWorkState(new QlAndQQInterface.WorkState(false, STATE_DEFAULT_FLAG, null, null, STATE_IDLE, 0, mWorkState.mForIphone));
		this.extraBundle = null;
		QlinkProxyForQQ.getInstance().notifyWorkStopped(1);
	}
	
	private boolean isWorkEnded() {
		// PAUSED counts as ended along with FINISHED and STOPPED. WORKING and ABORTED do not.
		return (STATE_FINISHED == getWorkState().mState || STATE_STOPPED == getWorkState().mState || STATE_PAUSED == getWorkState().mState);
	}

	public void onRunningBackground() {
		Log.i(TAG, Log.LEVEL, "UI_LOG: onRunningBackground. isBackground_Pause:" + appInterface.isBackground_Pause + " isBackground_Stop:"
				+ appInterface.isBackground_Stop);
		setChanged();
		// Code 6 carries an empty argument array, and Cb.dispatch reads nothing from it.
		notifyObservers(new Object[] { 6, new Object[] {} });
	}

	public void onRunningForeground() {
		Log.i(TAG, Log.LEVEL, "UI_LOG: onRunningForeground. isBackground_Pause:" + appInterface.isBackground_Pause + " isBackground_Stop:"
				+ appInterface.isBackground_Stop);
		setChanged();
		notifyObservers(new Object[] { 7, new Object[] {} });
	}

	/**
	 * 获取联系人头像路径：
	 * <ul>
	 * <li>优先从<code>QQ</code>那获得头像；</li>
	 * <li>其次从本地缓存里面获得；</li>
	 * <li>最后从qlink逻辑层获得，均无效时返回null.</li>
	 * </ul>
	 */
	public String getContactHead(String uin) {
		// Sources are tried in order. Each result is kept only if the file exists, so a cached
		// path to a deleted file falls through to the next source.
		String headPath = QQAppInterface.getFaceFilePath(uin);
		if (FileUtil.fileExists(headPath)) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: getContactHead from qq. setHeadd uin:" + QlinkAppUtil.formatUin(uin));
		} else {
			headPath = getHeadOf(uin);
			if (FileUtil.fileExists(headPath)) {
				Log.i(TAG, Log.LEVEL, "UI_LOG: getContactHead from cache. setHeadd uin:" + QlinkAppUtil.formatUin(uin));
			} else {
				// Reached only after the first two sources fail. It parses uin as a long, so a
				// non-numeric uin throws here.
				headPath = appInterface.getLogicEngine().getHeadPath(Long.valueOf(uin));
				if (FileUtil.fileExists(headPath)) {
					Log.i(TAG, Log.LEVEL, "UI_LOG: getContactHead from qlinklogic. setHeadd uin:" + QlinkAppUtil.formatUin(uin));
				} else {
					headPath = null;
				}
			}
		}
		return headPath;
	}

	public void fetchAvatarAsync(String uin) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: fetchAvatarAsync head of " + uin);
		// The receiver is registered once and reused for later fetches. After
		// unregisterAvatarReceiver the next fetch registers a new one.
		if (avatarReceiver == null) {
			avatarReceiver = QlinkUtil.registerAvatarReceiver(appInterface.getBaseApp(), new AvatarCallbackHandler(this));
		}
		ArrayList<String> unhitTask = new ArrayList<String>();
		// The fetch helper takes a list, and here it always gets a single uin.
		unhitTask.add(uin);
		QlinkUtil.fetchAvatars(appInterface, unhitTask);
	}

	public void unregisterAvatarReceiver() {
		// Null-guarded, so calling this again or before any fetch does nothing.
		if (avatarReceiver != null) {
			appInterface.getBaseApp().unregisterReceiver(avatarReceiver);
			avatarReceiver = null;
		}
	}

	public Bundle getExtraBundle() {
		return extraBundle;
	}

	public void setHeadOf(String uin, String headPath) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: setHeadOf: uin:" + QlinkAppUtil.formatUin(uin) + " headPath:" + headPath);
		// The entry is created lazily, as in setNickOf and setIsMyFriend, so any of the three
		// setters may create it.
		ContactInfo contactInfo = contactInfoMap.get(uin);
		if (contactInfo == null) {
			contactInfo = new ContactInfo();
			contactInfoMap.put(uin, contactInfo);
		}
		contactInfo.headPath = headPath;
	}

	public String getHeadOf(String uin) {
		ContactInfo contactInfo = contactInfoMap.get(uin);
		// An unknown uin or an entry without a head gives null.
		return (contactInfo != null) ? contactInfo.headPath : null;
	}

	public void setNickOf(String uin, String nick) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: setNickOf: uin:" + QlinkAppUtil.formatUin(uin) + " nick:" + nick);
		ContactInfo contactInfo = contactInfoMap.get(uin);
		if (contactInfo == null) {
			contactInfo = new ContactInfo();
			contactInfoMap.put(uin, contactInfo);
		}
		contactInfo.nick = nick;
	}

	public String getNickOf(String uin) {
		ContactInfo contactInfo = contactInfoMap.get(uin);
		// Falls back to the uin itself, so getNickOf("123") returns "123" when no nick is cached.
		return (contactInfo != null && contactInfo.nick != null) ? contactInfo.nick : uin;
	}

	public void setIsMyFriend(String uin, boolean isFriend) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: setIsMyFriend: uin:" + QlinkAppUtil.formatUin(uin) + " isFriend:" + isFriend);
		ContactInfo contactInfo = contactInfoMap.get(uin);
		if (contactInfo == null) {
			contactInfo = new ContactInfo();
			contactInfoMap.put(uin, contactInfo);
		}
		contactInfo.isFriend = isFriend;
	}

	public boolean isMyFriend(String uin) {
		ContactInfo contactInfo = contactInfoMap.get(uin);
		// An unknown uin reads as not a friend.
		return (contactInfo != null) ? contactInfo.isFriend : false;
	}

	public void onFileTransferSuccess(QlAndQQInterface.InsertFMFileInfo info) {
		if (info != null) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: handleFileTransferSucess. bSend: " + info.bSend + " sessionid:" + info.sessionId);
			// Only received files are handled. For sent files nothing is stored and no observer is
			// notified.
			if (!info.bSend) {
				// The file type is derived from the path and written back into info before
				// observers see it. Only types 0 and 2 trigger a media scan.
				info.fileType = FileManagerUtil.getFileType(info.filePath);
				if (info.fileType == 0 || 2 == info.fileType) {
					QlinkUtil.scanMediaFile(appInterface.getBaseApp(), info.filePath, info.fileType);
				}
				// The unread flag is persisted before observers get code 4, so a callback that
				// reads hasUnreadFile already sees true.
				setHasUnreadFile(true);
				setChanged();
				notifyObservers(new Object[] { 4, new Object[] { info } });
			}
		}
	}

	public void setHasUnreadFile(boolean hasUnreadFile) {
		this.hasUnreadFile = hasUnreadFile;
		// Writes the flag through for the current account. refreshUnreadFlag reads it back.
		QlinkHelper.setUnreadFileRecved(appInterface.getAccount(), hasUnreadFile);
	}

	public boolean hasUnreadFile() {
		return hasUnreadFile;
	}

	public boolean isScreenOn() {
		boolean isOn = QlinkUIUtil.isScreenOn(appInterface.getBaseApp().getApplicationContext());
		Log.i(TAG, Log.LEVEL, "UI_LOG: isScreenOn? " + isOn);
		return isOn;
	}

	public RecordInfoOnStop getRecordInfoOnStop() {
		return recordInfoOnStop;
	}

	private void recordMsgsOnStop() {
		// Records only when the state has left STATE_DEFAULT_FLAG and the mode is not MODE_SEND,
		// the sending mode used by prepareSend.
		if (STATE_DEFAULT_FLAG != workState.mState && workState.mMode != MODE_SEND) {
			// The snapshot is cleared before the engine is queried. A null message list therefore
			// leaves it empty with zero totals, not with stale data.
			recordInfoOnStop.recordedMsgs.clear();
			recordInfoOnStop.totalSize = 0L;
			recordInfoOnStop.averageSpeed = 0L;
			recordInfoOnStop.successCount = 0;
			recordInfoOnStop.pendingCount = 0;
			List<QlinkMessage> pendingMsgs = appInterface.getLogicEngine().getTransferMessages();
			if (pendingMsgs != null) {
				recordInfoOnStop.totalSize = appInterface.getLogicEngine().getTotalSize();
				recordInfoOnStop.averageSpeed = appInterface.getLogicEngine().getAverageSpeed();
				recordInfoOnStop.pendingCount = appInterface.getLogicEngine().getPendingCount();
				// successCount is whatever the static setSuccessCount last stored, not a count
				// taken from the engine.
				recordInfoOnStop.successCount = successCount;
				recordInfoOnStop.recordedMsgs.addAll(pendingMsgs);
				Log.i(TAG, Log.LEVEL, "UI_LOG: reRecordMsgsOnStop size:" + pendingMsgs.size() + " mJsSm:" + recordInfoOnStop.totalSize + " mPjSpeed:"
						+ recordInfoOnStop.averageSpeed + " mSucCount:" + recordInfoOnStop.successCount);
			}
		} else {
			Log.i(TAG, Log.LEVEL, "UI_LOG: reRecordMsgsOnStop not record. mWorkMode:" + workState.mMode + " mWorkState:" + workState.mState);
		}
	}

	private void doSomeThingOnNormalFinish(boolean inQlink) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: doSomeThingOnNormalFinish. inQlinkPage:" + inQlink);
		boolean needStop;
		// inQlink is the caller's argument, while inQlinkPage is the field. Outside qlink a stop
		// is always scheduled. Inside it, a stop is scheduled when the app is in the background
		// off the qlink page or the screen is off.
		if (!inQlink) {
			needStop = true;
		} else {
			needStop = (appInterface.isInBackground() && !inQlinkPage) || !appInterface.getLoyalObs().isScreenOn();
		}
		// The finish notice is skipped while the transfer or search page is showing. Whether a
		// stop is scheduled does not depend on this.
		if (!inTransPage && !inSearchPage) {
			notifyQQNormalFinish();
		}
		if (needStop) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: doSomeThingOnNormalFinish. need to stop and start stop timer:");
			// The stop task runs after 10 * 1000 ms, which is 10 seconds. new Handler() binds to
			// the calling thread's looper, so this must be called from a thread that has one.
			new Handler().postDelayed(new StopTimerTask(this), 10 * 1000);
		}
	}

	/** 接收或发送完成后，通知qq进行一些完成提示用户的操作. */
	private void notifyQQNormalFinish() {
		// The count and both sizes are read from the engine when this runs, not from the snapshot
		// in recordInfoOnStop.
		int transCount = appInterface.getLogicEngine().getTransferCount();
		long bytes = appInterface.getLogicEngine().getAverageSpeed();
		String averageSpeedText = QlinkUtil.formatSizeValue(bytes) + QlinkUtil.getSizeUnit(bytes) + "/s";
		// bytes is reused. It first holds the average speed, formatted with a "/s" suffix, and then
		// the total size.
		bytes = appInterface.getLogicEngine().getTotalSize();
		String totalSizeText = QlinkUtil.formatSizeValue(bytes) + QlinkUtil.getSizeUnit(bytes);
		String strNick = null;

		// Without a peer uin no dialog is launched and the values computed above are only dropped.
		if (workState.mPeerUin == null) {
			Log.i(TAG, Log.LEVEL, "UI_LOG: notifyQQNormalFinish. but peerUin=null");
		} else {
			// Falls back to the cached nick when the engine has none, and the cache in turn falls
			// back to the uin.
			strNick = appInterface.getLogicEngine().getNickName(Long.valueOf(workState.mPeerUin));
			if (strNick == null) {
				strNick = this.getNickOf(workState.mPeerUin);
			}
			Log.i(TAG, Log.LEVEL, "UI_LOG: notifyQQNormalFinish. show finish dailog. mWorkMode:" + workState.mMode + " uin:"
					+ QlinkAppUtil.formatUin(workState.mPeerUin) + " strNick:" + strNick + " transCunt:" + transCount + " strJSm:" + totalSizeText
					+ " strPjSpeed:" + averageSpeedText);
			Intent intent = new Intent(appInterface.getBaseApp().getApplicationContext(), QlinkStandardDialogActivity.class);
			// The activity is started from the application context, not from an activity, so it
			// needs FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// param_send is true only for MODE_SEND.
			intent.putExtra("param_send", (workState.mMode == MODE_SEND));
			intent.putExtra("param_uin", workState.mPeerUin);
			intent.putExtra("param_nick", strNick);
			intent.putExtra("param_transcount", transCount);
			intent.putExtra("param_jsliuliang", totalSizeText);
			intent.putExtra("param_pjspeed", averageSpeedText);
			intent.putExtra("str_type", 8);
			appInterface.getBaseApp().startActivity(intent);
		}

	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setNeedPromptSaveToAlbum(boolean needPromptSaveToAlbum) {
		Log.i(TAG, Log.LEVEL, "UI_LOG: setNeedPromptSavaToAlbum: " + this.needPromptSaveToAlbum + " -> " + needPromptSaveToAlbum);
		this.needPromptSaveToAlbum = needPromptSaveToAlbum;
	}

	public boolean isNeedPromptSaveToAlbum() {
		return needPromptSaveToAlbum;
	}

	public void notifyBundle(Bundle bundle) {
		setChanged();
		notifyObservers(new Object[] { 9, new Object[] { bundle } });
	}

	public void setHasPendingSave(boolean hasPendingSave) {
		this.hasPendingSave = hasPendingSave;
	}

	public boolean hasPendingSave() {
		return hasPendingSave;
	}

	/**
	 * 对话框监听器. 根据需要重写方法
	 * 
	 */
	public static class DlgListener implements Observer {
		/**
		 * Called for code 1 with the first two Integer arguments.
		 */
		public void onInt(int i) {
		}

		/**
		 * Called for code 2 with the first Integer argument.
		 */
		public void onIntPair(int i, int j) {
		}

		@Override
		public void update(Observable observable, Object data) {
			// Same envelope as Cb: Object[]{Integer code, Object[] args}. Unknown codes are
			// ignored, and unlike Cb this runs on the caller's thread.
			Object arr[] = (Object[]) data;
			final int arg = (Integer) arr[0];
			arr = (Object[]) arr[1];
			switch (arg) {
				case 1: {
					onIntPair(((Integer) arr[0]).intValue(), ((Integer) arr[1]).intValue());
					break;
				}
				case 2: {
					onInt(((Integer) arr[0]).intValue());
					break;
				}
			}
		}
	}

	public void addDlgListener(DlgListener listener) {
		dlgObservable.addObserver(listener);
	}

	public void removeDlgListener(DlgListener listener) {
		dlgObservable.deleteObserver(listener);
	}

	public void notifyDlgListeners(int arg, Object data) {
		// data becomes the inner argument array, so DlgListener needs it to be an Object[] of
		// Integers, for example new Object[]{3, 5} with code 1.
		dlgObservable.notifyObservers(new Object[] { arg, data });
	}

	/** 发送结束工作进行中的对话框提示的广播. */
	public void sendFinishWorkingBroadcast() {
		Intent finishIntent = new Intent("com.tencent.qlink.finishworkingdlg");
		// Sent with the permission string, so only receivers holding that permission get it.
		appInterface.getBaseApp().sendBroadcast(finishIntent, "com.qidian.permission");
	}

	/** 发送结束对话框的广播. */
	public void sendFinishBroadcast() {
		Intent finishIntent = new Intent("com.tencent.qlink.finishdlg");
		appInterface.getBaseApp().sendBroadcast(finishIntent, "com.qidian.permission");
	}

	/**
	 * 显示停止工作的对话框.
	 *
	 * @param onPositiveListener 发送模式下左操作按键
	 * @param onNegativeListener 发送模式下右操作按键
	 * @param confirmListener 接收模式下的确认按键
	 */
	public void showFinishDialog(QlinkBaseActivity effectContext, DialogInterface.OnClickListener onPositiveListener,
			DialogInterface.OnClickListener onNegativeListener, DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnDismissListener dismissListener) {
		// A second call while a dialog is still set does nothing, so a new dialog appears only
		// after dismissDialog or the static setDialog clears the field.
		if (effectContext != null && dialog == null) {
			String broadCastInfo = "";
			// The peer name is resolved before the mode check and embedded into the message text.
			String nickName = getPeerDisplayName();
			// MODE_SEND gets two buttons with separate listeners. MODE_RECV gets a
			// single confirm listener, with the same label on both buttons. Any other mode shows
			// no dialog.
			if (getWorkState().mMode == QlinkLoyalObs.MODE_SEND) {
				broadCastInfo = effectContext.getResources().getString(R.string.qlink_finish_send_prefix)
						+ nickName
						+ effectContext.getResources().getString(R.string.qlink_finish_send_suffix);
				dialog = DialogUtil.createCustomDialog(effectContext, 230,
						effectContext.getResources().getString(R.string.qlink_finish_title),
						broadCastInfo,
						effectContext.getResources().getString(R.string.qlink_finish_send_end),
						effectContext.getResources().getString(R.string.qlink_finish_send_stay),
						onPositiveListener, onNegativeListener);
			} else if (getWorkState().mMode == QlinkLoyalObs.MODE_RECV) {
				broadCastInfo = nickName + effectContext.getResources().getString(R.string.qlink_finish_recv_suffix);
				// The receive dialog passes confirmListener for the first button and null for the
				// second, even though both buttons carry the same label.
				dialog = DialogUtil.createCustomDialog(effectContext, 230,
						effectContext.getResources().getString(R.string.qlink_finish_title),
						broadCastInfo,
						effectContext.getResources().getString(R.string.qlink_finish_recv_ok),
						effectContext.getResources().getString(R.string.qlink_finish_recv_ok),
						confirmListener, null);
			}
			// In any mode other than send or receive no dialog is built, so nothing is shown or
			// wrapped.
			if (dialog != null) {
				// The caller's dismiss listener is passed on wrapped in a DismissListenerWrapper
				// together with this instance.
				dialog.setOnDismissListener(new DismissListenerWrapper(this, dismissListener));
				dialog.show();
			}
		}
	}

	/** 关闭对话框. */
	public void dismissDialog() {
		if (dialog != null) {
			// The field is cleared right after the dismiss so that showFinishDialog can build a
			// new dialog.
			dialog.dismiss();
			dialog = null;
		}
	}

	/** 查看第一条类型为123的消息：没有时返回0，有时返回1，其状态为-1时返回2. */
	public int getPendingMsgState() {
		int status = 0;
		List<QlinkMessage> messages = appInterface.getLogicEngine().getTransferMessages();
		if (messages != null && messages.size() != 0) {
			// Only the first message of type 123 decides the result. Example: types [5, 123 with
			// status -1, 123 with status 0] give 2, and the later message is never looked at.
			for (QlinkMessage msg : messages) {
				if (123 == msg.getMsgType()) {
					status = 1;
					if (-1 == msg.getStatus()) {
						status = 2;
					}
					break;
				}
			}
		} else {
			status = 0;
		}
		return status;
	}

}

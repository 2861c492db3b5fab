/*
 * Serves as the application interface for this process. Constructing it sets the static instance
 * and runs a startup step at once. The logic engine, live manager and observer are each created
 * lazily under one shared lock. onCreate registers the kick and exit receivers, starts the proxy
 * and starts the live manager's release timer. Exit tokens are a double MD5 of the exit action,
 * the current minute and a process list; a token is accepted for the current or the previous
 * minute. scheduleExit stops listening for account events and posts a ProcessKillRunnable 900 ms
 * later.
 */
package com.tencent.qlink.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;

import com.tencent.common.app.AppInterface;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.common.config.AppSetting;
import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.mobileqq.persistence.EntityManagerFactory;
import com.tencent.mobileqq.startup.director.StartupDirector;
import com.tencent.mobileqq.startup.step.Step;
import com.tencent.mobileqq.utils.TimeFormatterUtils;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.MD5;

import java.util.ArrayList;

import mqq.app.Constants;

import unnamed.AccountChangeReceiver;
import unnamed.ProcessExitReceiver;
import unnamed.ProcessKillRunnable;

public class QlinkAppInterface extends AppInterface {

    private static final String TAG = "QlinkAppInterface";

    private static final String EXIT_ACTION = "com.tencent.process.exit";

    private QlinkLogicEngine logicEngine;
    private QlinkLoyalObs loyalObs;
    private QlinkLiveManager liveManager;
    private BroadcastReceiver exitReceiver = new ProcessExitReceiver(this);
    private BroadcastReceiver kickReceiver = new AccountChangeReceiver(this);

    /**
     * Set by every constructor call, so it refers to the most recently built interface.
     */
    public static QlinkAppInterface instance;

    /**
     * Guards lazy creation of the three helpers so concurrent first calls share one instance.
     */
    private Object lock = new Object();

    private String version = "Qlink_1.0";

    /**
     * Updated only by the foreground and background callbacks below.
     */
    private boolean inBackground;




    public QlinkAppInterface(BaseApplicationImpl app, String currentAccountUin) {
        super(app, currentAccountUin);
        instance = this;
        initStartup();
    }

    /**
     * 逻辑引擎
     *
     * @return QlinkLogicEngine
     */
    public QlinkLogicEngine getLogicEngine() {
        // The same check-then-create under the lock is used for the live manager and the observer.
        synchronized (lock) {
            if (logicEngine == null) {
                logicEngine = new QlinkLogicEngine(this);
            }
            return logicEngine;
        }
    }

    public QlinkLiveManager getLiveManager() {
        synchronized (lock) {
            if (liveManager == null) {
                liveManager = new QlinkLiveManager(this);
            }
            return liveManager;
        }
    }

    public QlinkLoyalObs getLoyalObs() {
        synchronized (lock) {
            if (loyalObs == null) {
                loyalObs = new QlinkLoyalObs(this);
            }
            return loyalObs;
        }
    }

    public int getAppSetting() {
        return AppSetting.APP_ID;
    }

    public EntityManagerFactory getEntityFactory(String currentUin) {
        return null;
    }


    // runs the Qlink startup steps
    private void initStartup(){
        // Runs step 11 synchronously with a fresh StartupDirector, so startup finishes before the
        // constructor returns.
        Step.AmStepFactory.createStep(11, new StartupDirector(), null).step();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "QlinkApp  onCreate Ver[" + version + "]");
        super.onCreate(savedInstanceState);
        TimeFormatterUtils.init();
        registerKickReceiver();
        registerExitReceiver();
        QlinkProxyForQQ.getInstance().init(this.getBaseApp().getApplicationContext());
        getLoyalObs().refreshUnreadFlag();
        // Starting the live manager schedules its 60-second release task at once; only acquiring a
        // keep lock cancels it.
        getLiveManager().start();
        QlinkProxyForQQ.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "QlinkApp  onDestroy");
        // The observer is told before the superclass tears down.
        getLoyalObs().onDestroy();
        super.onDestroy();
    }

    public String getAccountName() {
        return getAccount();
    }

    public BaseApplication getBaseApp(){
        return this.app;
    }

    @Override
    protected void onRunningBackground() {
        super.onRunningBackground();
        inBackground = true;
        getLoyalObs().onRunningBackground();
    }

    @Override
    protected void onRunningForeground() {
        super.onRunningForeground();
        inBackground = false;
        getLoyalObs().onRunningForeground();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * 通过帐号，取出保存的昵称名称
     *
     * @param account
     * @return (1) 在保存的好友昵称信息中找到了，就返回名称 (2) 如果没找到，就返回传入的帐号
     */
    public String getNickName(String account) {
        // A null account gives null. Otherwise the saved nickname property wins when it is
        // non-empty, so an account "12345" with nothing saved returns "12345".
        String nickName = null;
        if (account == null) {
            return null;
        } else {
            nickName = account;
        }

        String nickNameSaved = getApplication().getProperty(
                Constants.PropertiesKey.nickName.toString() + account);
        if (nickNameSaved != null && nickNameSaved.length() != 0) {
            nickName = nickNameSaved;
        }
        return nickName;
    }

    private static String buildExitToken(ArrayList<String> processNames,
            boolean lastMinute) {
        // Builds the token for the current minute, or for the minute before when lastMinute is
        // true.
        Time now = new Time();
        now.setToNow();
        if (lastMinute) {
            // normalize carries minute -1 into the previous hour's 59 (and day, month, year)
            now.minute -= 1;
            now.normalize(true);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(EXIT_ACTION);
        // Time months are 0-based, hence the +1. The fields are appended without padding or
        // separators.
        builder.append(now.year).append(now.month + 1).append(now.monthDay);
        builder.append(now.hour);
        builder.append(now.minute);
        // A null list adds "null", and otherwise the list's toString is used, such as "[a, b]".
        builder.append(processNames == null ? "null" : processNames
                .toString());
        // The token is the MD5 of the inner MD5 followed by the plain string.
        return MD5.toMD5(MD5.toMD5(builder.toString()) + builder.toString());
    }

    private static boolean matchesExitToken(String token,
            ArrayList<String> allowProcesses) {
        // A null or empty token never matches.
        if (token == null || token.length() == 0) {
            return false;
        }
        // Both tokens are checked so that one built just before a minute boundary still matches
        // just after it.
        String thisMinuteToken = buildExitToken(allowProcesses, false);
        String lastMinuteToken = buildExitToken(allowProcesses, true);
        return token.equals(thisMinuteToken) || token.equals(lastMinuteToken);
    }

    public static boolean isAllowed(QlinkAppInterface qAppInterface, ArrayList allowProcesses) {
        return qAppInterface.isCurrentProcessAllowed(allowProcesses);
    }
    public static boolean isValidExitToken(String token, ArrayList allowProcesses) {
        return matchesExitToken(token, allowProcesses);
    }

    /**
     * A null or empty list allows every process; otherwise the current process name must be in it.
     */
    private boolean isCurrentProcessAllowed(ArrayList<String> allowProcesses) {
        if (allowProcesses == null || allowProcesses.size() == 0) {
            return true;
        }

        return allowProcesses.contains(getApplication().getProcessName());
    }

    public void scheduleExit() {
        // Unregistering is wrapped because it throws when the receiver is not registered; the kill
        // is still posted.
        try {
            app.unregisterReceiver(kickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThreadManager.getHandler().postDelayed(new ProcessKillRunnable(this),
               900L);
    }

    private void registerExitReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXIT_ACTION);
        // Only senders holding the given permission can deliver this broadcast.
        app.registerReceiver(exitReceiver, filter, "com.qidian.permission", null);
    }

    /**
     * Listens for account kick, this package's exit action, account change or expiry, logout and
     * login.
     */
    private void registerKickReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("mqq.qidian.intent.action.ACCOUNT_KICKED");
        filter.addAction("mqq.intent.action.EXIT_"
                + app.getPackageName());
        filter.addAction("mqq.intent.action.ACCOUNT_CHANGED");
        filter.addAction("mqq.intent.action.ACCOUNT_EXPIRED");
        filter.addAction("mqq.intent.action.LOGOUT");
        filter.addAction("mqq.intent.action.LOGIN");
        app.registerReceiver(kickReceiver, filter, "com.qidian.permission", null);
    }
}

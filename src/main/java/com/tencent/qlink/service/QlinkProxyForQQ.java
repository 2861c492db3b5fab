/*
 * Queues calls from the plug-in to the host's PluginInterface until that interface has been
 * loaded, then sends them in order. start() asks PluginInterfaceHelper for the interface once,
 * guarded by the loading flag. The static setters and onServiceConnected let code that holds the
 * proxy record the result and drain the queue. Each public send method wraps its arguments in a
 * Request, and request() either sends it at once on the caller's thread or appends it to
 * pendingRequests, whose monitor guards the queue.
 */
package com.tencent.qlink.service;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.PluginLoadedListener;

/**
 * The plug-in's bridge to the host. start() loads the host's plug-in interface; what the plug-in
 * asks of the host before it arrives waits in the pending list and goes out, in order, once it is
 * connected.
 */
public class QlinkProxyForQQ {

    private static final String TAG = "QlinkProxyForQQ";

    /**
     * Created lazily by getInstance(); because that method is synchronized, two threads can't each
     * create an instance.
     */
    private static QlinkProxyForQQ instance;

    /**
     * Set by init(). start() passes it to getPluginInterface, so init must be called first.
     */
    private Context context;

    private PluginInterface pluginInterface;

    /**
     * True from the moment start() asks for the interface until setLoading clears it. While it is
     * true, or once the interface is set, start() does nothing, so repeated starts issue a single
     * load.
     */
    private boolean loading;

    private List<Request> pendingRequests = new ArrayList<Request>();

    /** One request to the host, sent once the interface is there. */
    public interface Request {
        void sendTo(PluginInterface pluginInterface);
    }

    public static synchronized QlinkProxyForQQ getInstance() {
        if (instance == null) {
            instance = new QlinkProxyForQQ();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** Loads the host's interface unless it is there or on its way. */
    public void start() {
        if (pluginInterface == null && !loading) {
            loading = true;
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "start. loading plugin interface");
            PluginInterfaceHelper.getPluginInterface(context, new PluginLoadedListener(this));
        }
    }

    public static void setLoading(QlinkProxyForQQ proxy, boolean loading) {
        proxy.loading = loading;
    }

    public static void setPluginInterface(QlinkProxyForQQ proxy, PluginInterface pluginInterface) {
        proxy.pluginInterface = pluginInterface;
    }

    public static List<Request> getPendingRequests(QlinkProxyForQQ proxy) {
        return proxy.pendingRequests;
    }

    /** Sends the pending requests in the order they were made. */
    public static void onServiceConnected(QlinkProxyForQQ proxy) {
        // Sending while the lock is held makes a concurrent request() wait. When it gets the lock
        // it finds either a non-empty list or a cleared list with the interface set, so it never
        // overtakes the queued requests.
        synchronized (proxy.pendingRequests) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "onServiceConnected. pending:" + proxy.pendingRequests.size());
            for (Request request : proxy.pendingRequests) {
                request.sendTo(proxy.pluginInterface);
            }
            proxy.pendingRequests.clear();
        }
    }

    /** Sends now when connected and nothing waits before it, else queues. */
    private void request(Request request) {
        synchronized (pendingRequests) {
            // Checking the list as well as the interface keeps the order. If A was queued before
            // the interface came, and B arrives after the interface is set but before
            // onServiceConnected has run, B queues behind A instead of going first.
            if (pluginInterface == null || !pendingRequests.isEmpty()) {
                pendingRequests.add(request);
                return;
            }
        }
        request.sendTo(pluginInterface);
    }

    public void sendWorkState(final Bundle bundle) {
        request(new Request() {
            // The Bundle object itself is captured, so a queued send carries whatever the Bundle
            // holds at the moment it is finally sent.
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.sendWorkState(bundle);
            }
        });
    }

    public void setTransferType(final int type) {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.setTransferType(type);
            }
        });
    }

    public void notifyWorkStopped(final int reason) {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.notifyWorkStopped(reason);
            }
        });
    }

    public void notifyGoingonTransChanged(final int count) {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.notifyGoingonTransChanged(count);
            }
        });
    }

    public void reportEvent(final String event, final int count) {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.reportEvent(event, count);
            }
        });
    }

    public void reportClickEvent(final String event, final int count) {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.reportClickEvent(event, count);
            }
        });
    }

    public void onReleaseTimerStarted() {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.onReleaseTimerStarted();
            }
        });
    }

    public void onReleaseTimerStopped() {
        request(new Request() {
            public void sendTo(PluginInterface pluginInterface) {
                pluginInterface.onReleaseTimerStopped();
            }
        });
    }
}

/*
 * Turns the logic engine's Observable notifications into typed callbacks that run on the main
 * thread. The engine notifies each observer with an Object[] holding an event code and an argument
 * array. update() hands that payload to ListenerNotifyRunnable on the main looper, and dispatch()
 * unpacks it and calls the one callback that matches the code. Every event goes through the same
 * main-looper queue, so callbacks run one at a time, in the order update() posted them. Subclasses
 * override only the callbacks they need, and each base callback is empty.
 */
package com.tencent.qlink.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qlink.core.QlinkMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import unnamed.ListenerNotifyRunnable;

/**
 * Observer of the logic engine. Every event reaches the listener on the main thread: update()
 * posts ListenerNotifyRunnable to the main looper, which calls dispatch. Subclasses override the
 * events they care about; the others do nothing.
 */
public class QlinkLogicEngineListenser implements Observer {
    /**
     * These are the codes dispatch matches. Codes 7 and 8 have no constant here, so a payload
     * carrying either one falls to the default case and is dropped.
     */
    public static final int EVT_DISCONNECTED = 1;
    public static final int EVT_MSG_STORE_CHANGED = 2;
    public static final int EVT_CONNECTED_SUCCESS = 3;
    public static final int EVT_CONNECT_FAILED = 4;
    public static final int EVT_WAIT_COME_TIMEOUT = 5;
    public static final int EVT_PEER_BUSY = 6;
    public static final int EVT_USER_COME = 9;
    public static final int EVT_USER_GONE = 10;
    public static final int EVT_PEER_NAME = 11;
    public static final int EVT_DISPOSE_USER = 12;
    public static final int EVT_CONNECTING = 13;
    public static final int EVT_STATE_CHANGED = 14;
    public static final int EVT_CONNECTED = 15;
    public static final int EVT_PEER_NICK = 16;
    public static final int EVT_RECV_FINISHED = 17;
    public static final int EVT_CREATE_AP_SUCCESS = 18;
    public static final int EVT_CREATE_AP_FAILED = 19;
    public static final int EVT_WIFI_ENABLE_RESULT = 20;
    public static final int EVT_CLOSED = 21;

    @Override
    public void update(Observable observable, Object data) {
        // A new Handler on the main looper is made for each event, and the Observable argument is
        // not used; only data travels. update() may be called on any thread, and the callback runs
        // later on the main thread, not before update() returns.
        new Handler(Looper.getMainLooper()).post(new ListenerNotifyRunnable(this, data));
    }

    /**
     * Payload shape is Object[]{Integer code, Object[] args}, as QlinkLogicEngine.notifyEvent
     * builds it. Unknown codes are ignored.
     */
    @SuppressWarnings("unchecked")
    public static void dispatch(QlinkLogicEngineListenser listener, Object payload) {
        // The casts follow the code. A payload whose arguments don't match the types below throws
        // ClassCastException, and a null boxed number or flag throws NullPointerException when it
        // is unboxed into a primitive parameter. Example: notifyEvent(EVT_PEER_NAME, 20003L,
        // "Bob") arrives as {11, {20003L, "Bob"}} and becomes onPeerNameReceived(20003, "Bob").
        Object[] paras = (Object[]) payload;
        int code = (Integer) paras[0];
        Object[] args = (Object[]) paras[1];
        switch (code) {
            case EVT_DISCONNECTED:
                listener.onDisconnected((Long) args[0]);
                break;
            case EVT_MSG_STORE_CHANGED:
                // This cast is unchecked, so the list's element type is checked only when an
                // element is read as a QlinkMessage.
                listener.onMessageStoreChanged((Boolean) args[0], (ArrayList<QlinkMessage>) args[1]);
                break;
            case EVT_CONNECTED_SUCCESS:
                listener.onConnectedSuccess();
                break;
            case EVT_CONNECT_FAILED:
                listener.onConnectFailed((Integer) args[0]);
                break;
            case EVT_WAIT_COME_TIMEOUT:
                listener.onWaitComeTimeout((String) args[0]);
                break;
            case EVT_PEER_BUSY:
                listener.onConnectedPeerBusy();
                break;
            case EVT_USER_COME:
                listener.onUserCome((Set<Long>) args[0]);
                break;
            case EVT_USER_GONE:
                listener.onUserGone((Set<Long>) args[0]);
                break;
            case EVT_PEER_NAME:
                listener.onPeerNameReceived((Long) args[0], (String) args[1]);
                break;
            case EVT_DISPOSE_USER:
                // This event takes three arguments, in order uin, mode and the Bundle; an args
                // array with fewer than three elements throws ArrayIndexOutOfBoundsException.
                listener.onDisposeUser((Long) args[0], (Integer) args[1], (Bundle) args[2]);
                break;
            case EVT_CONNECTING:
                listener.onConnecting();
                break;
            case EVT_STATE_CHANGED:
                listener.onStateChanged((Integer) args[0]);
                break;
            case EVT_CONNECTED:
                listener.onConnected((Long) args[0]);
                break;
            case EVT_PEER_NICK:
                listener.onPeerNickReceived((Long) args[0]);
                break;
            case EVT_RECV_FINISHED:
                listener.onRecvFinished();
                break;
            case EVT_CREATE_AP_SUCCESS:
                listener.onCreateApSuccess((String) args[0]);
                break;
            case EVT_CREATE_AP_FAILED:
                listener.onCreateApFailed((Integer) args[0]);
                break;
            case EVT_WIFI_ENABLE_RESULT:
                listener.onWifiEnableResult((Boolean) args[0]);
                break;
            case EVT_CLOSED:
                // Unlike the other events that carry a uin, this one gets it as a String, with the
                // error code second.
                listener.onClosed((String) args[0], (Integer) args[1]);
                break;
            default:
                break;
        }
    }

    public void onDisconnected(long uin) {
    }

    public void onMessageStoreChanged(boolean isLocalSendToAdd, ArrayList<QlinkMessage> addMsg) {
    }

    public void onConnectedSuccess() {
    }

    public void onConnectFailed(int errCode) {
    }

    public void onWaitComeTimeout(String uin) {
    }

    public void onConnectedPeerBusy() {
    }

    public void onHeadPathChanged(long uin) {
    }

    public void onDataReceived(Bundle data) {
    }

    public void onUserCome(Set<Long> uins) {
    }

    public void onUserGone(Set<Long> uins) {
    }

    public void onPeerNameReceived(long uin, String name) {
    }

    public void onDisposeUser(long uin, int mode, Bundle codeKey) {
    }

    public void onConnecting() {
    }

    public void onStateChanged(int state) {
    }

    public void onConnected(long uin) {
    }

    public void onPeerNickReceived(long uin) {
    }

    public void onRecvFinished() {
    }

    public void onCreateApSuccess(String ssid) {
    }

    public void onCreateApFailed(int errCode) {
    }

    public void onWifiEnableResult(boolean success) {
    }

    public void onClosed(String uin, int errCode) {
    }
}

/*
 * Carries a nearby-device command protocol between this app and a native transport. Each public
 * send method builds an NBNProtocol.MsgBody through a build helper, serializes it and hands it to
 * sendCmd, which draws a sequence number and passes command code, payload and cookie to
 * QlinkJniProxy.sendData. Incoming traffic enters through dispatchCmd, which picks a handler by
 * command code; the handler parses the protobuf payload, checks the fields it needs and forwards
 * the values to every registered IOnReceiveCallback. Send results enter through notifyCmdSended
 * and go to every ISendedCallback. Both listener lists share one lock, and every delivery loops
 * over a copy taken under that lock, so callbacks run outside it.
 */
package com.tencent.qlink.core;

import com.tencent.mobileqq.pb.ByteStringMicro;
import com.tencent.mobileqq.pb.InvalidProtocolBufferMicroException;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.protocol.c2c.NBNProtocol;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlinkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-peer state: every call carries ip, port and cookie itself. The advert, scan and
 * file-send handlers pass the cookie to their callbacks unchanged, while the exit and file-sync
 * callbacks do not receive it.
 */
public class QlinkNearbyCmdChannel
{
  /**
   * Command codes written by sendCmd and matched in dispatchCmd. A char widens to int, so these
   * constants work as case labels for dispatchCmd's int cmd parameter. Each code has exactly one
   * send method and one handler.
   */
  private static final char CMD_ADVERT_ACK = '\u0104';
  private static final char CMD_ADVERT_LEAVE = '\u0114';
  private static final char CMD_ADVERT_NOTIFY = '\u0103';
  private static final char CMD_ADVERT_QUERY = '\u0106';
  private static final char CMD_ADVERT_REFRESH = '\u0113';
  private static final char CMD_ADVERT_SYNC = '\u0102';
  private static final char CMD_EXIT = '\u0111';
  private static final char CMD_FILE_SEND = '\u0107';
  private static final char CMD_FILE_SESSION = '\u0108';
  private static final char CMD_SCAN_CONTACT = '\u0101';
  private static final char CMD_SCAN_DATA = '\u0105';
  /**
   * Every log call in this class writes the same text as a literal, so changing this constant
   * alone changes no log output.
   */
  private static final String LOG_TAG = "QlinkNearbyCmdChannel";
  /**
   * Used only on the outgoing path, by sendCmd; incoming data reaches this class through
   * dispatchCmd instead.
   */
  private final QlinkJniProxy jniProxy;
  /**
   * Guards both callback lists; it is held only for add, remove and the snapshot copies, never
   * while a callback runs.
   */
  private Object lock = new Object();
  /**
   * A plain ArrayList, so adding the same callback twice makes it fire twice per message, and one
   * remove call takes out only one of those entries.
   */
  private List<QlinkProtocolProcessor.IOnReceiveCallback> receiveCallbacks;
  private List<QlinkProtocolProcessor.ISendedCallback> sendedCallbacks;
  
  /**
   * The proxy is not checked here; a null proxy only fails with a NullPointerException at the
   * first sendCmd.
   */
  public QlinkNearbyCmdChannel(QlinkJniProxy jniProxy)
  {
    this.jniProxy = jniProxy;
    this.sendedCallbacks = new ArrayList<>();
    this.receiveCallbacks = new ArrayList<>();
  }
  
  // returns the sequence number of the sent command, or 0 if sending failed
  private int sendCmd(int ip, short port, long target, char cmd, byte[] data, long cookie)
  {
    // The sequence is drawn before the send attempt and passed to sendData with the payload, so
    // the number returned to the caller is the one that travels with this command.
    int seq = QlinkProtocolProcessor.nextSequence();
    // sendData reports failure as false, and this method then returns 0. Callers of the public
    // send methods therefore read 0 as "not sent" and any other value as that command's sequence.
    if (this.jniProxy.sendData(ip, port, target, cmd, data, cookie, seq))
    {
      QlinkAppUtil.Log.d("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "sendCmd return seq [" + seq + "], cmd[" + (int) cmd + "]" + ", cookie[" + cookie + "], toIp[" + QlinkNetworkUtil.intToIp(ip) + " ], toPort[" + port + "]");
      return seq;
    }
    return 0;
  }
  
  /**
   * Registration happens under the lock, so it can run while another thread delivers a message;
   * that running delivery uses its earlier copy and does not see the new callback.
   */
  public void addReceiveCallback(QlinkProtocolProcessor.IOnReceiveCallback callback)
  {
    synchronized (this.lock)
    {
      this.receiveCallbacks.add(callback);
      return;
    }
  }
  
  public void addSendedCallback(QlinkProtocolProcessor.ISendedCallback callback)
  {
    synchronized (this.lock)
    {
      this.sendedCallbacks.add(callback);
      return;
    }
  }
  
  /**
   * Nests NBNUser inside NBNAdvert inside MsgBody. The three int32_sys fields get the same fixed
   * values on every advert; on the receiving side parseScanContact reads int32_sys_app back as
   * sysApp. Senders with no web port pass 0, and sendAdvertQuery also passes 0 as the mode.
   */
  private NBNProtocol.MsgBody buildAdvertBody(long fromUin, String nick, int mode, short webPort, int pairKey)
  {
    NBNProtocol.NBNUser user = new NBNProtocol.NBNUser();
    user.int32_sys_qlver.set(3);
    user.int32_sys_term.set(7);
    user.int32_sys_app.set(27);
    user.str_nick.set(nick);
    user.int32_web_port.set(webPort);
    NBNProtocol.NBNAdvert advert = new NBNProtocol.NBNAdvert();
    advert.int32_mode.set(mode);
    advert.user.set(user);
    advert.int32_pair_key.set(pairKey);
    NBNProtocol.MsgBody body = new NBNProtocol.MsgBody();
    body.int64_from_uin.set(fromUin);
    body.msg_advert_info.set(advert);
    // Every builder marks the finished body as set as its last step before returning it for
    // toByteArray.
    body.setHasFlag(true);
    return body;
  }
  
  private NBNProtocol.MsgBody buildExitBody(long fromUin, int exitType)
  {
    NBNProtocol.NBNExit exit = new NBNProtocol.NBNExit();
    exit.int32_type.set(exitType);
    NBNProtocol.MsgBody body = new NBNProtocol.MsgBody();
    body.int64_from_uin.set(fromUin);
    body.msg_exit_info.set(exit);
    body.setHasFlag(true);
    return body;
  }
  
  /**
   * Fills all three sync fields because handleFileSync on the receiving side drops a message that
   * lacks any one of session id, op or error code.
   */
  private NBNProtocol.MsgBody buildFileSyncBody(long fromUin, long sessionId, int op, int errorCode)
  {
    NBNProtocol.NBNFileSync sync = new NBNProtocol.NBNFileSync();
    sync.uint64_session_id.set(sessionId);
    sync.op.set(op);
    sync.int32_error_code.set(errorCode);
    NBNProtocol.MsgBody body = new NBNProtocol.MsgBody();
    body.int64_from_uin.set(fromUin);
    body.msg_file_sync.set(sync);
    body.setHasFlag(true);
    return body;
  }
  
  /**
   * Each NBFileSendInfo becomes one NBNFileMessage, added to rpt_msg_files in list order. An empty
   * list still yields a body carrying only from_uin, and handleFileSend rejects that when it sees
   * no files.
   */
  private NBNProtocol.MsgBody buildFilesBody(long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> files)
  {
    NBNProtocol.MsgBody body = new NBNProtocol.MsgBody();
    body.int64_from_uin.set(fromUin);
    for (QlinkMessage.NBFileSendInfo info : files)
    {
      NBNProtocol.NBNFile file = new NBNProtocol.NBNFile();
      file.int64_size.set(info.getSize());
      file.str_name.set(info.getName());
      file.str_md5.set(info.getMd5());
      file.str_url.set(info.getUrl());
      NBNProtocol.NBNFileMessage message = new NBNProtocol.NBNFileMessage();
      message.uint64_session_id.set(info.sessionId);
      message.msg_org.set(file);
      // A thumbnail is attached only when both md5 and url are non-null. handleFileSend rejects a
      // thumbnail that lacks either field, so a half-filled thumbnail would make the receiver drop
      // the whole message.
      if ((info.getThumbMd5() != null) && (info.getThumbUrl() != null))
      {
        NBNProtocol.NBNFile thumb = new NBNProtocol.NBNFile();
        thumb.str_md5.set(info.getThumbMd5());
        thumb.str_url.set(info.getThumbUrl());
        message.msg_thumb.set(thumb);
      }
      body.rpt_msg_files.add(message);
    }
    body.setHasFlag(true);
    return body;
  }
  
  /**
   * When encodeScanData returns null, the body carries only from_uin. The receiver's parseScanInfo
   * then rejects it for missing bytes_scan_data, so the send still returns a sequence but no
   * callback fires on the other side.
   */
  private NBNProtocol.MsgBody buildScanDataBody(long fromUin, String scanData)
  {
    NBNProtocol.MsgBody body = new NBNProtocol.MsgBody();
    body.int64_from_uin.set(fromUin);
    String encoded = QlinkHelper.encodeScanData(scanData);
    if (encoded != null)
    {
      body.bytes_scan_data.set(ByteStringMicro.copyFrom(encoded.getBytes()));
      body.bytes_scan_data.setHasFlag(true);
    }
    body.setHasFlag(true);
    return body;
  }
  
  /**
   * Runs the chosen handler on the caller's thread. Unknown codes are only logged, and a malformed
   * payload makes its handler return after logging, so in both cases no receive callback fires.
   */
  public void dispatchCmd(int ip, short port, int cmd, byte[] data, long cookie)
  {
    QlinkAppUtil.Log.d("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onCmdReceive fromIP[" + QlinkNetworkUtil.intToIp(ip) + "], fromPort[" + port + "], cmd[" + cmd + "], cookie[" + cookie + "]");
    // cmd arrives as an int, and a case matches only when it equals one of the char constants
    // above exactly.
    switch (cmd)
    {
    case CMD_SCAN_CONTACT: 
      handleScanContact(ip, port, data, cookie);
      break;
    case CMD_ADVERT_SYNC: 
      handleAdvertSync(ip, port, data, cookie);
      break;
    case CMD_ADVERT_NOTIFY: 
      handleAdvertNotify(ip, port, data, cookie);
      break;
    case CMD_ADVERT_ACK: 
      handleAdvertAck(ip, port, data, cookie);
      break;
    case CMD_SCAN_DATA: 
      handleScanData(ip, port, data, cookie);
      break;
    case CMD_ADVERT_QUERY: 
      handleAdvertQuery(ip, port, data, cookie);
      break;
    case CMD_FILE_SEND: 
      handleFileSend(ip, port, data, cookie);
      break;
    case CMD_FILE_SESSION: 
      handleFileSync(ip, port, data, cookie);
      break;
    case CMD_EXIT: 
      handleExit(ip, port, data, cookie);
      break;
    case CMD_ADVERT_REFRESH: 
      handleAdvertRefresh(ip, port, data, cookie);
      break;
    case CMD_ADVERT_LEAVE: 
      handleAdvertLeave(ip, port, data, cookie);
      break;
    default: 
      QlinkAppUtil.Log.w("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onC2cData unimplemented cmd[" + cmd + "]");
      break;
    }
  }
  
  /**
   * Same pattern as the other advert handlers: parse with parseScanContact, return quietly on
   * null, copy the listener list under the lock, then call each listener outside it. Copying first
   * means a callback may add or remove listeners without breaking the loop. An ack is delivered as
   * onRecvConnectContactInfoRsp.
   */
  private void handleAdvertAck(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvConnectContactInfoRsp(ip, port, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
    }
  }
  
  /**
   * A leave message is delivered through onRecvConnectContactInfo with the full parsed advert,
   * including web port and pair key.
   */
  private void handleAdvertLeave(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvConnectContactInfo(ip, port, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
    }
  }
  
  /**
   * A notify is delivered through onRecvScanContactInfo; this and handleScanContact are the advert
   * handlers that also pass sysApp.
   */
  private void handleAdvertNotify(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvScanContactInfo(ip, port, info.uin, info.mode, info.nick, info.webPort, info.pairKey, info.sysApp, cookie);
    }
  }
  
  /**
   * A query is delivered through onRecvDisposeUserCmdRsp with only uin, nick and pair key; mode
   * and web port are parsed but not passed on.
   */
  private void handleAdvertQuery(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvDisposeUserCmdRsp(ip, port, info.uin, info.nick, info.pairKey, cookie);
    }
  }
  
  /**
   * A refresh is delivered through onRecvAutoDiscoverInfoRsp with mode, nick, web port and pair
   * key.
   */
  private void handleAdvertRefresh(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvAutoDiscoverInfoRsp(ip, port, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
    }
  }
  
  /**
   * A sync is delivered through onRecvAutoDiscoverInfo without the web port, which matches
   * sendAdvertSync always sending 0 there.
   */
  private void handleAdvertSync(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvAutoDiscoverInfo(ip, port, info.uin, info.mode, info.nick, info.pairKey, cookie);
    }
  }
  
  /**
   * Needs from_uin, msg_exit_info and its int32_type. Each missing field is logged under its own
   * message and ends the call, so the exit callback only ever sees a complete message.
   */
  private void handleExit(int ip, short port, byte[] data, long cookie)
  {
    NBNProtocol.MsgBody emptyBody = new NBNProtocol.MsgBody();
    NBNProtocol.MsgBody body;
    try
    {
      // A fresh MsgBody is used for every message, so no fields from an earlier payload can carry
      // over into this one.
      body = (NBNProtocol.MsgBody) emptyBody.mergeFrom(data);
    }
    catch (InvalidProtocolBufferMicroException e)
    {
      e.printStackTrace();
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseExitCmd parse MsgBody failed");
      return;
    }
    if (!body.int64_from_uin.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseExitCmd msg has not int64_from_uin");
      return;
    }
    long fromUin = body.int64_from_uin.get();
    if (!body.msg_exit_info.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseExitCmd msg has not msg_exit_info");
      return;
    }
    NBNProtocol.NBNExit exit = (NBNProtocol.NBNExit) body.msg_exit_info.get();
    if (!exit.int32_type.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseExitCmd exitCmd has not int32_type");
      return;
    }
    int exitType = exit.int32_type.get();
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvExitCmd(ip, port, fromUin, exitType);
    }
  }
  
  /**
   * The ack, leave, notify, query, sync, exit, file-session, scan-contact and scan-data senders
   * pass 0 as the target to sendCmd. Each send method returns the sequence number from sendCmd, or
   * 0 if sendData refused the command.
   */
  public int sendAdvertAck(int ip, short port, long target, long selfUin, String nick, int mode, short webPort, int pairKey, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_ADVERT_ACK, buildAdvertBody(selfUin, nick, mode, webPort, pairKey).toByteArray(), cookie);
  }
  
  public int sendAdvertLeave(int ip, short port, long target, long selfUin, String nick, int mode, short webPort, int pairKey, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_ADVERT_LEAVE, buildAdvertBody(selfUin, nick, mode, webPort, pairKey).toByteArray(), cookie);
  }
  
  public int sendAdvertNotify(int ip, short port, long target, long selfUin, String nick, int mode, short webPort, int pairKey, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_ADVERT_NOTIFY, buildAdvertBody(selfUin, nick, mode, webPort, pairKey).toByteArray(), cookie);
  }
  
  /**
   * Fixes mode and web port at 0, so only uin, nick and pair key carry caller data;
   * handleAdvertQuery likewise forwards only those three.
   */
  public int sendAdvertQuery(int ip, short port, long target, long selfUin, String nick, int pairKey, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_ADVERT_QUERY, buildAdvertBody(selfUin, nick, 0, (short)0, pairKey).toByteArray(), cookie);
  }
  
  public int sendAdvertRefresh(int ip, short port, long target, long selfUin, String nick, int mode, short webPort, int pairKey, long cookie)
  {
    // The only advert sender that passes the caller's target through to sendCmd.
    return sendCmd(ip, port, target, CMD_ADVERT_REFRESH, buildAdvertBody(selfUin, nick, mode, webPort, pairKey).toByteArray(), cookie);
  }
  
  /**
   * webPort is fixed at 0 because a sync carries no web port, and handleAdvertSync does not
   * forward one.
   */
  public int sendAdvertSync(int ip, short port, long target, long selfUin, String nick, int mode, int pairKey, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_ADVERT_SYNC, buildAdvertBody(selfUin, nick, mode, (short)0, pairKey).toByteArray(), cookie);
  }
  
  public int sendExit(int ip, short port, long selfUin, int exitType, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_EXIT, buildExitBody(selfUin, exitType).toByteArray(), cookie);
  }
  
  public int sendFileSession(int ip, short port, long selfUin, long sessionId, int op, int errorCode, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_FILE_SESSION, buildFileSyncBody(selfUin, sessionId, op, errorCode).toByteArray(), cookie);
  }
  
  // files are sent in batches of at most 5; the sequence of the last batch is returned
  public int sendFiles(int ip, short port, long target, long selfUin, ArrayList<QlinkMessage.NBFileSendInfo> files, long cookie)
  {
    // Example with 12 files: the loop sends batches of 5 and 5, clearing after each, and then the
    // final check sends the remaining 2. The third batch's sequence is returned, and the earlier
    // sequences are overwritten. With exactly 10 files both sends happen inside the loop and the
    // final check is skipped. An empty list takes the first branch and sends one body with no
    // files.
    int seq;
    if (files.size() <= 5)
    {
      seq = sendCmd(ip, port, target, CMD_FILE_SEND, buildFilesBody(selfUin, files).toByteArray(), cookie);
    }
    else
    {
      ArrayList<QlinkMessage.NBFileSendInfo> batch = new ArrayList<>();
      seq = 0;
      for (QlinkMessage.NBFileSendInfo info : files)
      {
        batch.add(info);
        if (batch.size() >= 5)
        {
          seq = sendCmd(ip, port, target, CMD_FILE_SEND, buildFilesBody(selfUin, batch).toByteArray(), cookie);
          // Clearing is safe here because toByteArray has already serialized this batch; the list
          // is then reused for the next five.
          batch.clear();
        }
      }
      if (batch.size() > 0) {
        seq = sendCmd(ip, port, target, CMD_FILE_SEND, buildFilesBody(selfUin, batch).toByteArray(), cookie);
      }
    }
    return seq;
  }
  
  /**
   * The argument order here is nick, pairKey, mode, while buildAdvertBody takes mode before
   * webPort and pairKey. Swapping them during an edit would compile silently, since both are int.
   */
  public int sendScanContact(int ip, short port, long target, long selfUin, String nick, int pairKey, int mode, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_SCAN_CONTACT, buildAdvertBody(selfUin, nick, mode, (short)0, pairKey).toByteArray(), cookie);
  }
  
  /**
   * scanData is encoded by QlinkHelper.encodeScanData inside buildScanDataBody, not here, so
   * callers pass the plain text.
   */
  public int sendScanData(int ip, short port, long target, long selfUin, String scanData, long cookie)
  {
    return sendCmd(ip, port, 0L, CMD_SCAN_DATA, buildScanDataBody(selfUin, scanData).toByteArray(), cookie);
  }
  
  /**
   * Required: from_uin, msg_advert_info, its int32_mode, its user, and the user's str_nick; any
   * one missing returns null after a log line. The web port and sys app are read without a
   * presence check, so an absent field gives whatever default the field holds. The pair key falls
   * back to 0 explicitly.
   */
  private ScanContactInfo parseScanContact(byte[] data)
  {
    NBNProtocol.MsgBody emptyBody = new NBNProtocol.MsgBody();
    NBNProtocol.MsgBody body;
    try
    {
      body = (NBNProtocol.MsgBody) emptyBody.mergeFrom(data);
    }
    catch (InvalidProtocolBufferMicroException e)
    {
      e.printStackTrace();
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseScanContactInfoCmd parse MsgBody failed");
      return null;
    }
    if (!body.int64_from_uin.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseExitCmd msg has not int64_from_uin");
      return null;
    }
    long uin = body.int64_from_uin.get();
    if (!body.msg_advert_info.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseScanContactInfoCmd msg has not msg_advert_info");
      return null;
    }
    NBNProtocol.NBNAdvert advert = (NBNProtocol.NBNAdvert) body.msg_advert_info.get();
    if (!advert.int32_mode.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseScanContactInfoCmd msg_advert_info has not int32_mode");
      return null;
    }
    int mode = advert.int32_mode.get();
    if (!advert.user.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseScanContactInfoCmd msg_advert_info has not user");
      return null;
    }
    NBNProtocol.NBNUser user = (NBNProtocol.NBNUser) advert.user.get();
    if (!user.str_nick.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseScanContactInfoCmd user has not str_nick");
      return null;
    }
    String nick = user.str_nick.get();
    // Narrowing to short keeps values up to 32767 as they are, such as 8080. Larger values wrap:
    // 40000 becomes 40000 - 65536 = -25536.
    short webPort = (short) user.int32_web_port.get();
    int sysApp = user.int32_sys_app.get();
    int pairKey;
    if (advert.int32_pair_key.has()) {
      pairKey = advert.int32_pair_key.get();
    } else {
      pairKey = 0;
    }
    return new ScanContactInfo(uin, mode, nick, webPort, pairKey, sysApp);
  }
  
  /**
   * Decodes the scan bytes as UTF-8, runs QlinkHelper.decodeScanData, then
   * QlinkHelper.parseScanInfo. A null result is replaced by an empty QRScanInfo. In both cases the
   * sender's from_uin is used only when the scanned data gave no uin of its own, so a uin found in
   * the scan data wins.
   */
  private QlinkHelper.QRScanInfo parseScanInfo(byte[] data)
  {
    NBNProtocol.MsgBody emptyBody = new NBNProtocol.MsgBody();
    NBNProtocol.MsgBody body;
    try
    {
      body = (NBNProtocol.MsgBody) emptyBody.mergeFrom(data);
    }
    catch (InvalidProtocolBufferMicroException e)
    {
      e.printStackTrace();
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseDisposeUserInfo parse MsgBody failed");
      return null;
    }
    if (!body.int64_from_uin.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseDisposeUserInfo msg has not int64_from_uin");
      return null;
    }
    long uin = body.int64_from_uin.get();
    if (!body.bytes_scan_data.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "parseDisposeUserInfo msg has not bytes_scan_data");
      return null;
    }
    QlinkHelper.QRScanInfo info = QlinkHelper.parseScanInfo(QlinkHelper.decodeScanData(body.bytes_scan_data.get().toStringUtf8()));
    if (info == null)
    {
      info = new QlinkHelper.QRScanInfo();
      info.uin = String.valueOf(uin);
    }
    if (info.uin == null) {
      info.uin = String.valueOf(uin);
    }
    return info;
  }
  
  /**
   * Removes the first matching entry; a callback that was never added leaves the list unchanged.
   */
  public void removeReceiveCallback(QlinkProtocolProcessor.IOnReceiveCallback callback)
  {
    synchronized (this.lock)
    {
      this.receiveCallbacks.remove(callback);
      return;
    }
  }
  
  public void removeSendedCallback(QlinkProtocolProcessor.ISendedCallback callback)
  {
    synchronized (this.lock)
    {
      this.sendedCallbacks.remove(callback);
      return;
    }
  }
  
  /**
   * Delivers to the listeners registered at the moment of the call, using the same
   * snapshot-then-call pattern as the receive handlers. seq is a long here, while sendCmd hands
   * out int values.
   */
  public void notifyCmdSended(boolean success, long seq)
  {
    QlinkAppUtil.Log.d("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onCmdSended. suc:" + success + "ctxseq:" + seq);
    List<QlinkProtocolProcessor.ISendedCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.sendedCallbacks);
    }
    for (QlinkProtocolProcessor.ISendedCallback callback : callbacks) {
      callback.onSendResult(success, seq);
    }
  }
  
  /**
   * A scan-contact message is delivered through onRecvScanContactInfoRsp, with nick, pairKey, mode
   * and sysApp in that order, which differs from the order in the other advert callbacks.
   */
  private void handleScanContact(int ip, short port, byte[] data, long cookie)
  {
    ScanContactInfo info = parseScanContact(data);
    if (info == null) {
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvScanContactInfoRsp(ip, port, info.uin, info.nick, info.pairKey, info.mode, info.sysApp, cookie);
    }
  }
  
  /**
   * Both parsed values come from strings in the QRScanInfo. A value that is not numeric raises
   * NumberFormatException, which is logged and drops the message. The two literal 0 arguments are
   * passed to every listener unchanged.
   */
  private void handleScanData(int ip, short port, byte[] data, long cookie)
  {
    QlinkHelper.QRScanInfo info = parseScanInfo(data);
    if (info == null) {
      return;
    }
    long uin;
    int pairKey;
    try
    {
      // For example, the string "10001" becomes 10001L; the fallback uin set in parseScanInfo is
      // always numeric text, because it comes from String.valueOf on a long.
      uin = Long.valueOf(info.uin).longValue();
      pairKey = Integer.valueOf(info.pairKey).intValue();
    }
    catch (NumberFormatException e)
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvScanData invalid uin or pairKey");
      return;
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvDisposeUserCmd(ip, port, uin, info.nick, 0, 0, pairKey, cookie);
    }
  }
  
  /**
   * All or nothing: a missing required field in any entry of rpt_msg_files returns before any
   * callback runs, so no partial file list is ever delivered. A message with no entries at all is
   * rejected as well.
   */
  private void handleFileSend(int ip, short port, byte[] data, long cookie)
  {
    NBNProtocol.MsgBody emptyBody = new NBNProtocol.MsgBody();
    NBNProtocol.MsgBody body;
    try
    {
      body = (NBNProtocol.MsgBody) emptyBody.mergeFrom(data);
    }
    catch (InvalidProtocolBufferMicroException e)
    {
      e.printStackTrace();
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd parse MsgBody failed");
      return;
    }
    if (!body.int64_from_uin.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd msg has not fromUin");
      return;
    }
    long fromUin = body.int64_from_uin.get();
    if (body.rpt_msg_files.isEmpty())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd msg has not msgfile");
      return;
    }
    ArrayList<QlinkMessage.NBFileSendInfo> files = new ArrayList<>();
    for (int index = 0; index < body.rpt_msg_files.size(); index++)
    {
      NBNProtocol.NBNFileMessage message = (NBNProtocol.NBNFileMessage) body.rpt_msg_files.get(index);
      if (!message.uint64_session_id.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd msg has not sessionId");
        return;
      }
      long sessionId = message.uint64_session_id.get();
      if (!message.msg_org.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd msg has not msg_org");
        return;
      }
      NBNProtocol.NBNFile file = (NBNProtocol.NBNFile) message.msg_org.get();
      if (!file.int64_size.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd origFileInfo has not size");
        return;
      }
      if (!file.str_name.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd origFileInfo has not str_name");
        return;
      }
      if (!file.str_md5.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd origFileInfo has not str_md5");
        return;
      }
      if (!file.str_url.has())
      {
        QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd origFileInfo has not str_url");
        return;
      }
      QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
      info.setSessionId(sessionId);
      info.setMd5(file.str_md5.get());
      info.setName(file.str_name.get());
      info.setSize(file.int64_size.get());
      info.setUrl(file.str_url.get());
      // The thumbnail is optional, but once present it needs both md5 and url. A thumbnail missing
      // either field drops the whole message, not just that thumbnail.
      if (message.msg_thumb.has())
      {
        NBNProtocol.NBNFile thumb = (NBNProtocol.NBNFile) message.msg_thumb.get();
        if (!thumb.str_md5.has())
        {
          QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd thumbFileInfo has not str_md5");
          return;
        }
        if (!thumb.str_url.has())
        {
          QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileCmd thumbFileInfo has not str_url");
          return;
        }
        info.setThumbMd5(thumb.str_md5.get());
        info.setThumbUrl(thumb.str_url.get());
      }
      files.add(info);
    }
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      // The same files list instance goes to every listener, so a listener that changes it changes
      // what later listeners see.
      callback.onRecvNearbyInfo(ip, port, fromUin, files, cookie);
    }
  }
  
  /**
   * Needs from_uin, msg_file_sync and all three sync fields. The error code is required even when
   * it carries no error, so a sender must always fill it, as buildFileSyncBody does.
   */
  private void handleFileSync(int ip, short port, byte[] data, long cookie)
  {
    NBNProtocol.MsgBody emptyBody = new NBNProtocol.MsgBody();
    NBNProtocol.MsgBody body;
    try
    {
      body = (NBNProtocol.MsgBody) emptyBody.mergeFrom(data);
    }
    catch (InvalidProtocolBufferMicroException e)
    {
      e.printStackTrace();
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd parse MsgBody failed");
      return;
    }
    if (!body.int64_from_uin.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd msg has not int64_from_uin");
      return;
    }
    long fromUin = body.int64_from_uin.get();
    if (!body.msg_file_sync.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd msg has not msg_file_sync");
      return;
    }
    NBNProtocol.NBNFileSync sync = (NBNProtocol.NBNFileSync) body.msg_file_sync.get();
    if (!sync.uint64_session_id.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd msg_file_sync has not uint64_session_id");
      return;
    }
    long sessionId = sync.uint64_session_id.get();
    if (!sync.op.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd msg_file_sync has not opType");
      return;
    }
    int op = sync.op.get();
    if (!sync.int32_error_code.has())
    {
      QlinkAppUtil.Log.e("QlinkNearbyCmdChannel", QlinkAppUtil.Log.DEFAULT_LEVEL, "onRecvFileSyncCmd msg_file_sync has not int32_error_code");
      return;
    }
    int errorCode = sync.int32_error_code.get();
    List<QlinkProtocolProcessor.IOnReceiveCallback> callbacks;
    synchronized (this.lock)
    {
      callbacks = new ArrayList<>(this.receiveCallbacks);
    }
    for (QlinkProtocolProcessor.IOnReceiveCallback callback : callbacks) {
      callback.onRecvFileSyncCmd(ip, port, fromUin, sessionId, op, errorCode);
    }
  }
  
  /**
   * Holds the values parseScanContact extracts from one advert message for the advert handlers.
   * Its fields are set only in the constructor here. The constructor takes webPort before pairKey
   * and sysApp, which differs from the order in which the fields are declared.
   */
  static class ScanContactInfo
  {
    long uin;
    int mode;
    String nick;
    int pairKey;
    int sysApp;
    short webPort;
    
    ScanContactInfo(long uin, int mode, String nick, short webPort, int pairKey, int sysApp)
    {
      this.uin = uin;
      this.mode = mode;
      this.nick = nick;
      this.webPort = webPort;
      this.pairKey = pairKey;
      this.sysApp = sysApp;
    }
  }
}

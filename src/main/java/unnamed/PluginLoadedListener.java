/*
 * Listener that completes the proxy's plugin load. It first clears the proxy's loading flag. It
 * then either stores the loaded interface and signals the service as connected, or, on a null
 * interface, logs a warning and clears the proxy's pending requests.
 */
package unnamed;

import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

public class PluginLoadedListener implements PluginInterfaceHelper.OnPluginInterfaceLoadedListener
{
  final QlinkProxyForQQ proxy;
  
  public PluginLoadedListener(QlinkProxyForQQ qlinkProxyForQQ)
  {
    this.proxy = qlinkProxyForQQ;
  }
  
  public void onPluginInterfaceLoaded(PluginInterface pluginInterface)
  {
    // Cleared before the null check, so both outcomes end the loading state.
    QlinkProxyForQQ.setLoading(this.proxy, false);
    if (pluginInterface != null)
    {
      QlinkProxyForQQ.setPluginInterface(this.proxy, pluginInterface);
      QlinkAppUtil.Log.debug("QlinkProxyForQQ", QlinkAppUtil.Log.LEVEL_NORMAL, "onPluginInterfaceLoaded called, QQService connected");
      QlinkProxyForQQ.onServiceConnected(this.proxy);
      return;
    }
    QlinkAppUtil.Log.warn("QlinkProxyForQQ", QlinkAppUtil.Log.LEVEL_NORMAL, "onPluginInterfaceLoaded called, but Interface is null");
    // Queued requests are dropped, not retried, when no interface arrived.
    QlinkProxyForQQ.getPendingRequests(this.proxy).clear();
  }
}

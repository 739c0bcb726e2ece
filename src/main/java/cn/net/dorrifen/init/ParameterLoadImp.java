/*
 * Startup parameter loader: its constructor validates the configured ports and local IP against
 * the host's non-loopback addresses and publishes them in StaticConfigParameter's static fields.
 * load() then starts the delayed cache-strategy thread. Because the checks run in the constructor,
 * a bad configuration fails as soon as the object is created, before load() is ever called.
 */
package cn.net.dorrifen.init;

import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.util.GetIpUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * 参数初始化（注意参数加载顺序）
 */
public class ParameterLoadImp implements IParameterLoad {

    private Logger logger = Logger.getLogger(ParameterLoadImp.class);
    private ISyncConsoleProxy proxy;

    public void setProxy(ISyncConsoleProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void load() {
        setDocListStrategy();
    }

    public ParameterLoadImp() {
        // All three values come from the same loaded config bean, read three times.
        this.setServerIp(LoadSinoConfig.getConfigBean().getLocalIP(), LoadSinoConfig.getConfigBean().getLocalHttpPort(),
                LoadSinoConfig.getConfigBean().getSocketPort());
    }

    /**
     * 当前节点ip地址
     */
    public void setServerIp(String localIp, String localHttpPort, String socketPort) {
        // Only empty strings are rejected; the ports are stored before the IP check, so a later IP
        // failure still leaves them set.
        if ("".equals(localHttpPort) || "".equals(socketPort)) {
            throw new RuntimeException("未设置当前缓存服务Http端口或socket端口");
        }
        StaticConfigParameter.localHttpPort = localHttpPort;
        StaticConfigParameter.socketPort = socketPort;
        Collection<String> collection = GetIpUtil.getAllNoLoopbackAddresses();
        if (collection == null) {
            throw new RuntimeException("获取本地系统Ip失败");
        }
        boolean tag = false;
        for (String str : collection) {
            if (localIp.equals(str)) {
                tag = true;
                break;
            }
        }
        if (!tag) {
            throw new RuntimeException("配置文件中的IP跟实际系统的的IP未能对应");
        }
        // localIP is written only after a match is found.
        StaticConfigParameter.localIP = localIp;
    }

    private void setDocListStrategy() {
        new CreateCacheStrategyThread().start();
    }

}

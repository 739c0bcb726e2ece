/*
 * Background thread that waits 30 seconds, then reads the loaded configuration and starts the
 * scheduled-job listener on its own thread, unless the node is configured as the head-office
 * transfer service.
 */
package cn.net.dorrifen.init;

import cn.net.dorrifen.domain.SinoConfigBean;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.quartz.scheduler.SchedulerListenner;

import org.apache.log4j.Logger;

/**
 * 操作缓存类与缓存策略信息
 */
public class CreateCacheStrategyThread extends Thread {

    private static Logger log = Logger.getLogger(CreateCacheStrategyThread.class);

    @Override
    public void run() {
        try {
            // The wait happens on this thread, so whoever called start() carries on with startup
            // while the listener begins about 30 seconds later.
            Thread.sleep(30000);
            /*
             * 缓存策略，启动定时扫描主程序
             */
            SinoConfigBean configBean = LoadSinoConfig.getConfigBean();
            boolean isTan = configBean.getTranServer();// 是否为总行传输服务
            if (!isTan) {
                log.info("开始启动定时作业监听程序");
                new Thread(new SchedulerListenner()).start();
                log.info("定时作业监听程序启动结束");
            } else {
                log.info("当前服务为总行传输，不启动定时作业监听程序！");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

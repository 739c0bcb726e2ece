/*
 * Holds one process-wide set of console configuration loaders in public static fields and sends
 * each pushed XML update to the matching loader. getInstance creates the holder under a class lock
 * on the first call, and the private constructor builds all six loaders. resetTaskStrategy also
 * reschedules the affected timed job, and resetConsoleInfo rebuilds five of the loaders without
 * needing an instance.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.quartz.scheduler.SchedulerListenner;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XMLParseOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 配置信息懒加载单例类
 */
public class LazySingleton {
    private Logger logger = Logger.getLogger(LazySingleton.class);
    private static LazySingleton lazySingleton;

    /**
     * The loaders are static, so all callers share them, and they are replaced outright rather
     * than cleared; code holding an old reference keeps the old data.
     */
    public static LoadImgClassDoc loadImgClassDoc;
    public static LoadImgclsCEStoragy loadImgclsCEStoragy;
    public static LoadNodeInfo loadNodeInfo;
    public static LoadAllNodeInfo loadAllNodeInfo;
    public static LoadStorageStrategy loadStorageStrategy;
    public static LoadTaskStrategy loadTaskStrategy;

    /**
     * LoadNodeInfo is built before LoadAllNodeInfo; LoadAllNodeInfo.updateNodeInfo later reads
     * loadNodeInfo through getInstance to find the current node id.
     */
    private LazySingleton(){
        //数据初始化
        loadNodeInfo = new LoadNodeInfo();
        loadImgClassDoc = new LoadImgClassDoc();
        loadImgclsCEStoragy = new LoadImgclsCEStoragy();
        loadAllNodeInfo = new LoadAllNodeInfo();
        loadStorageStrategy = new LoadStorageStrategy();
        loadTaskStrategy = new LoadTaskStrategy();
    }

    /**
     * The method is synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized LazySingleton getInstance(){
        if(lazySingleton == null){
            lazySingleton = new LazySingleton();
        }
        return lazySingleton;
    }

    /**
     * 影像类型定义信息被改变的时候
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetLoadImgClass(String xmlStr) throws SinoImageException {
        logger.info("更新影像类型定义信息...");
        loadImgClassDoc.updateImgClassDoc(xmlStr);
    }

    /**
     * CE存储策略被改变的时候
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetCEStorageDes(String xmlStr) throws SinoImageException {
        logger.info("更新CE存储策略...");
        loadImgclsCEStoragy.updateCEStorageDes(xmlStr);
    }

    /**
     * 影像类型CE迁移计划发生改变的推送更新
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetIclsCEStrategy(String xmlStr) throws SinoImageException {
        logger.info("更新影像类型的CE存储策略...");
        loadImgclsCEStoragy.updateImgclsCEStrategy(xmlStr);
    }

    /**
     * 所有节点配置信息发生改变的方法,针对特定的
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetNodeInfo(String xmlStr) throws SinoImageException {
        logger.info("更新缓存节点的配置信息...");
        // LoadAllNodeInfo calls back into resetCurrentNodeInfo when the message describes this
        // node.
        loadAllNodeInfo.updateNodeInfo(xmlStr);
    }

    /**
     * 当前缓存节点的配置信息发生改变的时候
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetCurrentNodeInfo(String xmlStr) throws SinoImageException {
        logger.info("更新当前节点的配置信息...");
        loadNodeInfo.updateNodeInfo(xmlStr);
    }

    /**
     * 在任意的场后，缓存存储定义被修改时候执行
     *
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetStorageDes(String xmlStr) throws SinoImageException {
        logger.info("更新缓存存储定义信息...");
        loadStorageStrategy.updateStorageDes(xmlStr);
    }
    /**
     * 在任意的场后，定时作业定义被修改时候执行
     *
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetTaskDes(String xmlStr) throws SinoImageException {
        logger.info("更新缓存定时作业定义信息...");
        loadTaskStrategy.updateTaskDes(xmlStr);
    }
    /**
     * 当影像类型缓存策略被修改的时候
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetStorageStrategy(String xmlStr) throws SinoImageException {
        logger.info("更新缓存节点影像类型存储策略...");
        loadStorageStrategy.updateStorageStrategy(xmlStr);
    }

    /**
     * 当定时任务策略信息
     * @param xmlStr
     * @throws SinoImageException
     */
    public void resetTaskStrategy(String xmlStr) throws SinoImageException {
        logger.info("更新完成静态变量中的定时作业策略信息后更新定时作业...");
        // The strategy cache is updated first so that getTaskStrategyByID below reads the new
        // entry.
        loadTaskStrategy.updateTaskStrategy(xmlStr);

        if(StringUtils.hasLength(xmlStr)){
            xmlStr.toUpperCase();
            Document document = null;
            try {
                document = DocumentHelper.parseText(xmlStr);
                // The task id comes from the NODEICLSTASKID element of the pushed XML, and the
                // strategy found is put in a one-element list because changeScheduler takes a
                // list.
                Map<String,String> taskStrategyMap = loadTaskStrategy.getTaskStrategyByID(XMLParseOption.xml2Map(document).get("NODEICLSTASKID"));
                List<Map<String,String>> list = new ArrayList<>();
                list.add(taskStrategyMap);
                //重新更新定时任务
                new SchedulerListenner().changeScheduler(list);
            } catch (DocumentException e) {
                logger.info(xmlStr);
                // By the time this is thrown, the strategy cache has already been updated; only
                // the rescheduling is skipped.
                throw new SinoImageException("SINO-20705","xml报文解析失败",e);
            }
        }
    }

    /**
     * 重置CONSOLE端的配置信息
     */
    public static void resetConsoleInfo(){
        //数据初始化
        loadImgClassDoc = new LoadImgClassDoc();
        // loadImgclsCEStoragy is not rebuilt here, so CE storage data survives a console reset.
        loadNodeInfo = new LoadNodeInfo();
        loadAllNodeInfo = new LoadAllNodeInfo();
        loadStorageStrategy = new LoadStorageStrategy();
        loadTaskStrategy = new LoadTaskStrategy();
    }
}

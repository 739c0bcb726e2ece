/*
 * Global static holder for this node's identity, plus a facade over LazySingleton's cached
 * configuration covering node, capability-domain, storage, image-class and task lookups. Each
 * lookup calls LazySingleton.getInstance() first and then reads one of LazySingleton's static
 * loader fields. ParameterLoadImp writes the IP and port fields at startup. The derived daoUrl is
 * kept after its first successful computation, while getBroCells recomputes and overwrites
 * broCells on every call.
 */
package cn.net.dorrifen.init;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.console.LazySingleton;
import cn.net.dorrifen.init.console.LoadNodeInfo;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 系统配置信息
 */
public class StaticConfigParameter {

    private static Logger logger = Logger.getLogger(StaticConfigParameter.class);

    /* 当前节点 （单节点）ID */
    public static String nodeID = "";

    /* 当前系统ip地址 */
    public static String localIP = "";

    /* 当前系统 http 访问端口 */
    public static String localHttpPort = "";

    /* 当前系统socket访问端口 */
    public static String socketPort = "";

    /* 当前服务是否被停止 */
    public static boolean nodeStop = false;

    /**
     * Parent node's data-service URL; built by getDaoUrl and reused once it is non-empty.
     */
    private static String daoUrl = "";

    /**
     * Result of the most recent getBroCells call; overwritten on each call.
     */
    private static String[] broCells = null;

    /**
     * 检查当前节点是否被停用
     */
    public static void checkNodeIsStop() throws SinoImageException {
        // getInstance runs before the static run flag is read, the same order every accessor here
        // follows.
        LazySingleton.getInstance();
        if (!LoadNodeInfo.nodeIsRun) {
            throw new SinoImageException("SINO-20002", "节点已被停用，无法响应请求！");
        }
    }

    /**
     * 根据节点id获取节点信息
     * 
     * @param node_ID
     */
    public static Map<String, String> getNodeInfoByID(String node_ID) throws SinoImageException {
        // A null or empty ID returns null; the current node's own ID is served from loadNodeInfo,
        // and any other ID from loadAllNodeInfo.
        if (StringUtils.hasText(node_ID)) {
            if (node_ID.equals(nodeID)) {
                LazySingleton.getInstance();
                return LazySingleton.loadNodeInfo.getNodeInfo();
            } else {
                LazySingleton.getInstance();
                return LazySingleton.loadAllNodeInfo.getNodeInfoByID(node_ID);
            }
        }
        return null;

    }

    /**
     * 根据能力域ID获取该能力域所对应的存储域
     * 
     * @param storeId
     */
    public static Map<String, String> getCEStorageDesByID(String storeId) throws SinoImageException {
        // A blank storeId returns null without touching the cache.
        if (StringUtils.hasText(storeId)) {
            LazySingleton.getInstance();
            return LazySingleton.loadImgclsCEStoragy.getCeStorageDesByID(storeId);
        }
        return null;
    }

    /**
     * 根据影像分类id获取影像分类信息
     * 
     * @param iclsId
     * @throws SinoImageException
     */
    public static ImgClsBean getImgClsByID(String iclsId) throws SinoImageException {
        // Unlike the blank-guarded lookups, the ID is passed straight through to the loader.
        LazySingleton.getInstance();
        return LazySingleton.loadImgClassDoc.getImgClassDoc(iclsId);
    }

    /**
     * 获取影像分类对应能力域-存储域信息
     * 
     * @param iclsCeId
     * @throws SinoImageException
     */
    public static Map<String, String> getImgclsCEStrategy(String iclsCeId) throws SinoImageException {
        // A blank iclsCeId returns null without touching the cache.
        if (StringUtils.hasText(iclsCeId)) {
            LazySingleton.getInstance();
            return LazySingleton.loadImgclsCEStoragy.getImgClsCEStrategy(iclsCeId);
        }
        return null;
    }

    /**
     * 根据影像分类id获取能力域存储域配置信息
     * 
     * @param iclsId
     * @throws SinoImageException
     */
    public static List<Map<String, String>> getImgclsCEStrategyByIclsID(String iclsId) throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadImgclsCEStoragy.getImgClsCEStrategyByIclsID(iclsId);
    }

    /**
     * 根据影像分类和日期选择该时间所对应的能力域
     * 
     * @param iclsId
     * @param date
     * @throws SinoImageException
     */
    public static Map<String, String> getImgclsCEStrategyAtDate(String iclsId, String date) throws SinoImageException {
        // Picks the strategy whose validity window contains the given date, walking the image
        // class's strategies in list order.
        LazySingleton.getInstance();
        List<Map<String, String>> imgclsCEStrategyList = LazySingleton.loadImgclsCEStoragy
                .getImgClsCEStrategyByIclsID(iclsId);
        // 根据参数获取能力域策略
        // 判断能力域策略是否唯一
        if (imgclsCEStrategyList.size() == 1) {
            // A single strategy is returned without comparing dates at all; an empty list skips
            // this and falls through the loop to null.
            return imgclsCEStrategyList.get(0);
        }
        // 日期格式的严密校验
        DateUtils.isValidDate(date);

        // The bounds are overwritten on each pass, so each entry is judged only by its own
        // CESTARTT and CEENDT.
        String beginTime = "";
        String endTime = "";
        for (Map<String, String> imgclsCEStrategy : imgclsCEStrategyList) {
            beginTime = imgclsCEStrategy.get("CESTARTT");
            endTime = imgclsCEStrategy.get("CEENDT");
            // An empty CEENDT, or the literal text "null", marks an open-ended entry; per the
            // code's own comment, compareTo results 1 and 3 count as within range.
            if (endTime.equals("") || endTime.equals("null")) { // 该条影像能力域信息无结束时间
                int re = DateUtils.compareTo(date, beginTime);
                if (re == 1 || re == 3) { // 在该能力域范围内
                    return imgclsCEStrategy;
                }
            } else {
                // Only the first eight characters of the end time are compared, so a longer
                // timestamp is cut to the same length as the date string before comparison.
                endTime = endTime.substring(0, 8);
                int be = DateUtils.compareTo(date, beginTime);
                int en = DateUtils.compareTo(date, endTime);
                // A bounded entry matches only when the start test gives 1 or 3 and the end test
                // gives exactly 2; the first matching entry wins.
                if (be == 1 || be == 3) { // 在该能力域范围内
                    if (en == 2) {
                        return imgclsCEStrategy;
                    }
                }
            }
        }
        // Reached when no entry's window contains the date.
        return null;
    }

    /**
     * 根据存储配置ID获取存储配置描述信息
     * 
     * @param fsId
     * @throws SinoImageException
     */
    public static Map<String, String> getStorageDesByID(String fsId) throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadStorageStrategy.getStorageDesByID(fsId);
    }

    /**
     * 根据影像分类id获取存储配置策略信息
     * 
     * @param imgclsID
     * @throws SinoImageException
     */
    public static Map<String, String> getStorageStrategyByICLSID(String imgclsID) throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadStorageStrategy.getStorageStrategyByICLSID(imgclsID);
    }

    /**
     * 根据任务id获取任务信息
     * 
     * @param taskId
     * @throws SinoImageException
     */
    public static Map<String, String> getTaskDesByTaskID(String taskId) throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadTaskStrategy.getTaskDesByID(taskId);
    }

    /**
     * 根据影像分类id获取任务策略信息
     * 
     * @param imgclsID
     */
    public static List<Map<String, String>> getTaskStrategyByICLSID(String imgclsID) throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadTaskStrategy.getTaskStraByICLSID(imgclsID);
    }

    /**
     * 获取所有有效任务策略信息
     * 
     * @return Map<String,Map<String,String>> --- Map<&#60;影像分类,任务列表>,Map<任务ID参数>>
     * @throws SinoImageException
     */
    public static Map<String, Map<String, String>> getAllTaskStrategy() throws SinoImageException {
        LazySingleton.getInstance();
        return LazySingleton.loadTaskStrategy.getTaskStrategy();
    }

    /**
     * 根据影像分类id获取存储配置信息
     * 
     * @param imgclsID
     */
    public static Map<String, String> getFsByICLSID(String imgclsID) {
        LazySingleton.getInstance();
        // Two-step lookup: the image class's storage strategy supplies FSID, which is then
        // resolved to its storage description.
        String fsId = LazySingleton.loadStorageStrategy.getStorageStrategyByICLSID(imgclsID).get("FSID");
        LazySingleton.getInstance();
        return LazySingleton.loadStorageStrategy.getStorageDesByID(fsId);
    }

    /**
     * 获取当前节点信息
     */
    public static Map<String, String> getCurrentNodeInfo() {
        LazySingleton.getInstance();
        return LazySingleton.loadNodeInfo.getNodeInfo();
    }

    /**
     * 根据影像分类id获取该影像所对应的同步节点信息
     * 
     * @param imgclsID
     */
    public static Map<String, String> getSyncNodeInfo(String imgclsID) {
        LazySingleton.getInstance();
        // The strategy's SYNCFNODE is resolved through the all-node cache, so the result is that
        // node's full record.
        String syncNode = LazySingleton.loadStorageStrategy.getStorageStrategyByICLSID(imgclsID).get("SYNCFNODE");
        LazySingleton.getInstance();
        return LazySingleton.loadAllNodeInfo.getNodeInfoByID(syncNode);
    }

    /**
     * 获取当前子节点所对应父节点的数据服务地址
     */
    public static String getDaoUrl() {
        if (daoUrl == null || daoUrl.equals("")) {
            try {
                Map<String, String> nodeInfo = StaticConfigParameter.getCurrentNodeInfo();
                String fId = nodeInfo.get("NODEFID");
                Map<String, String> fNodeInfo = StaticConfigParameter.getNodeInfoByID(fId);
                String fIp = fNodeInfo.get("NODEIP");
                String fHttp = fNodeInfo.get("NODEHTTP");
                StringBuilder builder = new StringBuilder();
                builder.append("http://").append(fIp).append(":").append(fHttp)
                        .append("/sinoimage-cache/wsservice/dataservice");
                daoUrl = builder.toString();
            } catch (Exception e) {
                // Any failure, such as a missing parent record, is logged and rethrown with an
                // empty code; daoUrl stays empty, so the next call tries again.
                logger.error("当前缓存配置信息有误，无法使用远程数据库功能。", e);
                throw new SinoImageException("", "当前缓存配置信息有误");
            }
        }
        return daoUrl;
    }

    /**
     * 获取当前集群节点所有同一集群内的兄弟节点id
     */
    public static String[] getBroCells() {
        // Siblings are all cluster nodes (NODEISCELL "1") sharing the current node's NODECELLID,
        // the current node included when it appears in the all-node map.
        Map<String, String> nodeInfo = StaticConfigParameter.getCurrentNodeInfo();
        String isCell = nodeInfo.get("NODEISCELL");
        if ("1".equals(isCell)) { // 集群节点
            logger.info("当前节点为集群节点...");
            String myFCell = nodeInfo.get("NODECELLID");
            // A cluster node with no cell id cannot be grouped, so the call aborts instead of
            // returning a partial list.
            if (myFCell == null || "".equals(myFCell)) {
                throw new SinoImageException("", "数据配置有误，集群节点（当前节点）未指定父级节点。");
            }
            List<String> list = new ArrayList<String>();
            LazySingleton.getInstance();
            // Results follow this map's iteration order, and a single misconfigured cluster node
            // anywhere in it aborts the whole call.
            Map<String, Map<String, String>> allNodeMap = LazySingleton.loadAllNodeInfo.getNodeInfoMap();
            Iterator<Map.Entry<String, Map<String, String>>> it = allNodeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map<String, String> node = it.next().getValue();
                String iscell = node.get("NODEISCELL");
                if ("1".equals(iscell)) { // 集群节点
                    String cellFId = node.get("NODECELLID");
                    if (cellFId == null || "".equals(cellFId)) {
                        throw new SinoImageException("", "数据配置有误，集群节点未指定父级节点。");
                    } else if (cellFId.equals(myFCell)) {
                        list.add(node.get("NODEID"));
                    }
                }
            }
            // The cached array is replaced on every call.
            broCells = list.toArray(new String[0]);
        } else {
            logger.info("当前节点非集群节点，不存在兄弟节点。");
            // A non-cluster node gets a one-element array holding its own nodeID.
            broCells = new String[1];
            broCells[0] = StaticConfigParameter.nodeID;
        }
        return broCells;
    }

}

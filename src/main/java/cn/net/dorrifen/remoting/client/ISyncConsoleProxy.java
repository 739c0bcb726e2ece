package cn.net.dorrifen.remoting.client;

import cn.net.dorrifen.exception.SinoImageException;

import java.util.List;

/**
 * 用于远程同步http协议调用 服务接口
 * 主要包含提同步配置所需要提供的连接池配置信息数据支持
 */
public interface ISyncConsoleProxy {

    /**
     * 获取所有影像类型信息
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllImgClass() throws SinoImageException;

    /**
     * 获取指定IMGCLASSID的影像类型信息
     *
     * @param imgclsId
     * @return String<编码+自定义><<::>>...
     * @throws SinoImageException
     */
    public String getImgClass(String imgclsId) throws SinoImageException;

    /**
     * 获取所有数据库存储信息
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllCEStore() throws SinoImageException;

    /**
     * 获取可添加的任务对应的数据库策略获取
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getCEStrategy() throws SinoImageException;

    /**
     * Same as getCEStrategy but limited to one image class ID. Remote failures are reported as
     * SinoImageException.
     */
    public List getCEStrategyByImgcls(String imgclsid) throws SinoImageException;

    /**
     * 获取所有的节点信息
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllNodeInfo() throws SinoImageException;

    /**
     * 获取本地相关节点信息
     *
     * @param nodeID
     * @param itemName
     * @param orderNum
     * @return String 根据itemID or itemName or orderNum
     * @throws SinoImageException
     */
    public String getNodeInfo(String nodeID, String itemName, String orderNum) throws SinoImageException;

    /**
     * 获取所有存储路径信息
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllStorageDes() throws SinoImageException;

    /**
     * 获取某个影像类型的存储策略
     *
     * @param iclsID
     * @return String<仅存储><<::>>备份层m<<::>>备份层n
     * @throws SinoImageException
     */
    public String getStorageStrategy(String iclsID) throws SinoImageException;

    /**
     * 获取所有影像类型存储策略
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllStorageStrategy() throws SinoImageException;

    /**
     * 获取所有任务列表信息
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllTaskDes() throws SinoImageException;

    /**
     * 獲取某個任務的信息
     *
     * @param taskID
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getTaskStrategy(String taskID) throws SinoImageException;

    /**
     * 获取所有启用的任务列表
     *
     * @return List<表结构>
     * @throws SinoImageException
     */
    public List getAllTaskStrategy() throws SinoImageException;
}

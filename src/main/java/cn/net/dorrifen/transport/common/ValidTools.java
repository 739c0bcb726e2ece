/*
 * Static argument checks run before transport work. checkImgClass looks up the image class's
 * storage strategy in StaticConfigParameter and rejects the class unless the current node has it
 * enabled. isTransServer and isLocalDBOper read node-info flags. The remaining checks assert that
 * an identifier has text and a maximum or exact length. Failures surface as exceptions from
 * AssertUtil or as SinoImageException codes SINO-20003 and SINO-20004.
 */
package cn.net.dorrifen.transport.common;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.util.AssertUtil;

import java.util.Map;

/**
 * 校验工具类
 */
public class ValidTools {
    
    /**
     * 作用： 校验影像类型ID(ICLSID)的有效性及在当前缓存服务器上是否存在
     * @param imgClassID ： 影像类型ID(ICLSID)
     */
    public static void checkImgClass(String imgClassID){
        AssertUtil.hasText(imgClassID);
        // A null map means the class has no strategy on this node, and it is reported with the
        // same code as a disabled class.
        Map<String ,String> iclsFs = StaticConfigParameter.getStorageStrategyByICLSID(imgClassID);
        if(iclsFs == null){
            throw new SinoImageException("SINO-20003","当前影像类型在该缓存节点未启用。影像类型【imgClassID="+imgClassID+"】");
        }
		// 验证当前影像类型在当前节点是否启用
		String fs = iclsFs.get("NODEICLSSTATE");
		// Only an NODEICLSSTATE of "1", compared ignoring case, counts as enabled; an absent or
		// any other value is rejected.
		if (fs == null || !fs.equalsIgnoreCase("1")) {
			throw new SinoImageException("SINO-20003",
					"当前影像类型在该缓存节点未启用。影像类型【imgClassID=" + imgClassID + "】");
		}
    }
    
    /**
     * 作用： 判断当前节点是否是传输表的中转节点
     */
    public static boolean isTransServer(){
    	Map<String, String> nodeInfo = StaticConfigParameter.getCurrentNodeInfo();
    	String nodeType = null;
    	try {
    		nodeType = nodeInfo.get("NODETYPE");
	    }
	    catch (Exception e) {
		    // Any failure of the lookup, including a NullPointerException from a null node-info
		    // map, becomes SINO-20004.
		    throw new SinoImageException("SINO-20004");
	    }
        // Only a NODETYPE of "3" returns true; a missing type returns false.
        return "3".equals(nodeType);
    }
    
    /**
     * 作用： 判断当前是否为数据操作表的当前节点的操作
     * @param nodeInfoMap 节点信息
     */
    public static boolean isLocalDBOper(Map<String, String> nodeInfoMap){
        // This is an exact, case-sensitive match on "1", unlike the case-insensitive state check
        // in checkImgClass.
        return nodeInfoMap.get("NODEDB").equals("1");
    }

    public static void checkIclsId(String iclsId){
        AssertUtil.hasText(iclsId);
        AssertUtil.isTrue(iclsId.length() <= 6);
    }

    public static void checkBankNo(String bankNo){
        AssertUtil.hasText(bankNo);
        AssertUtil.isTrue(bankNo.length() <= 8);
    }

    public static void checkTellerNo(String tellerNo){
        AssertUtil.hasText(tellerNo);
        AssertUtil.isTrue(tellerNo.length() <= 8);
    }

    /**
     * Unlike the ID checks above, which cap the length, batch number, MD5 and sequence must match
     * exactly: 36, 32 and 4 characters.
     */
    public static void checkBatchNo(String batchNo){
        AssertUtil.hasText(batchNo);
        AssertUtil.isTrue(batchNo.length() == 36);
    }

    public static void checkMd5(String md5){
        AssertUtil.hasText(md5);
        AssertUtil.isTrue(md5.length() == 32);
    }

    public static void checkImgSequence(String imgSeq){
        AssertUtil.hasText(imgSeq);
        AssertUtil.isTrue(imgSeq.length() == 4);
    }
}

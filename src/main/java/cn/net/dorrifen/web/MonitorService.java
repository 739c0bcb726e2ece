/*
 * Supplies the monitor controller with a cache state, a task list and batch lists, each row
 * wrapped in a JsonObject with its id. Batch queries go through a BatchDaoProxy fetched from
 * SpringContextHelper when the object is built, filtered by the node id copied from
 * StaticConfigParameter at that time. The task list is static and built by the first getTasks
 * call. stopTaskThread relies on that list, so it must come after getTasks; it edits the same
 * JobInfo objects that later calls return.
 */
package cn.net.dorrifen.web;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.JobInfo;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.service.impl.BatchDaoProxy;
import cn.net.dorrifen.util.MsgConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MonitorService {

	/**
	 * Static, so every instance and request shares one list; it stays null until getTasks first
	 * runs.
	 */
	private static List taskList ;
	
	/**
	 * Looked up by name while the object is being constructed, not injected.
	 */
	private BatchDaoProxy batchDao = (BatchDaoProxy)SpringContextHelper.getBean("batchDaoProxy");
	
	/**
	 * Copied once at construction, so later reassignment of StaticConfigParameter.nodeID is not
	 * seen here.
	 */
	private String nodeID = StaticConfigParameter.nodeID;
	
	private Map map;

	/*
	 * 是否可用
	 */
	boolean ThreadState = false;
	/*
	 * 线程id号
	 */
	String id;

	/**
	 * 动态数据库缓存状态查看
	 * @return String 缓存数据库动态状态
	 */
	public String getCacheState(){
		
		if(nodeID!=null&&!nodeID.equals("")){
			return "T";
		}else{
			return "F";
		}
		
	}

	/**
	 * 线程状态
	 * @param mapState
	 */
	public void getThreadState(Map mapState)
	{

		// A missing or non-Boolean state entry fails at the cast and unboxing on the next line.
		id = (String) mapState.get("taskId");
		ThreadState = (Boolean) mapState.get("state");

	}

	/**
	 * 获取各线程运行状况
	 * @return List
	 */
	public List getTasks()
	{
		// Built on the first call only, so states set by stopTaskThread stay.
		if(taskList == null) taskList = new ArrayList();
		if(taskList.size()==0){
			// Twenty jobs get thread ids 0 to 19, so each id equals the job's index in taskList.
			// Names are thread1 followed by the index, from thread10 to thread119.
			for (int i = 0; i < 20; i++)
		        {
		            JobInfo job = new JobInfo();
		            job.setTaskName("thread1"+i);
		            job.setThreadId(String.valueOf(i));
		            
		            job.setRunState("运行");
		            // Each row's id is the thread id text and its cell is the job itself.
		            taskList.add(new JsonObject(job.getThreadId(), job));
		        }
		}
		return taskList;

	}
	
	/**
	 * 同步错误曾信息获取
	 * @return
	 */
	public List getSyncWrongBatchs(){
		
		
		List imgTypeList = new ArrayList();
		List syncList   =  new ArrayList();
		
		Map<String, Map<String, String>> taskMap = StaticConfigParameter.getAllTaskStrategy();
		
		String imgType = null;
		/**
		 * ICLS ID和配置任务ID为Key值
		 * ICLS ID 在 MAP 中存在
		 * 
		 */
		if(taskMap!=null){
			
			for(String nodeIclsTaskId: taskMap.keySet()){
				Map<String, String> map = taskMap.get(nodeIclsTaskId);
				// When ICLSID is missing, getString yields the text "null", because String.valueOf
				// is applied to the map value.
				imgType = getString(map,"ICLSID");
				imgTypeList.add(imgType);
			}
			
			if(imgTypeList!=null){
				
				for(int  i = 0; i< imgTypeList.size(); i++){
					
					imgType = (String) imgTypeList.get(i);
					
					BatchInfo batch = new BatchInfo(imgType);
					
					// The first query counts only unsynchronized batches for this ICLS id and
					// node, and its size becomes imgAmount.
					batch.setSyncState(MsgConstant.NOSYNCED);
					batch.setIclsId(imgType);
					batch.setNodeNo(nodeID);
					
					List<BatchInfo> listBatch = batchDao.queryBatch(batch);

					/**
					 * 未同步用曾信息 GridJson封装
					 * 
					 */
					batch.setImgAmount(listBatch.size());
					/**
					 * 全部批号客_ID
					 */
					BatchInfo batchAll = new BatchInfo();
					batchAll.setIclsId(imgType);
					batchAll.setNodeNo(nodeID);
					// The second query has no sync-state filter, so it counts all batches; the
					// count is stored as text in spareOne. With 3 unsynchronized batches out of
					// 10, a row shows imgAmount 3 and spareOne 10.
					List<BatchInfo> listBatchAll = batchDao.queryBatch(batchAll);
					String count = String.valueOf(listBatchAll.size());
					
					batch.setSpareOne(count);
					
					System.out.println("count = " + count);
					
					// Rows are keyed by ICLS id, so strategies that share an ICLS id produce rows
					// with the same id.
					syncList.add(new JsonObject(batch.getIclsId(), batch));
				}
				
				return syncList;
			}

			
		}
		
		return syncList;
		
	}
    /**
     * 未同步成功曾信号<br>
     * return List
     * @param icls_id
     * @return
     */
    public List getViewBatchs(String icls_id){
    
    	List batchsList = new ArrayList();
		BatchInfo batch = new BatchInfo();
		batch.setSyncState(MsgConstant.NOSYNCED);
		batch.setIclsId(icls_id);
		batch.setNodeNo(nodeID);
		
		// Filtered by unsynchronized state, ICLS id and node; the loop below keys each row by its
		// batch number.
		List<BatchInfo> listBatch = batchDao.queryBatch(batch);

		/**
		 * 未同步用曾信息 GridJson封装
		 * 
		 */
		batch.setImgAmount(listBatch.size());
		
		for (BatchInfo batchInfo : listBatch) 
	       {
	            batchsList.add(new JsonObject(batchInfo.getBatchNo(), batchInfo));
	       } 
		
		return batchsList;
    }
    
    /**
     * 所有批号信息<br>
     * return List
     * @param icls_id
     * @return
     */
    public List getAllViewBatchs(String icls_id){
    
    	List batchsList = new ArrayList();
		BatchInfo batch = new BatchInfo();
		batch.setIclsId(icls_id);
		batch.setNodeNo(nodeID);
		
		// Same as getViewBatchs but without the sync-state filter, so every batch of the id and
		// node is returned.
		List<BatchInfo> listBatch = batchDao.queryBatch(batch);

		/**
		 * 批号信息 GridJson封装
		 * 
		 */
		batch.setImgAmount(listBatch.size());
		
		for (BatchInfo batchInfo : listBatch) 
	       {
	            batchsList.add(new JsonObject(batchInfo.getBatchNo(), batchInfo));
	       } 
		
		return batchsList;
    }

	
	/**
	 * 线程停止
	 * @param threadId
	 */
	public void stopTaskThread(String threadId){
     
		// threadId is used directly as the list index, which matches the ids getTasks assigns. A
		// non-numeric id throws NumberFormatException, an out-of-range one throws
		// IndexOutOfBoundsException, and the call fails while taskList is still null.
		JsonObject jsonObject = (JsonObject) taskList.get(Integer.parseInt(threadId));
		
		JobInfo jobInfo = (JobInfo) jsonObject.getCell();
		
		// The change is made on the shared JobInfo, so the next getTasks result shows the stopped
		// state.
		jobInfo.setRunState("停止");
	}
	
	private int getInt(Map<String, String> map, String key){
		// A missing key becomes the text "null" and throws NumberFormatException.
		return Integer.parseInt(getString(map,key));
	}
	
	private String getString(Map<String, String> map, String key){
		return String.valueOf(map.get(key));
	}

}

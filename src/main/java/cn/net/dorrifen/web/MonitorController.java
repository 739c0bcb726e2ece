/*
 * Serves the monitor pages and the paged JSON data behind them over GET, answering as plain UTF-8
 * text. The page actions return view names, and the two select actions store the icls_id request
 * parameter in the session, where the batch grid actions later read it to query MonitorService.
 * Each data action fetches a full list from MonitorService, cuts one page out of it with pageList,
 * and serializes that page with json-lib. It then wraps the page in an object holding page, total
 * and rows. stopJob marks a task as stopped in the task list held by the service, so later getJobs
 * calls show the change.
 */
package cn.net.dorrifen.web;

import cn.net.dorrifen.util.AssertUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/monitor", method=RequestMethod.GET, produces = "text/plain;charset=utf-8")
public class MonitorController {

	@Autowired
    private MonitorService monitorService;
    
	
	public void setMonitorService(MonitorService monitorService) {
		this.monitorService = monitorService;
	}
    
    @RequestMapping("/index.action")
    public String toMonitorPage( Model model, HttpServletRequest request) {
    		
    		// The state is T when the service has a non-empty node id, otherwise F.
    		String state = monitorService.getCacheState();
    		request.setAttribute("state", state);
    		
    		Runtime runtime=Runtime.getRuntime();
    		/**
    		 * 程序执行时间
    		 */
    		long run_time = 0;
    		/**
    		 * JVM内存
    		 */
    		model.addAttribute("jvm_Memory_use", (runtime.totalMemory())/1048576);
    		// As on the line above, integer division by 1048576 turns bytes into whole megabytes,
    		// truncated; for example 536870912 bytes gives 512. maxMemory is the largest heap the
    		// JVM may grow to.
    		model.addAttribute("jvm_Memory_max", (runtime.maxMemory())/1048576);
    		// run_time is never changed from 0 before it reaches the model.
    		model.addAttribute("run_time",run_time);
    		
        return "index";
    }
    
    
    /**
     * 选择批号
     * @param request
     * @return
     */
    @RequestMapping("/selectBatch.action")
    public String selectBatch(HttpServletRequest request) {
        
        // The id is kept in the user's session for the grid's requests that follow.
        String icls_id = request.getParameter("icls_id");
        request.getSession().setAttribute("icls_id", icls_id);
        		
        System.out.println("id = " + icls_id);
        
        return "selectBatch";
    }
    
    /**
     * 未同步批号曾信号
     * @param page
     * @param rp
     * @return
     */
    @RequestMapping("/getViewBatchs.action")
    @ResponseBody
    public String getViewBatchs(@RequestParam int page, int rp, HttpSession session) {
        /**
         * 返回的JSON包含页码（page）、总行数（total）
         * 和 rows（当前页数据，JSONArray）
         */
    	
    	List batchList = monitorService.getViewBatchs((String) session.getAttribute("icls_id"));
    	
        // The raw list goes to pageList unchanged; a page number past the end is clamped to the
        // last page there.
        List PageList = pageList(batchList,page,rp);
        
        JSONArray PageArray = JSONArray.fromObject(PageList);
        
        StringBuffer jsonBuf = new StringBuffer("{\"page\":").append(page).append(",");
        
        // total is the size of the whole list, not of the page, so the grid can work out how many
        // pages there are.
        jsonBuf.append("\"total\":").append(batchList.size()).append(",\"rows\":");
        
        // Concatenating the closing brace also turns the buffer into a String, giving text such as
        // {"page":2,"total":25,"rows":[...]}.
        return jsonBuf.append(PageArray.toString())+"}";
    }
    
    /**
     * 选择的全部批号
     * @param request
     * @return
     */
    @RequestMapping("/selectAllBatch.action")
    public String selectAllBatch(HttpServletRequest request) {
        
        String icls_id = request.getParameter("icls_id");
        // This uses the same session key as selectBatch, so both batch grids read whichever id
        // this session selected last.
        request.getSession().setAttribute("icls_id", icls_id);
        		
        System.out.println("id = " + icls_id);
        
        return "selectAllBatch";
    }
    
    
    /**
     * 所有批号信息
     * @param page
     * @param rp
     * @return
     */
    @RequestMapping("/getAllViewBatchs.action")
    @ResponseBody
    public String getAllViewBatchs(@RequestParam int page, int rp, HttpSession session) {
        /**
         * 返回的JSON包含页码（page）、总行数（total）
         * 和 rows（当前页数据，JSONArray）
         */
    	
    	List batchList = monitorService.getAllViewBatchs((String) session.getAttribute("icls_id"));
    	
        // Paging and the JSON envelope are the same as in getViewBatchs, but the list covers all
        // batches, not only the unsynchronized ones.
        List PageList = pageList(batchList,page,rp);
        
        JSONArray PageArray = JSONArray.fromObject(PageList);
        
        StringBuffer jsonBuf = new StringBuffer("{\"page\":").append(page).append(",");
        
        jsonBuf.append("\"total\":").append(batchList.size()).append(",\"rows\":");
        
        return jsonBuf.append(PageArray.toString())+"}";
    }
    
    /**
     * 
     * @param page
     * @param rp
     * @return
     */
	@RequestMapping("/getJobs.action")
	@ResponseBody
	public String getTasks( @RequestParam int page , int rp)
	{

                // The service builds this task list once and keeps it across requests, so stopped
                // states set through stopJob appear here.
                List jobList = monitorService.getTasks();
                
                List PageList = pageList(jobList,page,rp);
                
                JSONArray jobArray = JSONArray.fromObject(PageList);
                /**
                 * 返回的JSON包含页码（page）、总行数（total）
                 * 和 rows（当前页数据，JSONArray）
                 */
                StringBuffer jsonBuf = new StringBuffer("{\"page\":").append(page).append(",");
                
                jsonBuf.append("\"total\":").append(jobList.size()).append(",\"rows\":");
                
                return jsonBuf.append(jobArray.toString())+"}";
	}
	
	@RequestMapping("/getSyncInfo.action")
	@ResponseBody
	public String getSyncErrorBatchs( @RequestParam int page , int rp)
	{

                // The list holds one row per configured task strategy, and each row carries an
                // unsynchronized count and a total batch count.
                List syncList = monitorService.getSyncWrongBatchs();
                
                List PageList = pageList(syncList,page,rp);
                
                JSONArray PageArray = JSONArray.fromObject(PageList);
                /**
                 * 返回的JSON包含页码（page）、总行数（total）
                 * 和 rows（当前页数据，JSONArray）
                 */
                StringBuffer jsonBuf = new StringBuffer("{\"page\":").append(page).append(",");
                
                jsonBuf.append("\"total\":").append(syncList.size()).append(",\"rows\":");
                
                return jsonBuf.append(PageArray.toString())+"}";
	}
    
    
	/**
	 * 线程停止
	 * @param jobId
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("/stopJob.action")
	@ResponseBody
	public String stopJob( @RequestParam String jobId)
			throws Exception {
		try {
			AssertUtil.hasText(jobId, "线程号无效！");
			monitorService.stopTaskThread(jobId);
		} catch (Exception ex) {
			// Only the message is carried over; the original exception type and stack trace are
			// lost in the rethrow.
			throw new Exception(ex.getMessage());
		}
		// The text 1 tells the caller that the stop call finished without an exception.
		return "1";
	}
	
    /**
     * 描述：数据分页 <br>
     * @param jobList
     * @param currentPage
     * @param pageNum
     * @return 分页数据集
     *
     */
    public static List<Object> pageList(List<Object> jobList,int currentPage,int pageNum){
    	
        // pageCount is the ceiling of size / pageNum: with 25 items and pageNum 10, the remainder
        // is 5, so there are 3 pages. A pageNum of 0 throws ArithmeticException at the modulo.
        int pageCount=0;
        
        if(jobList.size()%pageNum==0){
            pageCount=jobList.size()/pageNum;
        }else{
            pageCount=jobList.size()/pageNum+1;
        }
        
        // A page past the end is clamped to the last one, so page 5 of 3 returns page 3. An empty
        // list gives pageCount 0, so currentPage becomes 0.
        if(currentPage>pageCount){
            currentPage=pageCount;
        }
        List<Object> pageList = new ArrayList<Object>();
        
        // The window runs from (currentPage-1)*pageNum up to currentPage*pageNum and stops at the
        // list size; page 3 with pageNum 10 over 25 items takes indexes 20 to 24. The
        // currentPage>0 guard gives an empty page for an empty list or for a page of 0 or below.
        for(int i=(currentPage-1)*pageNum;i<jobList.size()&&i<currentPage*pageNum&&currentPage>0;i++){
        	pageList.add(jobList.get(i));
        }
        
        return pageList;
    }
}

/*
 * Base class for tasks run as their own thread: run marks the state RUNNING, calls the subclass's
 * startTask and sets FINASH in finally, so the state advances even when startTask throws.
 */
package cn.net.dorrifen.quartz.task;

import java.util.Map;

/**
 * <p>待处理任务处理线程类</p>
 */
public abstract class ThreadTask extends Thread implements Task{
    
	public enum STATE{
        NEW,RUNNING,FINASH;
    }
    protected Map<String,String> parameters = null;   
    private String state = "NEW";	
	
	public STATE getTaskState(){
    	return STATE.valueOf(state);
    }
    
    @Override
    public void setParameters(Map<String, String> parameters){
        this.parameters = parameters;
    }
    public Map<String, String> getParameters(){
        return this.parameters;
    }
    @Override
    public void run(){
        state = "RUNNING";
        try { 
            startTask();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            state = "FINASH";
        } 
    }
}

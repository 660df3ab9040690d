/*
 * A worker thread base that pairs a lock-guarded object queue with a wake-up signal. Push,
 * AddFirst and MergetoFirst each add under LIST_LOCK and then notify THREAD_LOCK, and a subclass's
 * run loop waits in WaitforSignalObject and drains with Pop while isRuning returns true. The two
 * locks are separate, so a notify sent while no thread is waiting is lost, and a waiting loop
 * needs a finite timeout. exit clears the running state, wakes the waiter and joins for at most
 * 200 ms.
 */
package com.eltenix.common;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;

public class ListThread extends Thread {
	protected boolean bExit = false;
	
	 private final Object THREAD_LOCK = new Object();
	 private final Object LIST_LOCK = new Object();

	 public static final long INFINITE = 0x7FFFFFFF;
	 
    LinkedList<Object> mList=new LinkedList<Object>();
 
	 /**
	  * Object.wait(0) waits with no timeout. An interruption is caught and printed, so the caller
	  * just returns early.
	  */
	 public void WaitforSignalObject(long milliSeconds)
	 {
		 try 
		 {
			 synchronized (THREAD_LOCK) 
			 {
				 THREAD_LOCK.wait(milliSeconds);
			 }
		} 
		 catch (Exception e) 
		 {
			 e.printStackTrace();
		} 
	 }
	 
	 public void setEvent()
	 {
		 synchronized (THREAD_LOCK)
		 {
			 THREAD_LOCK.notify();
		 }
	 }
	 
	 public void Push(Object packet)
	 {
		 synchronized (LIST_LOCK) 
		 {
			 mList.addLast(packet);
		}
		 
		 setEvent();
		 
	 }
	 
	 
	 public void AddFirst(Object packet)
	 {
		 synchronized (LIST_LOCK) 
		 {
			 mList.addFirst(packet);
		}
		 
		 setEvent();
		 
	 }

	 /**
	  * Walks backwards so the merged items keep their own order ahead of the old ones; for
	  * example, [a,b] merged onto [x] gives [a,b,x].
	  */
	 public void MergetoFirst(ArrayList<Object> list)
	 {
		 synchronized (LIST_LOCK) 
		 {
			 if(list != null)
			 {
				 for (int i = list.size() - 1; i >= 0; i--) {
					 mList.addFirst(list.get(i));
				}
			 }
		}
		 
		 setEvent();
		 
	 }
	 
	 public Object Pop()
	 {
		 synchronized (LIST_LOCK) 
		 {
	    	if (mList.size()>0)
	    	{
	    		return mList.removeFirst();
			}
	    	else
	    	{
	    		return null;
			}
		}
	 }
	 
	 /**
	  * On an empty queue LinkedList.getFirst throws NoSuchElementException, whereas Pop returns
	  * null.
	  */
	 public Object First()
	 {
		 synchronized (LIST_LOCK) 
		 {
	    		return mList.getFirst();
		}
	 }
	 
	 public void Clear()
	 {
		 synchronized (LIST_LOCK) 
		 {
	    		mList.clear();
		}
	 }
	 
	 public int size()
	 {
		 synchronized (LIST_LOCK) 
		 {
	    		return mList.size();
		}
	 }

	 /**
	  * Copies and clears within one lock hold, so an item pushed at the same time is neither lost
	  * nor returned twice.
	  */
	 public LinkedList<Object> removeAll(){
		synchronized (LIST_LOCK) {
				LinkedList<Object> dup = new LinkedList<>(mList);
				mList.clear();
				return dup;
		}
	 }
	 
	 @Override
	public synchronized void start() 
	{
		super.start();
		bExit = false;
	}
	 
	 public void exit()
	 {
	        bExit = true;
	        setEvent();
	        try {
				join(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
	 }
	 
	 
	 long lTimeStamp=SystemClock.uptimeMillis();
	 
	 /**
	  * Logs a heartbeat at most once per 5000 ms of uptime, and only when both debug flags are on;
	  * the result depends only on bExit.
	  */
	 public boolean isRuning()
	 {
		 if ((SystemClock.uptimeMillis()-lTimeStamp)>5000) {
			if (LogDebug.IS_DEBUG_READ() && LogDebug.IS_DEBUG_WRITE()) {
				LogUtils.LOGW("ListThread", this.getClass().getSimpleName() + " isRuning!");
			}
			 lTimeStamp=SystemClock.uptimeMillis();
		}
		 
		 return !bExit;
	 }
	 
}

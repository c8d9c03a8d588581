/*
 * Runs Runnables on a fixed set of background threads fed from one shared queue, with a single
 * pool per process. executeIfAbsent skips a task that is already queued or running, and
 * executeFirst moves a task to the head of the queue. Every check and change of the queue holds
 * the queue's monitor, and workers wait on that monitor until notifyAll signals new work.
 */
package com.tormevex.sdk.thread;

import com.tormevex.sdk.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class ThreadPool {
  private static final String TAG = ThreadPool.class.getSimpleName();
	
	private static ThreadPool instance = null;
	
	protected static int defaultPoolSize = 3;
	
	protected int poolSize = defaultPoolSize;
	
	protected WorkerThread[] workers;
	
	private final LinkedBlockingQueue<Runnable> taskQueue;
	
	/**
	 * 构造函数
	 */
	private ThreadPool(int poolSize) {
		
		// A size of 0 keeps the default of 3 workers; any other value is used as given.
		if (poolSize != 0)
			this.poolSize = poolSize;
		
		taskQueue = new LinkedBlockingQueue<Runnable>();
		if(workers == null)
		createWorkers();
	}
	
	/**
	 * 线程池单例实现
	 * @return
	 */
	public static synchronized ThreadPool getInstance(){
		return getInstanceWithSize(0);
	}
	
	/**
	 * 线程池单例实现
	 * @param poolSize
	 * @return
	 */
	public static synchronized ThreadPool getInstanceWithSize(int poolSize){
		// Only the first call builds the pool, so a size passed later is ignored; getInstance
		// passes 0, which means the default.
		if(instance == null){
			instance = new ThreadPool(poolSize);
		}
		return instance;
	}
	
	protected void createWorkers() {
		//线程池
		workers = new WorkerThread[poolSize];
		
		for (int i = 0; i < poolSize; i++) {
			workers[i] = new WorkerThread();
			workers[i].start();
		}
	}
	
	/**
	 * Stops at the first worker whose current task equals the given one; a null task never
	 * matches.
	 */
	public boolean dispatch(Runnable task) {
  
  		boolean result = false;
  		for (int i = 0; i < poolSize; i++) {
  			result |= workers[i].isCurrentTask(task);
  			if (result) {
  				break;
  			}
  		}
  		return result;
  	}

  	protected void executeIfAbsent(Runnable task) {
  		// check the queue contains the same task
  		synchronized (taskQueue) {
  			try {
  
  				boolean isInQueue = taskQueue.contains(task);
  				boolean isContained = dispatch(task);
  
  				// The task is queued only when it is neither waiting nor running, so equal tasks
  				// never run twice at once through this path.
  				if (!isInQueue && !isContained) {
  					taskQueue.put(task);
  					taskQueue.notifyAll();
  				}
  			} catch (InterruptedException e) {
  				e.printStackTrace();
  			}
  		}
  	}

  	/**
  	 * Example: with A, B, C queued and C not running, C is removed, A and B are drained out, C is
  	 * put first and A, B are added back, giving C, A, B. A task a worker is already running is
  	 * left alone.
  	 */
  	protected void executeFirst(Runnable task) {
  		// check the queue contains the same task
  		synchronized (taskQueue) {
  			try {
  
  				boolean isInQueue = taskQueue.contains(task);
  				boolean isContained = dispatch(task);
  
  				if (!isContained) {
  					if (isInQueue) {
  						taskQueue.remove(task);
  					}
  					LinkedBlockingQueue<Runnable> unprocessedTasks = new LinkedBlockingQueue<Runnable>();
  					taskQueue.drainTo(unprocessedTasks);
  					taskQueue.put(task);
  					taskQueue.addAll(unprocessedTasks);
  
  					taskQueue.notifyAll();
  				}
  			} catch (InterruptedException e) {
  				e.printStackTrace();
  			}
  		}
  	}

	
	class WorkerThread extends Thread {
		
		private boolean stopped;
		Runnable currentTask;

		/**
		 * 构造函数
		 */
		public WorkerThread() {
			stopped = false;
			currentTask = null;
		}

		public boolean isCurrentTask(Runnable task) {
			if (task == null) {
				return false;
			} else {
				synchronized (taskQueue) {
					return task.equals(currentTask);
				}
			}
		}

		/**
		 * The inner wait loop rechecks emptiness after every wake-up, and the task is taken under
		 * the lock but run outside it, so other workers and submitters are not blocked.
		 */
		@Override
		public void run() {
			while (!stopped) {
				synchronized (taskQueue) {
					while (taskQueue.isEmpty()) {
						try {
							taskQueue.wait();
						} catch (InterruptedException e) {
							
						}
					}
					try {
						currentTask = taskQueue.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
					try {
						if(currentTask != null){
							currentTask.run();
						}
					} catch (RuntimeException e) {
						LogUtil.logError("debug_init", "error=" + e.getMessage());
					} finally {
						currentTask = null;
					}
			}
		}
	}
}

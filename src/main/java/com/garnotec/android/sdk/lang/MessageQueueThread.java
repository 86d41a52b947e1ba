package com.garnotec.android.sdk.lang;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.garnotec.android.sdk.log.ServiceLog;

/**
 * This class implements HandlerThread base class from android SDK to implement externally
 * controlled message or data processing queue.
 * 
 */
public abstract class MessageQueueThread<T> extends HandlerThread {
    
    /** Helper class for controlling MessageQueueThread workflow. */
    public interface FlowCallback {
    	/** Callback will be called when MessageQueueThread have been started and get ready to process data.*/
        void onStart();
        /** Callback will be called when new data appends to queue. */
        void onNewDataAdded(int queueSize);
        /** Callback will be called when data is taken from the queue for processing. */
        void onDataProcessing(int queueSize);
    }
    
	/** Field is used for generating unique names for thread instances. */
    private static long CREATION_COUNTER = Long.MIN_VALUE;
    
	/** Generates unique numbers for thread names. */
	private static synchronized Long getCreationNum() {
		// Wraps from Long.MAX_VALUE back to Long.MIN_VALUE. The first thread gets Long.MIN_VALUE +
		// 1, and names repeat only after 2^64 threads.
		if (CREATION_COUNTER == Long.MAX_VALUE) {
			CREATION_COUNTER = Long.MIN_VALUE;
		} else {
			CREATION_COUNTER++;
		}
		return CREATION_COUNTER;
	}
    
    /** Handler that will be used for data processing. */
    private QueueHandler<T> handler = null;
    
	/** Number of pending data packages. */
	private int pendingCount = 0;
	/** Flow callback watcher for flow state. */
	private final FlowCallback flowCallback;
    
	/** Protected constructor that can be called only by class derived instances 
	 * 
	 * @param priority Priority of thread.
	 * @param callback Flow callback.
	 */
	protected MessageQueueThread(int priority, FlowCallback callback) {
		// getCreationNum is static, so it may be called in the super-constructor argument.
		super("MessageQueueThread: " + Long.toString(getCreationNum()), priority);
		this.flowCallback = callback;
	}

	/** Protected constructor that can be called only by class derived instances */
	protected MessageQueueThread(FlowCallback callback) {
		this(Process.THREAD_PRIORITY_DEFAULT, callback);
	}
	
	/** Protected constructor that can be called only by class derived instances */
	protected MessageQueueThread() {
		this(Process.THREAD_PRIORITY_DEFAULT, null);
	}
    
	/** Starts the thread, creates the processing handler and notifies the flow callback. */
    @Override
    public final synchronized void start() {
    	// The handler needs this thread's Looper, so super.start() must run first;
    	// HandlerThread.getLooper waits until the looper is prepared. Until start, handler is null
    	// and addDataToQueue throws NullPointerException.
    	super.start();
    	handler = new QueueHandler<T>(this);
		// The callback runs on the thread that called start.
		if (flowCallback != null) flowCallback.onStart();
    }

    /**
     * Quits the message processing thread.
     * 
     * @return If thread has been stopped successfully or not.
     */
    @Override
	public boolean quit() {
    	ServiceLog.v("MessageQueueThread quit");
    	return super.quit();
	}
    
    /**
     * Method is used for adding data to message processing queue
     * 
     * @param data Data message that will be appended to message queue.
     * @return Processing queue message instance that packed around data.
     */
	public final synchronized Message addDataToQueue(T data) {
		// what is set to the data's hash code so cancelMessage can remove the message by what and
		// obj. Null data throws NullPointerException.
		Message msg = handler.obtainMessage();
		msg.obj = data;
		msg.what = data.hashCode();
		pendingCount++;
		if (flowCallback != null) flowCallback.onNewDataAdded(pendingCount);
		// The caller gets a copy that is never sent, so the looper cannot recycle it.
		Message copy = Message.obtain(msg);
		handler.sendMessage(msg);
		return copy;
	}
    
	/**
     * This method removes data from queue.
     * 
     * @param message Message to be canceled.
     */
    public final void cancelMessage(Message message) {
    	// Removes only pending messages whose what matches and whose obj is the same object. A
    	// message already being handled is not affected.
    	synchronized (this) {
    		if (handler.hasMessages(message.what, message.obj)) {
    			handler.removeMessages(message.what, message.obj);
    			pendingCount--;
    		}
    	}
    }
    
    
    /**
     * This method is called for passing data to actual processing handler.
     * 
     * @param data Data that should be processed.
     */
    private synchronized void doProcessData(T data) {
    	// Runs on the queue thread while holding this instance's lock. processData therefore runs
    	// under the lock, and addDataToQueue on other threads waits until it returns.
    	pendingCount--;
    	if (flowCallback != null) flowCallback.onDataProcessing(pendingCount);
    	processData(data);
    }

    
    /**
     * Returns number of data packages which are pending for processing num method.
     * 
     * @return Number of messages in queue.
     */
    public final synchronized int getPendingCount() {
    	return pendingCount;
    }
    
    /**
     * This method is actual data processing entry point. It is called from QueueHandler::handleMessage method
     * See also QueueHandler.
     * 
     * @param data Data package that should be processed.
     */
    protected abstract void processData(T data);
    
	/** Message data key. */
	private static final String MSG_DATA = "MessageQueueThread.MSG_DATA";
    
	
    /**
     * This class implements message processing handler. It receives processing messages from {@link android.os.Looper} and 
     * passes them to {@link MessageQueueThread#processData(java.lang.Object)}
     * 
     */
    private static final class QueueHandler<T> extends Handler {
    	
    	/** Pointer to parent queue */
    	final MessageQueueThread queue;
    	
    	/**
    	 * Creates new instance of {@link QueueHandler}
    	 * 
    	 * @param queue Parent queue.
    	 */
    	QueueHandler(MessageQueueThread<T> queue) {
			// Bound to the parent's Looper, so handleMessage always runs on the queue thread.
			super(queue.getLooper());
			this.queue = queue;
		}
    	
    	/**
    	 * This method is called when new message arrives.
    	 * 
    	 */
        @Override
        public void handleMessage(Message msg) {
        	ServiceLog.v("MessageQueueThread -> handleMessage");
        	if (msg.obj == null) throw new RuntimeException("Invalid message data object");
        	queue.doProcessData(msg.obj);
        }
        
    }
	
}

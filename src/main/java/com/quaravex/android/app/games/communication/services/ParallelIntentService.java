package com.quaravex.android.app.games.communication.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quaravex.android.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Service subclass for handling asynchronous task requests on a pool
 * of worker threads. Supports parallel execution.
 * All intents are delivered on receipt
 */
public abstract class ParallelIntentService extends Service {

    /**
     * Static and shared by every instance, so thread numbers keep rising across service restarts
     * within the process.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ParallelIntentServiceThread #" +
                    counter.getAndIncrement());
        }
    };

    private String mWorkerName;
    // Never set, so onStartCommand always answers START_NOT_STICKY.
    private boolean mRedeliverIntents;

    private final AtomicInteger mActiveTasks = new AtomicInteger(0);
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>(10);
    /**
     * Core 5, max 128, queue 10. Threads beyond 5 start only once the 10-slot queue is full, so 15
     * tasks fit before that. With 128 running and 10 queued, execute rejects further tasks. Extra
     * threads exit after 1 idle second.
     */
    private final ThreadPoolExecutor mExecutor = new ServiceThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            mTaskQueue, THREAD_FACTORY);

    /**
     * Creates a ParallelIntentService. Invoked by your subclass's constructor.
     *
     * @param name Used in log messages, important only for debugging.
     */
    public ParallelIntentService(String name) {
        super();
        mWorkerName = name;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueue(intent);
        return mRedeliverIntents ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets queued ones finish. The loop then waits in 2-second
        // steps, retrying after interrupts, and blocks the main thread until all tasks end.
        mExecutor.shutdown();
        boolean forceTerminate = false;
        do {
            try {
                forceTerminate = mExecutor.awaitTermination(2, TimeUnit.SECONDS);
                if (!forceTerminate) {
                    Logger.debug(mWorkerName + " - mThreadPoolExecutor - Awaiting completion of bulk callback threads.");
                } else {
                    Logger.debug(mWorkerName + " - mThreadPoolExecutor - Terminating.");
                    mTaskQueue.clear();
                }
            } catch (InterruptedException e) {
                Logger.debug(mWorkerName + " - mThreadPoolExecutor - Interrupted while awaiting completion of callback threads - trying again...");
            }
        } while (!forceTerminate);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queues an intent for processing by an executor thread.
     * @param intent data to be sent to this intent service.
     */
    private void enqueue(Intent intent) {
        // Incremented before execute, so an earlier task finishing quickly cannot see zero and
        // stop the service while this intent is pending.
        mActiveTasks.incrementAndGet();

        mExecutor.execute(new IntentRunnable(intent));

    }

    /**
     * This method is invoked on a worker thread with a request to process.
     * Intents are processed in parallel on a pool of worker threads.
     * When all requests have been handled, the service stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    protected abstract void handleIntent(Intent intent);


    /**
     * Runnable class that handles the logic associated with an intent.
     */
    private class IntentRunnable implements Runnable {

        private final Intent intent;

        IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            handleIntent(intent);
        }
    }

    /**
     * The ServiceThreadPoolExecutor provides a hook to the afterExecute method
     * so we can track when we have outstanding items, and control the lifecycle
     * of this service by stopping when we have nothing left to do.
     */
    private class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
        ServiceThreadPoolExecutor(int i, int i2, long l, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
            super(i, i2, l, timeUnit, blockingQueue, threadFactory);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable throwable) {
            super.afterExecute(runnable, throwable);
            // When the last counted task finishes, the service stops itself, so handleIntent
            // implementations must not call stopSelf.
            if (mActiveTasks.decrementAndGet() == 0) {
                ParallelIntentService.this.stopSelf();
            }
        }
    }


}

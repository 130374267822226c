package ralvatix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serial tasks run one after another, in the order they were added, on one background thread.
 */
public class ThreadPool {
    private static ThreadPool threadPool;
    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addSerialTask(Runnable runnable) {
        serialExecutor.execute(runnable);
    }
}

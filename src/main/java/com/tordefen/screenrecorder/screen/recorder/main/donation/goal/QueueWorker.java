/*
 * Runs one background thread that takes items from a blocking queue and hands each to the consumer
 * in order until the thread is interrupted. start must be called before stop, since stop only
 * interrupts the thread that start created.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import java.util.concurrent.BlockingQueue;

public class QueueWorker<T> {

    private final Consumer<T> consumer;
    private Thread thread;

    public QueueWorker(Consumer<T> consumer) {
        this.consumer = consumer;
    }

    public void start(final BlockingQueue<T> queue) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!thread.isInterrupted()) {
                    try {
                        consumer.accept(queue.take());
                    } catch (InterruptedException e) {
                        // Throwing InterruptedException clears the thread's interrupt status;
                        // without restoring it, the loop would keep taking items after stop.
                        e.printStackTrace();
                        // set the flag back to true
                        thread.interrupt();
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }

    public interface Consumer<T> {
        void accept(T object);
    }
}

package com.misara.io.datafeed;

import biz.misara.interfaces.Consumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A consumer that keeps the lines a bridge delivers, for tests to take in order.
 */
public class Lines implements Consumer {

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    @Override
    public void acceptProduct(String product) {
        lines.add(product);
    }

    @Override
    public Thread getConsumerThreadRef() {
        return null;
    }

    /** the next line starting with head, within the time; null when none came */
    public String next(String head, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String line;
        do {
            line = lines.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (line != null && !line.startsWith(head));
        return line;
    }
}

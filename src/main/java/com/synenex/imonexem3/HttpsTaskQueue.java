package com.synenex.imonexem3;

import java.util.ArrayList;

public class HttpsTaskQueue {
    private static HttpsTaskQueue instance;

    public static HttpsTaskQueue getInstance() {
        // singleton pattern
        if (instance == null) {
            instance = new HttpsTaskQueue();
        }
        return instance;
    }

    // 1 task could run at a time
    private ArrayList<Runnable> running = new ArrayList<Runnable>();
    private ArrayList<Runnable> pending = new ArrayList<Runnable>();

    private void startNext() {
        if (!pending.isEmpty()) {
            Runnable task = pending.get(0); // get next in __line__
            pending.remove(0); // takes it out of line
            running.add(task); // adds it to running list
            new Thread(task).start(); // starts your task's thread
        }
    }

    public void enqueue(Runnable task) {
        // puts your task in queue
        pending.add(task);

        if (running.size() < 1) { // start immediately if possible
            startNext();
        }
    }

    public void finish(Runnable task) {
        running.remove(task); // it's not running anymore
        startNext(); // time for another task
    }
}

/*
 * Runs named Runnables one at a time on a single background thread. execute wraps each job in a
 * NamedTask and queues it at the head or the tail of the shared pendingTasks deque. SerialExecutor
 * starts the next queued task only when none is active, and each task clears active and schedules
 * the next one when it ends, even if it throws. cancel can remove a task by name only while the
 * task is still waiting in the deque.
 */
package com.drarivik.browser.home;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner
{
    private static class NamedTask implements Runnable
    {
        public String getName()
        {
            return name;
        }

        /**
         * Equality is by name only, and a task with a null name equals nothing, so
         * pendingTasks.remove(task) drops the first queued task with that name.
         */
        public boolean equals(Object obj)
        {
            boolean equal = false;
            if (obj instanceof NamedTask)
            {
                NamedTask namedtask = (NamedTask)obj;
                if (name != null && name.equals(namedtask.name))
                    equal = true;
            }
            return equal;
        }

        public void run()
        {
        }

        private String name;

        public NamedTask(String s)
        {
            name = null;
            name = s;
        }
    }

    private static class SerialExecutor
    {

        /**
         * Takes the head of the deque only when no task is active, so queued tasks reach the
         * executor one at a time.
         */
        private synchronized void scheduleNext()
        {
            if (active == null)
            {
                synchronized (pendingTasks)
                {
                    active = (Runnable)pendingTasks.pollFirst();
                }
                if (active != null)
                    executor.execute(active);
            }
        }

        /**
         * A null name or null runnable is ignored without error; first=true lets the task run
         * ahead of everything already queued.
         */
        public synchronized void enqueue(final String taskName, final Runnable runnable, final boolean first)
        {
            if (runnable != null && taskName != null)
            {
                final NamedTask task = new NamedTask(taskName) {

                    public void run()
                    {
                        // Lowers the worker thread to priority 10, which on Android's scale is
                        // below the default of 0.
                        android.os.Process.setThreadPriority(10);
                        try
                        {
                            runnable.run();
                        }
                        finally
                        {
                            // Clearing active before calling scheduleNext lets the next queued
                            // task start; without it the queue would stall after the first task.
                            active = null;
                            scheduleNext();
                        }
                    }
                };
                synchronized (pendingTasks)
                {
                    if (first)
                        pendingTasks.offerFirst(task);
                    else
                        pendingTasks.offerLast(task);
                }
                scheduleNext();
            }
        }

        private Runnable active;

        private SerialExecutor()
        {
            active = null;
        }

    }


    private static ArrayDeque<NamedTask> pendingTasks = new ArrayDeque<NamedTask>();

   
    private static final Executor executor = Executors.newSingleThreadExecutor();

   
    private static final SerialExecutor serialExecutor = new SerialExecutor();
    public static void execute(String s, Runnable runnable, boolean first)
    {
        serialExecutor.enqueue(s, runnable, first);
    }

    public static boolean cancel(String s)
    {
        boolean cancelled;
        if (TextUtils.isEmpty(s))
        {
            cancelled = false;
        } else
        {
            synchronized (pendingTasks)
            {
                Iterator<NamedTask> iterator = pendingTasks.iterator();
                while (iterator.hasNext())
                {
                    NamedTask namedtask = iterator.next();
                    if (s.equals(namedtask.getName()))
                    {
                        pendingTasks.remove(namedtask);
                        return true;
                    }
                }

                return false;
            }
           
        }
        return cancelled;
    }
}

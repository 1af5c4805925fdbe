package com.drarivik.browser.http;

import android.util.SparseArray;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * HttpManager which sends queued http messages.<br>
 * It has 4 workers to manage http message. the message is stored into a
 * PriorityQueue.
 */
public class HttpManager {

	@SuppressWarnings("rawtypes")
	private static final Comparator MESSAGE_COMPARATOR = new Comparator<HttpMsg>() {
		@Override
		public int compare(final HttpMsg lhs, final HttpMsg rhs) {
			int result = 0;
			if (lhs.getPriority() > rhs.getPriority()) {
				result = -1;
			} else if (lhs.getPriority() < rhs.getPriority()) {
				result = 1;
			}
			return result;
		}
	};

	private class HttpWorker extends Thread {

		private HttpMsg currentMessage = null;

		public HttpWorker() {
			super("HttpManager.Worker-" + workerCount++);
		}

		@Override
		public void run() {
			while (running) {
				HttpMsg msg = null;
				synchronized (lock) {
					// Wakes either from enqueue or cancel notifications; the running check lets
					// shutdown end a waiting worker.
					while (queue.isEmpty()) {
						if (!running) {
							return;
						}
						try {
							lock.wait();
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}

						if (!running) {
							return;
						}
					}

					msg = queue.poll();
					// Removed from the id map on dequeue, so cancel then finds it only as a
					// worker's current message.
					messagesById.remove(msg.getRequestId());
					currentMessage = msg;
				}

				if (msg.getListener() != null) {
					msg.getListener().onStart();
				}

				HttpException ex = null;
				boolean sucess = false;
				final int retryCount = msg.getRetryCount();
				// Stops at the first success; only the exception from the last failed attempt
				// reaches onError.
				for (int i = 0; i <= retryCount; i++) {
					try {
						if (executor == null) {
							executor = new HttpClient2();
						}
						executor.execute(msg);
						sucess = true;
						break;
					} catch (final HttpException e) {
						sucess = false;
						ex = e;
					}
				}
				// onFinish always comes before onError, so listeners cannot rely on onError
				// arriving first.
				if (msg.getListener() != null) {
					msg.getListener().onFinish();
				}
				if (!sucess) {
					if (msg.getListener() != null) {
						msg.getListener().onError(ex);
					}
				}
				currentMessage = null;
			}
		}
	}

	private static HttpManager instance = null;

	/**
	 * Request ids start at 1000 and increase across all enqueued messages.
	 */
	private static int nextId = 1000;

	private static int workerCount = 0;

	private boolean running = true;

	private HttpWorker[] workers = new HttpWorker[4];

	private HttpClient2 executor = null;

	private PriorityQueue<HttpMsg> queue = new PriorityQueue<HttpMsg>(11, MESSAGE_COMPARATOR);

	private SparseArray<HttpMsg> messagesById = new SparseArray<HttpMsg>();

	private Object lock = new Object();

	private HttpManager() {
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new HttpWorker();
			workers[i].start();
		}
	}

	public static HttpManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Enqueues a HttpMessage to be sent. It can be cancelled later using the
	 * {@link #cancel(int)} method, using the returned identifier.
	 * 
	 * @param msg
	 *            The message we want to enqueue.
	 * @return Integer representing a unique identifier given to the
	 *         HttpMessage.
	 */
	public int enqueue(final HttpMsg msg) {
		synchronized (lock) {
			final int id = nextId++;
			msg.setRequestId(id);
			messagesById.put(id, msg);
			queue.add(msg);

			// notify wakes a single worker, which suits one new message.
			lock.notify();

			return id;
		}
	}

	/**
	 * Cancels a request made via {@link #enqueue(HttpMsg)}}. If the request has
	 * not been sent yet, it will be removed from the queue and never sent.
	 * Otherwise, it will simply be marked as cancelled.
	 * 
	 * @param requestId
	 *            The id of the request to cancel as returned by
	 *            {@link #enqueue(HttpMsg)}
	 */
	public void cancel(final int requestId) {
		synchronized (lock) {
			final HttpMsg msg = messagesById.get(requestId);
			if (msg != null) {
				// A queued message is removed and never sent. A running one is only flagged and
				// its execution continues.
				messagesById.remove(requestId);
				queue.remove(msg);
			} else {
				for (int i = 0; i < workers.length; i++) {
					final HttpMsg current = workers[i].currentMessage;
					if (current != null) {
						if (current.getRequestId() == requestId) {
							current.setCancelled(true);
						}
					}
				}
			}
			lock.notify();
		}
	}

	/**
	 * Shuts down the workers
	 */
	public void shutdown() {
		instance = null;
		// running is cleared before cancelAll so workers woken by its notifyAll see it and return.
		running = false;
		cancelAll();
		workers = null;
	}

	/**
	 * Cancels any non-sent requests, and marks any active one as cancelled.
	 */
	public void cancelAll() {
		synchronized (lock) {
			messagesById.clear();
			queue.clear();

			for (int i = 0; i < workers.length; i++) {
				if (workers[i].currentMessage != null) {
					workers[i].currentMessage.setCancelled(true);
				}
			}
			// notifyAll wakes every idle worker, which shutdown relies on.
			lock.notifyAll();
		}
	}
}

/*
 * Schedules repeating requests on a Handler bound to the BackgroundExecutor looper. Each request
 * is posted after a delay, marked running, and run through BackgroundExecutor. When it reports OK
 * or error, it is rescheduled with its own delay until isContinue returns false, and then it is
 * cancelled. Each change to the maps and the flag runs on that handler's thread. While the waiting
 * flag is set, requests whose type is not UnBlocking are parked instead of posted; clearing the
 * flag posts them all at once.
 */
package com.drarivik.browser.home.view;

import android.os.Handler;

import com.drarivik.browser.utils.BackgroundExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SequenceAutoRequest implements IRequest.OnRequestListener {

  /**
   * Requests whose doRequest has been queued and not yet reported back; StartRequest skips any
   * request held here.
   */
  private List<IRequest> mRunningRequest;
  /**
   * Maps each request to its posted but not yet run Runnable; CancelPenddingRequest uses this
   * entry to remove the callback from the handler.
   */
  private HashMap<IRequest, Runnable> mPenddingRequestTask;
  /**
   * Blocking-type requests held back while mWaittingTaskStart is true.
   */
  private HashMap<IRequest, Runnable> mWaittingRequestTask;
  private Handler mInformationFlowHandler = null;
  private boolean mWaittingTaskStart = false;

  public SequenceAutoRequest() {
    mRunningRequest = new CopyOnWriteArrayList<IRequest>();
    mPenddingRequestTask = new HashMap<IRequest, Runnable>();
    mWaittingRequestTask = new HashMap<IRequest, Runnable>();
    mInformationFlowHandler = new Handler(BackgroundExecutor.getLooper());
  }

  private void doNextDelayRequest(IRequest req) {
    doNextDelayRequest(req, 0);
  }

  /**
   * An initDelay of 0 means request.getDelay() is used instead. Example: StartRequest(r, 0) with
   * getDelay returning 3000 waits 3000 ms before r runs.
   */
  private void doNextDelayRequest(final IRequest request, long initDelay) {
    if (request == null) {
      return;
    }
    Runnable oldAction = mPenddingRequestTask.get(request);
    if (oldAction != null) {

    }
    if (!request.isContinue()) {
      request.cancel();
      return;
    }
    Runnable action = new Runnable() {
      @Override
      public void run() {
        if (mPenddingRequestTask.get(request) != this) {
          mPenddingRequestTask.remove(request);
        }
        mPenddingRequestTask.remove(request);
        if (mRunningRequest.contains(request)) {

        }
        // The request is marked running before doRequest is queued, so a StartRequest arriving in
        // between sees it as running and does nothing.
        mRunningRequest.add(request);
        BackgroundExecutor.execute(new Runnable() {
          @Override
          public void run() {
            request.doRequest();
          }
        });
      }
    };

    if (mWaittingTaskStart) {
      IRequest.RunningType type = request.getType();
      if (type != IRequest.RunningType.UnBlocking) {
        mWaittingRequestTask.put(request, action);
      } else {
        mPenddingRequestTask.put(request, action);
        long delay = (initDelay == 0) ? request.getDelay() : initDelay;
        mInformationFlowHandler.postDelayed(action, delay);
      }
    } else {
      mPenddingRequestTask.put(request, action);
      long delay = (initDelay == 0) ? request.getDelay() : initDelay;
      mInformationFlowHandler.postDelayed(action, delay);
    }
  }

  public void CancelPenddingRequest(final IRequest request) {
    mInformationFlowHandler.post(new Runnable() {
      @Override
      public void run() {
        Runnable penddingRunnable = mPenddingRequestTask.get(request);
        if (penddingRunnable != null) {
          mPenddingRequestTask.remove(request);
          mInformationFlowHandler.removeCallbacks(penddingRunnable);
        }
        mWaittingRequestTask.remove(request);
      }
    });
  }

  public void StartRequest(final IRequest request, final long delay) {

    mInformationFlowHandler.post(new Runnable() {
      @Override
      public void run() {
        // Schedules only a request that is not pending, running or waiting and that still wants to
        // continue, so repeated calls do not stack schedules.
        if (mPenddingRequestTask.get(request) == null
            && !mRunningRequest.contains(request)
            && mWaittingRequestTask.get(request) == null
            && request.isContinue()) {
          doNextDelayRequest(request, delay);
        }
      }
    });
  }

  @Override
  public void OnRequestOK(final IRequest request) {
    mInformationFlowHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mRunningRequest.contains(request)) {
          mRunningRequest.remove(request);
        }
        doNextDelayRequest(request);
      }
    });
  }

  @Override
  public void OnRequestError(final IRequest request, String errMsg) {
    mInformationFlowHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mRunningRequest.contains(request)) {
          mRunningRequest.remove(request);
        }
        doNextDelayRequest(request);
      }
    });
  }

  /**
   * Clearing the flag releases every parked request at once, ignoring its delay, and records each
   * one as pending so it can still be cancelled. Setting the flag affects only later scheduling.
   */
  public void startWaitingTasks(final boolean startWaittingTasks) {

    mInformationFlowHandler.post(new Runnable() {
      @Override
      public void run() {
        mWaittingTaskStart = startWaittingTasks;
        if (!mWaittingTaskStart && !mWaittingRequestTask.isEmpty()) {
          for (Map.Entry<IRequest, Runnable> entry : mWaittingRequestTask.entrySet()) {
            mPenddingRequestTask.put(entry.getKey(), entry.getValue());
            mInformationFlowHandler.post(entry.getValue());
          }
          mWaittingRequestTask.clear();
        }
      }
    });
  }
}

/*
 * Runs requests on a private HandlerThread and hands results to a response Handler. queueRequest
 * starts the thread on first use, attaches the listeners to the request and sends it as a message.
 * The worker then performs the request through Network, parses it, and posts either the result or
 * the NetworkError to the response handler. When no response handler is supplied, the worker's own
 * looper is used, so listeners then run on the worker thread.
 */
package com.yandex.sslpinning.core.tinynet;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class NetworkHandler {
    private Network mNetwork;
    private HandlerThread mThread;
    private RequestHandler mRequestHandler;
    /**
     * Set in startIfNeed and read by the worker thread in handleMessage, so it is volatile.
     */
    private volatile Handler mResponseHandler;

    public NetworkHandler(Network network) {
        this(network, null);
    }

    public NetworkHandler(Network network, Handler responseHandler) {
        mNetwork = network;
        // Created but not started; startIfNeed starts it when the first request is queued. The
        // identity hash in the name tells threads of separate handlers apart.
        mThread = new HandlerThread(NetworkHandler.class.getSimpleName() + "@" +
                Integer.toHexString(hashCode()));
        mResponseHandler = responseHandler;
    }

    public <T> void queueRequest(Request<T> request) {
        queueRequest(request, null, null);
    }

    public <T> void queueRequest(Request<T> request, Request.Listener<T> listener) {
        queueRequest(request, listener, null);
    }

    public <T> void queueRequest(
            Request<T> request,
            Request.Listener<T> listener,
            Request.ErrorListener errorListener) {
        // Must come first, because mRequestHandler only exists once the thread has started.
        startIfNeed();

        // Listeners live on the request itself, and the worker reads them back when it handles the
        // message.
        request.setListener(listener);
        request.setErrorListener(errorListener);
        mRequestHandler.handleRequest(request);
    }

    /**
     * Synchronized so that concurrent first calls start the thread only once, since a second start
     * would throw. getLooper blocks until the new thread has prepared its looper. Once started the
     * state is no longer NEW, so later calls do nothing.
     */
    private synchronized void startIfNeed() {
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
            Looper looper = mThread.getLooper();
            mRequestHandler = new RequestHandler(looper);
            if (mResponseHandler == null) {
                mResponseHandler = new Handler(looper);
            }
        }
    }

    /**
     * Carries a parsed result to the response handler's thread, and is dropped silently when there
     * is no listener.
     */
    private static class ResponseRunnable<T> implements Runnable {
        private Request.Listener<T> mListener;
        private T mResponse;

        private ResponseRunnable(Request.Listener listener, T response) {
            mListener = listener;
            mResponse = response;
        }

        @Override
        public void run() {
            if (mListener != null) {
                mListener.onResponse(mResponse);
            }
        }
    }

    /**
     * Same as ResponseRunnable but for failures, and a null error listener means the error is
     * dropped.
     */
    private static class ErrorRunnable implements Runnable {
        private Request.ErrorListener mListener;
        private NetworkError mException;

        private ErrorRunnable(Request.ErrorListener listener, NetworkError exception) {
            mListener = listener;
            mException = exception;
        }

        @Override
        public void run() {
            if (mListener != null) {
                mListener.onErrorResponse(mException);
            }
        }
    }

    private class RequestHandler extends Handler {
        private RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only NetworkError is caught, so any other exception from performRequest or parsing
            // is thrown on the worker thread and no listener hears of it.
            Request request = (Request) msg.obj;
            Request.Listener listener = request.getListener();
            try {
                final NetworkResponse response = mNetwork.performRequest(request);
                final Object result = request.parseNetworkResponse(response);
                mResponseHandler.post(new ResponseRunnable<Object>(listener, result));
            } catch (NetworkError ne) {
                Request.ErrorListener errorListener = request.getErrorListener();
                mResponseHandler.post(new ErrorRunnable(errorListener, ne));
            }
        }

        public <T> void handleRequest(Request<T> request) {
            // Each request becomes one message on the single worker looper, so requests run one at
            // a time in the order they were queued.
            final Message message = new Message();
            message.obj = request;
            sendMessage(message);
        }
    }
}

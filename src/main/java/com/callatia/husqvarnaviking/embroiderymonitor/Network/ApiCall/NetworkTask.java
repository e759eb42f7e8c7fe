/*
 * Runs API requests off the main thread and reports their results to a NetworkRequestCallback on
 * the main thread. makeGetRequest and makePostRequest each wrap a NetworkRequest in an AsyncTask.
 * Its doInBackground checks connectivity and then calls GetApiNetworkRequest or
 * PostApiNetworkRequest. Its onPostExecute turns the returned NetworkResponse, or null, into at
 * most one onDataReceived or onError call. An instance tracks at most one GET task and one POST
 * task, and starting either kind cancels both, so only the latest request of an instance reaches
 * its callback.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Error;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkResponse;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.lang.ref.WeakReference;

public class NetworkTask {

    /**
     * Held strongly here, but each task gets it only through a WeakReference, so a running task
     * does not keep it alive by itself.
     */
    private final Context context;
    /**
     * Still points at the task after it finishes. cancelRequest may therefore call cancel on a
     * completed task, and cancel then just returns false.
     */
    private GetAsyncTask getAsyncTask;
    private PostAsyncTask postAsyncTask;

    public NetworkTask(Context context) {
        this.context = context;
    }


    public void makeGetRequest(Constants.ApiName apiName, NetworkRequest request, NetworkRequestCallback networkRequestCallback) {
        // Cancelling first ensures an earlier, slower request of this instance cannot reach its
        // callback once this one starts.
        cancelRequest();
        getAsyncTask = new GetAsyncTask(context, apiName, request, networkRequestCallback);
        // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's default serial
        // executor, so this request does not queue behind other AsyncTasks.
        getAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void makePostRequest(Constants.ApiName apiName, NetworkRequest request, NetworkRequestCallback networkRequestCallback) {
        cancelRequest();
        postAsyncTask = new PostAsyncTask(context, apiName, request, networkRequestCallback);
        postAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops delivery for both the GET and the POST task. It does not abort a request already in
     * flight, because cancel(false) lets doInBackground run to its end.
     */
    public void cancelRequest() {
        if (getAsyncTask != null) {
            // Clearing the callback makes onPostExecute find it null even if cancellation comes
            // too late. Once cancelled, AsyncTask calls onCancelled instead of onPostExecute in
            // any case.
            getAsyncTask.networkRequestCallback = null;
            getAsyncTask.cancel(false);
        }

        if (postAsyncTask != null) {
            postAsyncTask.networkRequestCallback = null;
            postAsyncTask.cancel(false);
        }
    }

    /**
     * Static, so it holds no reference to the enclosing NetworkTask.
     */
    private static class GetAsyncTask extends AsyncTask<Void, Void, NetworkResponse> {
        private final WeakReference<Context> contextWeakReference;
        private final NetworkRequest networkRequest;
        /**
         * Not final because cancelRequest sets it to null to silence the task.
         */
        private NetworkRequestCallback networkRequestCallback;
        private final Constants.ApiName apiName;

        GetAsyncTask(Context context, Constants.ApiName apiName, NetworkRequest networkRequest, NetworkRequestCallback networkRequestCallback) {
            // The weak reference lets the Context be collected while the request runs. In that
            // case onPostExecute skips the callback.
            this.contextWeakReference = new WeakReference<>(context);
            this.networkRequest = networkRequest;
            this.networkRequestCallback = networkRequestCallback;
            this.apiName = apiName;
        }

        /**
         * Runs on a worker thread. With no connectivity it returns a failed response without
         * opening a connection.
         */
        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Check network Manager
            // Now execute request
            if (!GlobalMethods.isConnectedToNetwork(contextWeakReference.get())) {
                // NETWORK_ERROR_CODE marks the no-network case. It is the only code passed
                // through to onError; every other failure is reported as 1.
                return new NetworkResponse().setSuccess(false).
                        setResponseCode(Constants.NETWORK_ERROR_CODE);
            }

            // This local variable hides the field of the same name, which is why the next line
            // reads the field as this.networkRequest.
            GetApiNetworkRequest networkRequest = new GetApiNetworkRequest();
            return networkRequest.makeRequest(this.networkRequest);
        }


        /**
         * Runs on the main thread. A null result gives onError(1, internal message). A success
         * passes the raw body and apiName to onDataReceived. A NETWORK_ERROR_CODE result gives the
         * communication-failure message. Any other failure has its body parsed to find a message.
         */
        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            // Nothing is delivered once cancelRequest has cleared the callback or the Context has
            // been collected.
            if (networkRequestCallback != null && contextWeakReference.get() != null) {
                // GetApiNetworkRequest returns null when it caught an exception.
                if (networkResponse == null) {
                    networkRequestCallback.onError(1, contextWeakReference.get().getString(R.string.error_internal_message));
                } else {
                    if (networkResponse.isSuccess()) {
                        // The body is handed over unparsed, and the callback uses apiName to
                        // decide how to read it.
                        networkRequestCallback.onDataReceived(apiName, networkResponse.getResponse());
                    } else {
                        if (networkResponse.getResponseCode() == Constants.NETWORK_ERROR_CODE) {
                            networkRequestCallback.onError(
                                    Constants.NETWORK_ERROR_CODE, contextWeakReference.get().getString(R.string.failed_to_communicate_with_server));
                        } else {
                            // Parsing error
                            Object obj = GlobalMethods.parseApiResponse(Constants.ApiName.ERROR, networkResponse.getResponse());
                            // The error body is parsed with the ERROR model. If the result is not
                            // an Error, the generic internal message is used instead.
                            if (obj instanceof Error) {
                                String errorMessage = GlobalMethods.getErrorFromResponse(contextWeakReference.get(), (Error) obj);
                                networkRequestCallback.onError(1, errorMessage);
                            } else {
                                networkRequestCallback.onError(1, contextWeakReference.get().getString(R.string.error_internal_message));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Follows the same steps as GetAsyncTask. It differs only in calling PostApiNetworkRequest and
     * in its no-network message.
     */
    private static class PostAsyncTask extends AsyncTask<Void, Void, NetworkResponse> {
        private final WeakReference<Context> contextWeakReference;
        private final NetworkRequest networkRequest;
        private NetworkRequestCallback networkRequestCallback;
        private final Constants.ApiName apiName;

        PostAsyncTask(Context context, Constants.ApiName apiName, NetworkRequest networkRequest, NetworkRequestCallback networkRequestCallback) {
            this.contextWeakReference = new WeakReference<>(context);
            this.networkRequest = networkRequest;
            this.networkRequestCallback = networkRequestCallback;
            this.apiName = apiName;
        }

        /**
         * Uses the same connectivity check as the GET task and returns NETWORK_ERROR_CODE without
         * opening a connection.
         */
        @Override
        protected NetworkResponse doInBackground(Void... params) {
            if (!GlobalMethods.isConnectedToNetwork(contextWeakReference.get())) {
                return new NetworkResponse().setSuccess(false).
                        setResponseCode(Constants.NETWORK_ERROR_CODE);
            }
            PostApiNetworkRequest networkRequest = new PostApiNetworkRequest();
            return networkRequest.makeRequest(this.networkRequest);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // Delivery is skipped when cancelRequest cleared the callback or the Context was
            // collected.
            if (networkRequestCallback != null && contextWeakReference.get() != null) {
                if (networkResponse == null) {
                    networkRequestCallback.onError(1, contextWeakReference.get().getString(R.string.error_internal_message));
                } else {
                    if (networkResponse.isSuccess()) {
                        // A 204 response also arrives here, with the literal text No Content as
                        // its body.
                        networkRequestCallback.onDataReceived(apiName, networkResponse.getResponse());
                    } else {

                        // Unlike the GET task, NETWORK_ERROR_CODE here maps to the
                        // no-internet-connection message.
                        if (networkResponse.getResponseCode() == Constants.NETWORK_ERROR_CODE) {
                            networkRequestCallback.onError(
                                    Constants.NETWORK_ERROR_CODE,
                                    contextWeakReference.get().getString(R.string.error_networkmanager_no_internet_connection));
                        } else {
                            // Parsing error
                            Object obj = GlobalMethods.parseApiResponse(Constants.ApiName.ERROR, networkResponse.getResponse());
                            // As in the GET task, the code passed on is always 1, and the HTTP
                            // status itself is not passed to the callback.
                            if (obj instanceof Error) {
                                String errorMessage = GlobalMethods.getErrorFromResponse(contextWeakReference.get(), (Error) obj);
                                networkRequestCallback.onError(1, errorMessage);
                            } else {
                                networkRequestCallback.onError(1, contextWeakReference.get().getString(R.string.error_internal_message));
                            }
                        }
                    }
                }
            }
        }
    }
}

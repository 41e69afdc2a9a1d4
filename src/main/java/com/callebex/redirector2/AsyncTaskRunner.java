/*
 * Sends the requested redirection switch state (uuid, model, isChecked) in the background and
 * hands the server's reply to the listener on the main thread; no reply reaches it when the call
 * fails.
 */
package com.callebex.redirector2;

import android.content.Context;
import android.os.AsyncTask;

import com.callebex.redirector2.elements.HttpBinResponse;

import java.io.IOException;

public class AsyncTaskRunner extends AsyncTask<Object, Void, HttpBinResponse> {

    public interface OnListener {
        void onPostExecute(HttpBinResponse httpBinResponse);
    }

    private final Context mContext;
    private OnListener mListener;

    public AsyncTaskRunner(Context context) {
        mContext = context;
    }

    public void setListener(OnListener listener) {
        mListener = listener;
    }

    @Override
    protected HttpBinResponse doInBackground(Object... params) {
        AppGuardService service = WebApiRequestor.getInstance().getService(mContext);
        if (service == null) return null;
        try {
            return service.setSwitch((String) params[0], (String) params[1],
                    (Boolean) params[2] ? 1 : 0).execute().body();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(HttpBinResponse httpBinResponse) {
        if (httpBinResponse != null && mListener != null) mListener.onPostExecute(httpBinResponse);
    }
}

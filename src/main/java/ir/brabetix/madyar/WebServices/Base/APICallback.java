/*
 * Adapts Retrofit's callback to screens that implement APIView. Every response or failure is
 * dropped once the view reports it has been destroyed. A 405 status leads to logout, and a
 * successful response with a non-null body goes to the subclass's onSuccessfulResponse. Other
 * results show an ErrorDialog, but only when the view is also a Context and error dialogs are
 * enabled.
 */
package ir.brabetix.madyar.WebServices.Base;

import android.content.Context;
import android.widget.Toast;

import ir.brabetix.madyar.Base.APIView;
import ir.brabetix.madyar.ErrorDialog;
import ir.brabetix.madyar.MainApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * callback for retrofit
 */
public abstract class APICallback<T,D extends APIView>
        implements Callback<T> {

    /**
     * May be null; each handler checks it before use, and toasts or dialogs appear only when it is
     * also a Context.
     */
    public D apiView;

    public APICallback(D apiView) {
        this.apiView = apiView;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        if(apiView!=null && apiView.hasDestroyed())
            return;

        // 405 means the token has expired; another non-2xx response goes to onFailure with a null
        // throwable, so any dialog shows a null message; a 2xx with a null body is dropped silently.
        if (response.code() == 405)
            onTokenExpiration();
        else if (response.isSuccessful()) {
            if(response.body()!=null)
                onSuccessfulResponse(response.body());
        } else onFailure(call,null);
    }


    public void onTokenExpiration() {

        // onResponse lets a null view through to here, so a null view ends this method too and no
        // logout happens.
        if(apiView==null || apiView.hasDestroyed())
            return;

        // Only the toast depends on the error-dialog flag; logout runs whenever the view is alive.
        if((apiView instanceof Context) && MainApplication.isErrorDialogEnabled())
            Toast.makeText((Context) apiView, "Token is expired.", Toast.LENGTH_LONG).show();
        apiView.logout();
    }

    public abstract void onSuccessfulResponse(T response);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if(apiView!=null && apiView.hasDestroyed())
            return;

        // A call cancelled on purpose ends quietly, with no dialog.
        if(!call.isCanceled())
            if(apiView!=null && (apiView instanceof Context) && MainApplication.isErrorDialogEnabled())
                new ErrorDialog((Context) apiView).show(t != null ? t.getMessage() : null);
    }
}

// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: a failed request: a
// connection or I/O error, a cancelled call, an HTTP error status or an unreadable body.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}

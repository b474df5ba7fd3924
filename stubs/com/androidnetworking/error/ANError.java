// Stand-in for Fast Android Networking's ANError (com.androidnetworking): a failed request, by the server's answer
// or by the connection.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}

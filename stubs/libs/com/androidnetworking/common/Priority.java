// Stand-in for Fast Android Networking (com.androidnetworking), on OkHttp 3: a request's priority.
// OkHttp runs calls in the order they come, so the level is accepted and not used.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

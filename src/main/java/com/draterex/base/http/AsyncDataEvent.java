/*
 * Event that carries one integer status for an asynchronous data request.
 */
package com.draterex.base.http;

public class AsyncDataEvent {
    public int status;
}

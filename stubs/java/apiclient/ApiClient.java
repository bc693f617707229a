package apiclient;

import apicall.RequestBuilder;
import tasks.Task;

/** Stand-in for Play services' API client: runs a call on its service. */
public abstract class ApiClient {
    public abstract Task submit(int kind, RequestBuilder.Request request);
}

// Stand-in for the Facebook SDK's GraphResponse: the HTTP status and body of a Graph request, with an error for a failed one.
package com.facebook;

public class GraphResponse {

    private final int status;
    private final String body;
    private final FacebookException error;

    GraphResponse(int status, String body, FacebookException error) {
        this.status = status;
        this.body = body;
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{GraphResponse status: " + status + ", body: " + body + ", error: " + error + "}";
    }
}

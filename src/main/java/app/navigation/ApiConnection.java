/*
 * Contract for a transport that is given a URL, opened, and then sends request/response pairs.
 */
package app.navigation;

public interface ApiConnection {
    ApiResponse send(boolean sync, ApiResponse response);

    void setUrl(String url);

    void open();
}

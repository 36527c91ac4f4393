package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Opens the HTTP requests of the online mode. Every request is a POST to the address in the JAD
 * property SCORESERVERURL. Its body, written with DataOutput (big-endian, UTF = u2 length plus
 * modified UTF-8), starts with the header written by openOutput: int version, UTF player name
 * ("" when none is stored), UTF language code ("" unless configure was given one). The caller then
 * writes the command UTF and its arguments. Every reply body starts with an int result code.
 */
public final class ConnectionHelper {
    public static final String URL_PROPERTY = "SCORESERVERURL";
    /**
     * Stays null until configure runs; openConnection then throws.
     */
    private static String serverUrl = null;
    /**
     * Sent as an empty string until configure is given a language.
     */
    private static String language = "";
    
    /**
     * Reads the server address from the JAD. Without the property every request fails, which the
     * callers treat as being offline.
     */
    public static void configure(final MIDlet midlet) {
        configure(midlet, null);
    }
    
    /**
     * Same as configure(midlet), and keeps the language code (EN, FR, IT, DE or ES) that every
     * request then sends.
     */
    public static void configure(final MIDlet midlet, final String lang) {
        // Each call replaces both the address and the language.
        ConnectionHelper.serverUrl = midlet.getAppProperty(URL_PROPERTY);
        ConnectionHelper.language = (lang == null) ? "" : lang;
    }
    
    public static HttpConnection openConnection() throws IOException {
        if (ConnectionHelper.serverUrl == null) {
            throw new IOException("no " + URL_PROPERTY);
        }
        // READ_WRITE because the body is written before the reply is read.
        return (HttpConnection)Connector.open(ConnectionHelper.serverUrl, Connector.READ_WRITE);
    }
    
    /**
     * Makes the request a POST and writes the header; version is the protocol version (1).
     */
    public static DataOutputStream openOutput(final HttpConnection connection, final int version) throws IOException {
        // Method and headers must be set before getResponseCode, which takes the connection out of
        // its setup state.
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        final DataOutputStream output = connection.openDataOutputStream();
        output.writeInt(version);
        // Read at each request, so a changed name is sent from the next request on.
        final StringBuffer name = ServerTask.playerName;
        output.writeUTF((name == null) ? "" : name.toString());
        output.writeUTF(ConnectionHelper.language);
        return output;
    }
    
    /**
     * Sends the request and opens the reply; anything but HTTP 200 is an IOException.
     */
    public static DataInputStream openInput(final HttpConnection connection) throws IOException {
        // getResponseCode sends the request, so the caller must have written the whole body by
        // now.
        final int status = connection.getResponseCode();
        if (status != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + status);
        }
        // The caller owns this stream and the connection.
        return connection.openDataInputStream();
    }
    
    /**
     * Closes whatever is not null and swallows every exception, so it may be called on streams that
     * are already closed.
     */
    public static void closeQuietly(final DataInputStream input, final DataOutputStream output, final HttpConnection connection) {
        // Input, output, then connection, each in its own try, so one failing close does not skip
        // the others.
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (output != null) {
                output.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception ex) {}
    }
}

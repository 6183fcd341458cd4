/*
 * Singleton client for an HTTP gateway that holds the server URL (overridable by an application
 * property), the credentials, a session token and the status codes of the last request. login
 * posts a form and stores the session header it returns. Each race command POSTs a command byte
 * plus race data with that session header, then fills the passed RaceSimulator from the binary
 * reply. Credentials and session persist in a record store: they are loaded when the singleton is
 * built and saved after login or logout. After a null result or an exception, callers read
 * getHttpStatus and getAppStatus to see what failed.
 */
package net;

import app.race.RaceSimulator;

import com.ralvidor.bc.midlet.MainBC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class GatewayClient {
    /**
     * Default endpoint, replaced in the constructor when the application descriptor supplies a
     * server property. Being static, the override lasts for the rest of the run.
     */
    private static String serverUrl = "http://192.168.0.140:8080/gameserver/gateway";
    private static GatewayClient instance;
    /**
     * Token from the last successful login. It is sent on every race command and cleared by logout
     * or by a changed username or password.
     */
    private String session;
    private boolean loggedIn;
    private String username;
    private String password;
    /**
     * Response code of the most recent request, set even on failure when the connection had been
     * opened.
     */
    private int httpStatus;
    /**
     * Value of the application response header, or -1 when the header is missing. A command
     * succeeds only when it equals 200.
     */
    private int appStatus;

    private GatewayClient() {
        // Requires MainBC.instance to exist before the first getInstance call.
        String url = MainBC.instance.getAppProperty("RALVIDOR_NET_SERVER");
        if (url != null) {
            serverUrl = url;
        }
        loadCredentials();
    }

    public static final GatewayClient getInstance() {
        if (instance == null) {
            instance = new GatewayClient();
        }
        return instance;
    }

    /**
     * Keeps the username and password but saves the record without a session. The next start
     * therefore loads no session, and isLoggedIn stays false until login runs again.
     */
    public final void logout() {
        session = null;
        saveCredentials();
    }

    public final int getAppStatus() {
        return appStatus;
    }

    public final int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Both checks are needed because loadCredentials sets loggedIn from any stored record, even
     * one saved without a session.
     */
    public final boolean isLoggedIn() {
        return loggedIn && session != null;
    }

    public final String getUsername() {
        return username;
    }

    /**
     * Names are stored lowercase, so a change of case alone keeps the session. A different name
     * drops both the session and the logged-in flag. A null argument throws NullPointerException.
     */
    public final void setUsername(final String username) {
        final String name = username.toLowerCase();
        if (this.username != null && !this.username.equals(name)) {
            session = null;
            loggedIn = false;
        }
        this.username = name;
    }

    /**
     * Unlike setUsername, a different password only drops the session and leaves loggedIn set.
     * isLoggedIn still reports false because the session is null.
     */
    public final void setPassword(final String password) {
        final String pass = password.toLowerCase();
        if (this.password != null && !this.password.equals(pass)) {
            session = null;
        }
        this.password = pass;
    }

    public final String getPassword() {
        return password;
    }

    // Commands
    public final RaceSimulator[] listRaces() throws IOException {
        HttpConnection httpConnection = null;
        DataInputStream input;
        OutputStream output;
        try {
            // The third argument asks the connection to raise timeout exceptions.
            httpConnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-RALVIDOR-VERSION", "1.0");
            httpConnection.setRequestProperty("X-RALVIDOR-APP-NAME", "BreedersCup");
            httpConnection.setRequestProperty("X-RALVIDOR-SESSION", session);
            httpConnection.setRequestProperty("Connection", "close");
            output = httpConnection.openOutputStream();
            // Command byte 1 with no payload requests the race list.
            output.write(1);
            output.close();

            // Opening the input stream completes the request, so the response code and headers can
            // be read after it.
            input = httpConnection.openDataInputStream();

            httpStatus = httpConnection.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK) {
                // Both the HTTP code and the application header must be 200. Otherwise the streams
                // are closed and null is returned, leaving both codes for the caller to inspect.
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                if (appStatus == HttpConnection.HTTP_OK) {

                    // The reply is an int count followed by that many race records, each parsed in
                    // order by readState. A count of 0 yields an empty array, and a negative count
                    // throws NegativeArraySizeException.
                    int count = input.readInt();

                    RaceSimulator[] races = new RaceSimulator[count];
                    for (int i = 0; i < count; i++) {
                        races[i] = new RaceSimulator();
                        races[i].readState(input);
                    }

                    input.close();
                    httpConnection.close();

                    return races;
                }
            }

            input.close();
            httpConnection.close();
            return null;

        } catch (IOException ioe) {
            // Records both codes before closing so callers can still inspect them, then rethrows
            // the original exception. A failure while closing is ignored.
            if (httpConnection != null) {
                httpStatus = httpConnection.getResponseCode();
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                try {
                    httpConnection.close();
                } catch (IOException ioeclose) {
                }
            }
            throw ioe;
        }
    }

    /**
     * Sends command 2 with the race id and reads the runners into the same object. Returns null
     * when either status is not 200.
     */
    public final RaceSimulator loadTote(RaceSimulator race) throws IOException {
        HttpConnection httpConnection = null;
        DataInputStream input;
        DataOutputStream output;
        try {
            httpConnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-RALVIDOR-VERSION", "1.0");
            httpConnection.setRequestProperty("X-RALVIDOR-APP-NAME", "BreedersCup");
            httpConnection.setRequestProperty("X-RALVIDOR-SESSION", session);
            httpConnection.setRequestProperty("Connection", "close");
            output = httpConnection.openDataOutputStream();
            output.write(2);
            // write data
            race.writeId(output);
            output.close();

            input = httpConnection.openDataInputStream();

            httpStatus = httpConnection.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK) {
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                if (appStatus == HttpConnection.HTTP_OK) {

                    // Fills the caller's race in place, so the returned reference is the argument
                    // itself.
                    race.readRunners(input);

                    input.close();
                    httpConnection.close();

                    return race;
                }
            }

            input.close();
            httpConnection.close();
            return null;

        } catch (IOException ioe) {
            if (httpConnection != null) {
                httpStatus = httpConnection.getResponseCode();
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                try {
                    httpConnection.close();
                } catch (IOException ioeclose) {
                }
            }
            throw ioe;
        }
    }

    /**
     * Command 3 sends the whole race through write. The reply carries only the assigned gate,
     * which is read back into the same object.
     */
    public final RaceSimulator enterRace(RaceSimulator race) throws IOException {
        HttpConnection httpConnection = null;
        DataInputStream input;
        DataOutputStream output;
        try {
            httpConnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-RALVIDOR-VERSION", "1.0");
            httpConnection.setRequestProperty("X-RALVIDOR-APP-NAME", "BreedersCup");
            httpConnection.setRequestProperty("X-RALVIDOR-SESSION", session);
            httpConnection.setRequestProperty("Connection", "close");
            output = httpConnection.openDataOutputStream();
            output.write(3);
            // write data
            race.write(output);
            output.close();

            input = httpConnection.openDataInputStream();

            httpStatus = httpConnection.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK) {
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                if (appStatus == HttpConnection.HTTP_OK) {

                    race.readAssignedGate(input);

                    input.close();
                    httpConnection.close();

                    return race;
                }
            }

            input.close();
            httpConnection.close();
            return null;

        } catch (IOException ioe) {
            if (httpConnection != null) {
                httpStatus = httpConnection.getResponseCode();
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                try {
                    httpConnection.close();
                } catch (IOException ioeclose) {
                }
            }
            throw ioe;
        }
    }

    /**
     * Command 4 sends only the race id and reads the results into the passed race.
     */
    public final RaceSimulator loadResult(RaceSimulator race) throws IOException {
        HttpConnection httpConnection = null;
        DataInputStream input;
        DataOutputStream output;
        try {
            httpConnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-RALVIDOR-VERSION", "1.0");
            httpConnection.setRequestProperty("X-RALVIDOR-APP-NAME", "BreedersCup");
            httpConnection.setRequestProperty("X-RALVIDOR-SESSION", session);
            httpConnection.setRequestProperty("Connection", "close");
            output = httpConnection.openDataOutputStream();
            output.write(4);

            // write data
            race.writeId(output);
            output.close();

            input = httpConnection.openDataInputStream();

            httpStatus = httpConnection.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK) {
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                if (appStatus == HttpConnection.HTTP_OK) {

                    // This is the only command that calls System.gc before parsing its reply.
                    System.gc();
                    race.readResults(input);

                    input.close();
                    httpConnection.close();

                    return race;
                }
            }

            input.close();
            httpConnection.close();
            return null;

        } catch (IOException ioe) {
            if (httpConnection != null) {
                httpStatus = httpConnection.getResponseCode();
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                try {
                    httpConnection.close();
                } catch (IOException ioeclose) {
                }
            }
            throw ioe;
        }
    }

    /**
     * Posts a form with the lowercased name and password, plus create=1 when registering. The
     * login counts only if both codes are 200 and the response carries a session header. Throws
     * IllegalStateException when either credential is unset.
     */
    public final boolean login(final boolean register) throws IOException {
        if (username == null || password == null) {
            throw new IllegalStateException("Username and password cannot be null");
        }
        HttpConnection httpConnection = null;
        InputStream input;
        OutputStream output;

        try {
            httpConnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("X-RALVIDOR-VERSION", "1.0");
            httpConnection.setRequestProperty("X-RALVIDOR-APP-NAME", "BreedersCup");
            httpConnection.setRequestProperty("Connection", "close");
            // For name joe and pass a&b, the body is name=joe&pass=a%26b, and registering appends
            // &create=1.
            String body = "name=" + urlEncode(username) + "&pass=" + urlEncode(password);
            if (register) {
                body = body + "&create=1";
            }
            // getBytes uses the platform default encoding, and Content-Length is taken from that
            // same byte count.
            byte[] data = body.getBytes();
            httpConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            output = httpConnection.openOutputStream();
            output.write(data);
            output.close();
            input = httpConnection.openInputStream();

            httpStatus = httpConnection.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK) {
                appStatus = httpConnection.getHeaderFieldInt("X-RALVIDOR-RESP", -1);
                if (appStatus == HttpConnection.HTTP_OK) {
                    // A missing header leaves session null, so control falls through to return
                    // false.
                    session = httpConnection.getHeaderField("X-RALVIDOR-SESSION");

                    input.close();
                    httpConnection.close();

                    if (session != null) {
                        loggedIn = true;
                        // Persists the new session so the next start restores it.
                        saveCredentials();
                        return true;
                    }
                }
            }

            input.close();
            httpConnection.close();

            return false;

        } catch (IOException ioe) {
            // Unlike the race commands, appStatus is not refreshed here, so it keeps its previous
            // value.
            if (httpConnection != null) {
                httpStatus = httpConnection.getResponseCode();
                try {
                    httpConnection.close();
                } catch (IOException ioeclose) {
                }
            }
            throw ioe;
        }
    }

    /**
     * Reads one record: two UTF strings, then a flag and, when the flag is set, the session. Sets
     * loggedIn even when no session is stored. Any failure, including a missing store, is
     * swallowed, and fields keep whatever was read so far.
     */
    private void loadCredentials() {
        try {
            RecordStore db = RecordStore.openRecordStore("NetClientDB", false);
            if (db.getNumRecords() > 0) {
                // Treats getNextRecordID() - 1 as the id of the last added record. After a single
                // addRecord, the next id is 2, so record 1 is read.
                byte[] data = db.getRecord(db.getNextRecordID() - 1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                username = input.readUTF();
                password = input.readUTF();
                if (input.readBoolean()) {
                    session = input.readUTF();
                }
                loggedIn = true;
                input.close();
            }
            db.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same layout that loadCredentials reads. A null username or password makes
     * writeUTF throw, the catch swallows it, and nothing is stored.
     */
    private void saveCredentials() {
        try {
            RecordStore db = RecordStore.openRecordStore("NetClientDB", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(out);
            output.writeUTF(username);
            output.writeUTF(password);
            if (session != null) {
                output.writeBoolean(true);
                output.writeUTF(session);
            } else {
                output.writeBoolean(false);
            }
            byte[] data = out.toByteArray();

            // Once a record exists, later saves overwrite it, so the store keeps a single record.
            if (db.getNumRecords() > 0) {
                db.setRecord(db.getNextRecordID() - 1, data, 0, data.length);
            } else {
                db.addRecord(data, 0, data.length);
            }
            db.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Percent-encodes each listed reserved character as % plus uppercase hex and turns spaces into
     * plus signs. Every other character, including non-ASCII, is copied unchanged. For example,
     * a&b c becomes a%26b+c.
     */
    public static final String urlEncode(final String value) {
        final StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '#':
                case '%':
                case '&':
                case '\'':
                case '+':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '`':
                case '{':
                case '|':
                case '}':
                case '~':
                    sb.append('%');
                    String hex = Integer.toHexString(c).toUpperCase();
                    if (hex.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hex);
                    break;
                case ' ':
                    sb.append('+');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}

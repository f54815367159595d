package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import hoststub.Kernel;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a user's session with the kernel. It connects against the
 * stand-in persons; transactions may nest and stay plain (nothing is rolled back).
 */
public class Context {

    private final String host;
    private String user;
    private String password;
    private String role = "";
    private String application = "";
    private String language = "en";
    private String timezone = "";
    private String requestCookie;
    private Locale locale = Locale.ENGLISH;
    private boolean connected;
    private int transactionDepth;
    private final Map<String, String> customData = new LinkedHashMap<>();
    private final Deque<String> pushedUsers = new ArrayDeque<>();

    public Context(String host) throws MatrixException {
        this.host = host;
    }

    /** Checks the user and password against the stand-in persons. */
    public void connect() throws MatrixException {
        Kernel.Person p = Kernel.get().person(user);
        if (p == null || !p.password.equals(password)) {
            throw new MatrixException("Authentication failed: invalid user name or password");
        }
        connected = true;
    }

    /** Ends the work of a request: an open transaction is closed. */
    public void shutdown() throws MatrixException {
        transactionDepth = 0;
    }

    public void destroy() throws MatrixException {
        connected = false;
        transactionDepth = 0;
    }

    /**
     * The update flag is ignored in this stub, so read and update transactions both only raise the
     * nesting count; the platform's class starts a read-only transaction when the flag is false.
     */
    public void start(boolean update) throws MatrixException {
        checkConnected();
        transactionDepth++;
    }

    public void start(TransactionParameters params) throws MatrixException {
        start(params.isUpdate());
    }

    public void commit() throws MatrixException {
        if (transactionDepth == 0) throw new MatrixException("No transaction active");
        transactionDepth--;
    }

    public void commitWithCheck() throws MatrixException {
        commit();
    }

    public void abort() throws MatrixException {
        if (transactionDepth == 0) throw new MatrixException("No transaction active");
        transactionDepth--;
    }

    public boolean isTransactionActive() {
        return transactionDepth > 0;
    }

    void checkConnected() throws MatrixException {
        if (!connected) throw new MatrixException("Context is not connected");
    }

    public boolean isInitialized() throws MatrixException {
        return connected;
    }

    public String getUser() {
        return pushedUsers.isEmpty() ? user : pushedUsers.peek();
    }

    public void setUser(String user) throws MatrixException {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) throws MatrixException {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) throws MatrixException {
        this.role = role;
    }

    public void resetRole(String role) throws MatrixException {
        this.role = role;
    }

    public String getApplication() throws MatrixException {
        return application;
    }

    public void setApplication(String application) throws MatrixException {
        this.application = application;
    }

    /**
     * This stub always gives the same fixed vault, whatever the session, whereas the platform's
     * class gives the vault set on the context.
     */
    public String getVault() {
        return "vplm";
    }

    public void setLanguage(String language) throws MatrixException {
        this.language = language;
    }

    public void setLocale(Locale locale) throws MatrixException {
        this.locale = locale;
    }

    public void setTimezone(String timezone) throws MatrixException {
        this.timezone = timezone;
    }

    public String getRequestCookie() {
        return requestCookie;
    }

    public void setRequestCookie(String cookie) {
        this.requestCookie = cookie;
    }

    public void setSessionId(String sessionId) throws MatrixException {
        customData.put("sessionId", sessionId);
    }

    public void setCustomData(String key, String value) throws MatrixException {
        customData.put(key, value);
    }

    public void removeFromCustomData(String key) throws MatrixException {
        customData.remove(key);
    }

    /** Runs as another user until {@link #popUser()}. */
    public void pushUser(String other) {
        pushedUsers.push(other);
    }

    public void popUser() throws MatrixException {
        if (pushedUsers.isEmpty()) throw new MatrixException("No context pushed");
        pushedUsers.pop();
    }
}

package com.lanvebex.i3dx.authentication;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: the sign-in client's contract.
 */
public interface AuthenticationHandler {

    /**
     * Signs in after a redirect to the sign-in page.
     *
     * @return the URL that carries the service ticket
     */
    String authenticate(int responseCode, Map<String, List<String>> headers, String user, String password) throws Exception;
}

package com.lanvebex.i3dx.authentication.casclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.i3dx.authentication.AuthenticationHandler;

/**
 * Stand-in for the host platform: the sign-in client. It reads the login ticket of the sign-in
 * page named by the redirect, posts the credentials with it, and answers the redirect that
 * carries the service ticket.
 */
public class CASClient implements AuthenticationHandler {

    private static final Pattern LOGIN_TICKET = Pattern.compile("name=\"lt\" value=\"([^\"]+)\"");

    @Override
    public String authenticate(int responseCode, Map<String, List<String>> headers, String user, String password) throws Exception {
        String loginUrl = headers.get("Location").get(0);
        HttpURLConnection page = (HttpURLConnection) new URL(loginUrl).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = LOGIN_TICKET.matcher(html);
        if (!m.find()) throw new IllegalStateException("No login ticket in " + loginUrl);
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&lt=" + URLEncoder.encode(m.group(1), "UTF-8");
        HttpURLConnection post = (HttpURLConnection) new URL(loginUrl).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            throw new IllegalStateException("Sign-in refused: " + post.getResponseCode());
        }
        return post.getHeaderField("Location");
    }
}

package com.lanvebex.system_cockpit.server.servlet;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decouple implementation packages from {@link HttpServletResponse}
 *
 * Only provide necessary methods for output
 */
public interface HttpServletResponseAdapter {

    /** @see HttpServletResponse#SC_BAD_REQUEST */
    int SC_BAD_REQUEST = 400;

    /**
     * @see HttpServletResponse#getOutputStream()
     * @return the outputstream.
     * @throws IOException if an IO error occurs.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * @see HttpServletResponse#getStatus()
     * @return the status.
     */
    int getStatus();

    /**
     * @see HttpServletResponse#setStatus(int)
     * @param status the status.
     */
    void setStatus(int status);

    /**
     * @see HttpServletResponse#setContentType(String)
     * @param type content type
     */
    public void setContentType(String type);

    /**
     * Convert {@link HttpServletResponse} to {@link HttpServletResponseAdapter} in order to
     * process it with methods defined in non-servlet classes
     *
     * @param response the original servlet response
     * @return a response adapter that wraps the original.
     */
    static HttpServletResponseAdapter from(HttpServletResponse response) {
        return new HttpServletResponseAdapter() {
            @Override
            public OutputStream getOutputStream() throws IOException {
                return response.getOutputStream();
            }

            @Override
            public int getStatus() {
                return response.getStatus();
            }

            @Override
            public void setStatus(int status) {
                response.setStatus(status);
            }

            @Override
            public void setContentType(String type) {
                response.setContentType(type);
            }
        };
    }
}

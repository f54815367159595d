/*
 * Declares what a client offers: session state, server URL, single, streamed and transactional
 * batch queries, special and VPLM requests, file transfer, server resources, metadata and URL
 * connection signing. Batched calls take a list of Query values, each holding a command and its
 * parameters. The streamed batch returns a BatchStreamQueryResult that is read element by element.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.util.List;
import java.util.Set;

/**
 * Enovia client.
 */

public interface EnoviaClient
{
	void   logout() throws EnoviaException;
	boolean isConnected();

	/**
	 * Returns the url of the server
	 * @return the url of the server
     */
	String getServerUrl();

	void   update(Object target, Object source    ) throws EnoviaException;

	String evalMatrixQuery(String query, String... parameters) throws EnoviaException;
	Reader evalMatrixQueryStream(String query, String protocol, String... parameters) throws EnoviaException;
	/**
	 * The transaction options are sent with the queries; results come back in the same
	 * order.
	 */
	List<String> evalTransactionMatrixQueries(List<Query> queries, String transactionOptions) throws EnoviaException;
	/**
	 * Streamed form of the batch call; because the result is AutoCloseable, it fits
	 * try-with-resources.
	 */
	BatchStreamQueryResult evalTransactionMatrixQueriesStream(List<Query> queries, String transactionOptions) throws EnoviaException;
	String evalSpecialQuery(String request, String... arguments) throws EnoviaException;

	String evalVPLM(String request) throws EnoviaException;

	int getPreferredFileMethod();
	void getFileContent(String objectId, String fileName, OutputStream outputStream) throws EnoviaException;
	InputStream getFileContent(String objectId, String fileName) throws EnoviaException;
	void putFileContent(String objectId, String fileName, InputStream inputStream) throws EnoviaException;

	InputStream getServerResource(String uri) throws EnoviaException;

	MetaData getMetaData(Set<String> knownTypes, String language) throws EnoviaException;

	void signURLConnection(URLConnection conn) throws EnoviaException;

	public interface BatchStreamQueryResult extends AutoCloseable
	{
		/**
		 * Callers check hasNextQuery before each nextQueryResult; otherwise
		 * BatchStreamQueryResultReader throws NoSuchElementException.
		 */
		public boolean hasNextQuery() throws EnoviaException;
		public Reader nextQueryResult() throws EnoviaException;
		@Override public void close() throws EnoviaException;
	}

	public static class Query {
		public String command;
		public String[] parameters;

		/**
		 * Leaves both fields null, to be set afterwards.
		 */
		public Query() {
			super();
		}

		/**
		 * Keeps the given varargs array itself, so later changes to a passed array show through.
		 */
		public Query(String command, String... parameters) {
			this.command = command;
			this.parameters = parameters;
		}
	}
}

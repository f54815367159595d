/*
 * Implements the EnoviaClient operations on a live matrix.db Context that subclasses supply
 * through getContext, so queries, transactions, file transfers and metadata lookups all run in the
 * calling process. MQL commands run through privEvalMatrixQuery, which returns a whole string,
 * privEvalMatrixQueryStream, which returns a Reader, or privEvalMatrixQueryChunked, which hands
 * byte chunks to a Callback. The batch methods wrap these in context.start, commit and abort
 * according to an option string. getMetaData builds a MetaData object from Tcl-formatted list
 * output, follows super-type chains, and then adds mask files from the class path and
 * resource-bundle strings. The shared trace flag prints commands, results and transaction steps to
 * standard output, and VPLM requests go to a VPLMClient loaded once through ServiceLoader.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.enovia.db.MQLResultProcessor;
import com.lanvebex.enovia.db.MQLResultStream;
import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaInterface;
import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaType;
import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskEntity;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskParser;
import com.lanvebex.system_cockpit.accessor.enovia.util.ReaderParserInput;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.servlet.ServletContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileItr;
import matrix.db.Format;
import matrix.db.FormatItr;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.Version;

/**
 * Subclasses decide where the Context and ServletContext come from. isConnected always returns
 * true here, and logout shuts down whatever context getContext returns.
 */
public abstract class BaseEnoviaContextClient implements EnoviaClient {
		
	/**
	 * Holder idiom: the static block runs on the first use of INSTANCE and keeps the first
	 * VPLMClient provider found on the class path, or null when none is registered. Any further
	 * providers are ignored.
	 */
	private static final class VplmClientHolder {
		protected static VPLMClient INSTANCE;
		static {
		    Iterator<VPLMClient> iter = ServiceLoader.load(VPLMClient.class).iterator();
		    INSTANCE = (iter.hasNext()? iter.next() : null);
		}
	}
	
	/**
	 * Receives one item per call. The boolean it returns is passed back unchanged as the result of
	 * MQLResultProcessor.processChunk in privEvalMatrixQueryChunked.
	 */
	public static interface Callback<T> {
		public boolean handle(T t) throws IOException;
	}
	
	/**
	 * Brackets each query's chunks with openResult and closeResult, so a consumer reading output
	 * from several queries can tell where each query's output starts and ends.
	 */
	public static interface BatchQueryCallback<T> extends Callback<T> {
		public void openResult(EnoviaClient.Query q) throws IOException;
		public void closeResult(EnoviaClient.Query q) throws IOException;
	}
		
	// Environment variable to use legacy checkin method
	protected final static boolean LEGACY_CHECKIN = Boolean.parseBoolean(System.getenv("SYC_LEGACY_CHECKIN"));
	
	/**
	 * When set, each command, its result and each transaction step are printed to standard output,
	 * and some exceptions that are otherwise swallowed print their stack traces.
	 */
	protected boolean trace = false;
	
	//===========================================================================
	//
	// VPLM services
	//
	//===========================================================================
	private static VPLMClient getVPLMClient() throws EnoviaException {
		// Fails on each call rather than at class load when no provider was found, so the rest of
		// the client still works without one.
		if (VplmClientHolder.INSTANCE == null) throw new EnoviaException("VPLM client implementation not available");
		return VplmClientHolder.INSTANCE;
	}
	
	@Override
	public boolean isConnected() { return true; }
	
	@Override
	public void logout() throws EnoviaException {
		// A null context leaves nothing to shut down, so logout then does nothing. Any failure
		// during shutdown is wrapped in EnoviaException.
		Context context = getContext();
		if (context != null) {
			try {
				context.shutdown();
			} catch (Exception e) {
				throw new EnoviaException(e);
			}
		}
	}
	
	//===========================================================================
	//
	// Execute database operations
	//
	//===========================================================================
	protected abstract Context getContext() throws EnoviaException;
	
	/**
	 * Used only by getServerResource, to read web-application resources.
	 */
	protected abstract ServletContext getServletContext();
	
	@Override
	public String getServerUrl() {
		// No server URL is reported; every operation in this class goes through the Context
		// instead.
		return "";
	}
	
	@Override
	public String evalMatrixQuery(String mql, String... parameters) throws EnoviaException {
		return privEvalMatrixQuery(getContext(), mql, parameters);
	}
	
	protected String privEvalMatrixQuery(Context context, String mql, String... parameters) throws EnoviaException {
		try {
			if (trace) {
				System.out.print("Enovia com> mql: ");
				System.out.print(mql);
				System.out.println(Arrays.toString(parameters));
			}
			
			// The parameters fill the $1, $2, … placeholders in the command, as the calls in
			// evalSpecialQuery show. FrameworkException is rewrapped so that callers only ever see
			// EnoviaException.
			String res = MqlUtil.mqlCommand(context, mql, parameters);
			
			if (trace) {
				System.out.print("Enovia com< result:");
				System.out.println(res);
			}
			return res;
		} catch (FrameworkException e) {
			throw new EnoviaException(e);
		}
	}
	
	@Override
	public Reader evalMatrixQueryStream(String mql, String protocol, String... parameters) throws EnoviaException {
		// The first character of protocol picks the mode. Null defaults to 'g', which runs the
		// command to a full string and wraps it in a StringReader. Both 'k' and 'm' stream through
		// MQLCommand.runCommandStream, and any other letter returns null. An empty string fails at
		// charAt(0) with StringIndexOutOfBoundsException.
		if (protocol == null) protocol = "g";
		switch (protocol.charAt(0)) {
		case 'g':
			return new StringReader(evalMatrixQuery(mql, parameters));
		case 'k':
			return privEvalMatrixQueryStream(mql, parameters);
		case 'm':
			return privEvalMatrixQueryStream(mql, parameters);
		default:
			return null;
		}
	}
	
	protected Reader privEvalMatrixQueryStream(Context context, String mql, String... parameters) throws EnoviaException {
		try {
			if (trace) {
				System.out.print("Enovia com> mql (stream): ");
				System.out.print(mql);
				System.out.println(Arrays.toString(parameters));
			}
			
			Reader res;
			
			// An explicit null array takes the overload without parameters. Otherwise the values
			// are copied one by one into the ArrayList that runCommandStream takes.
			if (parameters != null) {
				ArrayList<String> paramList = new ArrayList<String>();
				for (int i = 0; i < parameters.length; i++) paramList.add(parameters[i]);
				res = MQLCommand.runCommandStream(context, mql, paramList);
			} else {
				res = MQLCommand.runCommandStream(context, mql);
			}

			if (trace) {
				System.out.print("Enovia com< result:");
				// Prints the Reader object itself, not its content, so tracing does not consume
				// the stream.
				System.out.println(res);
			}
			return res;
		} catch (MatrixException e) {
			throw new EnoviaException(e);
		}
	}
	
	public Reader privEvalMatrixQueryStream(String mql, String... parameters) throws EnoviaException {
		return privEvalMatrixQueryStream(getContext(), mql, parameters);
	}

    protected void privEvalMatrixQueryChunked(final Context context, final Callback<byte[]> callback, String mql, String... parameters) throws EnoviaException {
        try {
            if (trace) {
                System.out.print("Enovia com> mql (chunk): ");
                System.out.print(mql);
                System.out.println(Arrays.toString(parameters));
            }
            
            // The anonymous processor adapts Callback to MQLResultProcessor: each chunk goes to
            // callback.handle. An IOException is wrapped in a MatrixException so it can leave
            // processChunk, and it then becomes an EnoviaException in the catch below.
            MQLResultStream.runCommand(context, new MQLResultProcessor() {
				@Override
				public boolean processChunk(Context ctx, byte[] chunk) throws MatrixException {
					try {
						return callback.handle(chunk);
					} catch (IOException ioe) {
						throw new MatrixException(ioe);
					}
				}
			}, false, false, mql, parameters);
            if (trace) {
                System.out.print("Enovia com< result:");
            }
        } catch (MatrixException e) {
        	throw new EnoviaException(e);
        }

    }
    
    public void privEvalMatrixQueryChunked(Callback<byte[]> callback, String mql, String... parameters) throws EnoviaException {
        privEvalMatrixQueryChunked(getContext(), callback, mql, parameters);
    }
    
    /**
     * Runs the queries in order on one Context, calling openResult before and closeResult after
     * each query's chunks. Options are matched case-sensitively: 'C' commits on success, 'A'
     * aborts, and 'u' passes false to context.start. Without C or A no transaction is started
     * here. For example, "Cu" gives start(false) and then commit if every query succeeds. A null
     * option string throws NullPointerException.
     */
    public void privEvalTransactionMatrixQueriesChunked(List<EnoviaClient.Query> queries, String transactionOptions, BatchQueryCallback<byte[]> callback) throws EnoviaException {
    	final Context context = getContext();
    	boolean started = false;
    	boolean success = false;
    	boolean transactionCommit = transactionOptions.contains("C");
    	boolean transactionAbort = transactionOptions.contains("A");
    	boolean transactionUpdate = ! transactionOptions.contains("u");
    	try {
    		if (transactionCommit || transactionAbort) {
    			if (trace) {
					System.out.println("Enovia com> start(" + transactionUpdate + ")");
				}
            	context.start(transactionUpdate);
            	started = true;
            }
    		// The inner try/finally ends the transaction whether the loop completed or threw.
    		// success stays false on any exception, so a started transaction is aborted before the
    		// exception propagates.
    		try {
    			for (EnoviaClient.Query query : queries) {
    				callback.openResult(query);
    				privEvalMatrixQueryChunked(context, callback, query.command, query.parameters);
    				callback.closeResult(query);
    			}
    			success = true;
    		}
    		finally {
    			if (started) {
    				// Commit wins when both C and A are given and every query succeeded. Abort
    				// runs after a failure, or after success when only A was given; "A" therefore
    				// always aborts.
    				if (success && transactionCommit) {
        				if (trace) {
        					System.out.println("Enovia com> commit()");
        				}
    					context.commit();
    				}
    				else if ( ! success || transactionAbort) {
    					if (trace) {
        					System.out.println("Enovia com> abort()");
        				}
    					context.abort();
    				}
    			}
    		}
    	} catch (MatrixException e) {
    		throw new EnoviaException(e);
		} catch (IOException e) {
    		throw new EnoviaException(e);
		}
    }
	
	@Override
	public List<String> evalTransactionMatrixQueries(List<EnoviaClient.Query> queries, String transactionOptions) throws EnoviaException {
    	Context context = getContext();
    	boolean started = false;
    	boolean success = false;
    	boolean transactionCommit = transactionOptions.contains("C");
    	boolean transactionAbort = transactionOptions.contains("A");
    	boolean transactionUpdate = ! transactionOptions.contains("u");
		// Each query's result string is added at the position matching that query's place in the
		// input list.
		List<String> res = new ArrayList<String>();
    	try {
    		if (transactionCommit || transactionAbort) {
    			if (trace) {
					System.out.println("Enovia com> start(" + transactionUpdate + ")");
				}
            	context.start(transactionUpdate);
            	started = true;
            }
    		try {
    			for (EnoviaClient.Query query : queries) {
    				// A failing query throws out of this loop with success still false, so the
    				// finally block aborts any started transaction before the error reaches the
    				// caller.
    				res.add(privEvalMatrixQuery(context, query.command, query.parameters));
    			}
    			success = true;
    		}
    		finally {
    			if (started) {
    				if (success && transactionCommit) {
        				if (trace) {
        					System.out.println("Enovia com> commit()");
        				}
    					context.commit();
    				}
    				else if ( ! success || transactionAbort) {
    					if (trace) {
        					System.out.println("Enovia com> abort()");
        				}
    					context.abort();
    				}
    			}
    		}
    		return res;
    	} catch (MatrixException e) {
    		throw new EnoviaException(e);
		}
    }
	
	@Override
	public EnoviaClient.BatchStreamQueryResult evalTransactionMatrixQueriesStream(final List<EnoviaClient.Query> queries, String transactionOptions) throws EnoviaException {
    	final Context context = getContext();
    	final boolean transactionCommit = transactionOptions.contains("C");
    	final boolean transactionAbort = transactionOptions.contains("A");
    	final boolean transactionUpdate = ! transactionOptions.contains("u");
      	try {
      		return new EnoviaClient.BatchStreamQueryResult() {
      			boolean transactionStarted = false;
      			// success starts true and turns false only when running a query throws. After
      			// that, hasNextQuery reports false and close aborts. If the caller stops early
      			// without an error, close still commits when C was given.
      			boolean success = true;
      			Query query = null;
      			Iterator<Query> queryIt = queries.iterator();
      			{
      				if (transactionCommit || transactionAbort) {
      	    			if (trace) {
      						System.out.println("Enovia com> start(" + transactionUpdate + ")");
      					}
      	            	context.start(transactionUpdate);
      	            	transactionStarted = true;
      	            }
      			}
      			public boolean hasNextQuery() throws EnoviaException {
					return success && queryIt.hasNext();
				}
      			public Reader nextQueryResult() throws EnoviaException {
      				// Throws NoSuchElementException once the queries run out or an earlier query
      				// has failed.
      				if ( ! hasNextQuery()) throw new NoSuchElementException();
      				query = queryIt.next();
      				try {
      					return privEvalMatrixQueryStream(context, query.command, query.parameters);
      				} catch (EnoviaException e) {
      					success = false;
      					throw e;
      				}
      			}
				public void close() throws EnoviaException {
					if (transactionStarted) {
						try {
							// Cleared before commit or abort, so a second close, or a close after
							// a failed commit, does nothing.
							transactionStarted = false;
							if (success && transactionCommit) {
			    				if (trace) {
			    					System.out.println("Enovia com> commit()");
			    				}
								context.commit();
							}
							else if ( ! success || transactionAbort) {
								if (trace) {
				    				System.out.println("Enovia com> abort()");
				    			}
								context.abort();
							}
						} catch (MatrixException e) {
				    		throw new EnoviaException(e);
						}
					}
				}
      		};
    	} catch (MatrixException e) {
    		throw new EnoviaException(e);
		}
    }
	
	@Override
	public String evalSpecialQuery(String queryName, String... parameters) throws EnoviaException {
		Context context = getContext();
		switch (queryName) {
		case "getCurrentRole":
			return context.getRole();
		case "setCurrentRole":
			try {
				// Stores the new default security context, then reruns the selection so the live
				// context switches to it. The result is the role now in effect.
				PersonUtil.setDefaultSecurityContext(context, parameters[0]);
				assignCurrentSecurityContext(context);
				return context.getRole();
			} catch (FrameworkException e) {
				throw new EnoviaException(e);
			} catch (MatrixException e) {
				throw new EnoviaException(e);
			}
		case "getPossibleRoles":
	    	try {
				// Joins the toString values of the assignments with commas: two assignments A and
				// B give "A,B", and none gives an empty string.
				Vector securityContextAssignments = PersonUtil.getSecurityContextAssignments(context);
				StringBuilder res = new StringBuilder();
				for (Object role : securityContextAssignments) {
					if (res.length() > 0) res.append(',');
					res.append(role.toString());
				}
				return res.toString();
			} catch (FrameworkException e) {
				throw new EnoviaException(e);
			}
		case "getPage":
	    	try {
	    		// return page contents when possible
	    		String pageName = parameters[0];
	    		// Only page names starting with CATSmm are read. Other names, and any failure
	    		// while printing or parsing, return an empty string rather than an error.
	    		if ( ! pageName.startsWith("CATSmm")) return "";
	    		String tcl = evalMatrixQuery("print page $1 tcl ", pageName);
	    		TclParser parser = new TclParser(tcl);
				TclArray array = parser.read_array();
				TclArray values = array.searchGroupNamed("content");
				// The Tcl output is parsed into nested arrays. The page text is the string at
				// index 1 of the array at index 1 of the group named content.
				return values.getArray(1).getString(1);
	    	}
	    	catch (Exception e) {
	    		return "";
	    	}
		case "writePage":
			try {
	    		String pageName = parameters[0];
	    		// Content arrives Base64-encoded and is decoded as UTF-8 before the name check.
	    		// Malformed Base64 raises IllegalArgumentException, which is not caught by the
	    		// MatrixException handler.
	    		String content = new String(Base64.getDecoder().decode(parameters[1]), StandardCharsets.UTF_8);
	    		if ( ! pageName.startsWith("CATSmm")) throw new MatrixException("No access for the operation");
	    		// Inside one transaction and a pushed context, the page is modified when list page
	    		// finds it and added otherwise. A MatrixException aborts and is rethrown,
	    		// popContext runs in every case, and commit follows only a run without errors.
	    		ContextUtil.startTransaction(context, true);
	    		try {
		    		ContextUtil.pushContext(context);
		    		String data = MQLCommand.exec(context, "list page $1", new String[]{pageName});
					String cmd = (data != null && ! data.isEmpty() ? "modify" : "add");
		    		MQLCommand.exec(context, cmd + " page $1 content $2", new String[]{pageName, content});
	    		}
	    		catch (MatrixException e) {
	    			ContextUtil.abortTransaction(context);
	    			throw e;
	    		}
	    		finally {
	    			ContextUtil.popContext(context);
	    		}
	    		ContextUtil.commitTransaction(context);
	    		return "";
	    	} catch (MatrixException e) {
				throw new EnoviaException(e);
			}
		case "getAllIconPaths":
			StringBuilder res = new StringBuilder();
			// Each comma-separated type maps to exactly one entry, with "-" for types without an
			// icon, so output positions match input positions. For example, "A,B" where only A has
			// an icon gives "pathA,-".
			for (String type : parameters[0].split(",")) {
				String path = getIconPath(context, type);
				if (path == null) {
					path = "-";
				}
				if (res.length() > 0) res.append(',');
				res.append(path);
			}
			return res.toString();
		case "getPolicyInfo":
			return evalMatrixQuery("print policy $1 select majorsequence minorsequence delimiter tcl ;", parameters[0]);
		case "getTypePolicies":
			return evalMatrixQuery("print type $1 select $2 $3 tcl ;", parameters[0], "policy.name", "policy.hidden");
		case "getTypeAttributes":
			return evalMatrixQuery("print type $1 select $2 dump $3", parameters[0], "attribute", "|");
		case "getListType":
			// parameters[0] is used as a matchlist pattern with ',' as the separator, so it can
			// name several types separated by commas. checkQuotedValue rejects any quote that
			// would close the quoted literal early.
			return evalMatrixQuery("list type $1 where $2 select $3 tcl;", "*", "name matchlist '"+ checkQuotedValue(parameters[0]) +"'','", "derivative");
		case "getListRelation":
			return evalMatrixQuery("list relation $1 where $2 select $3 tcl;", "*", "name matchlist '"+ checkQuotedValue(parameters[0]) +"'','", "derivative");
		case "getListInterface":
			// Lists interfaces assigned to any of the given names, checking both as types and as
			// relationships; the same checked value is used in both places.
			return evalMatrixQuery("list interface $1 where $2 select $3 tcl;", "*", "|type matchlist '"+ checkQuotedValue(parameters[0]) +"'',' or |relationship matchlist '"+ checkQuotedValue(parameters[0]) +"'','|", "derivative");
		case "getOwnerAttributes":
			// parameters[0] is the kind of admin object, spliced into the command text, so it must
			// be letters only. parameters[1] is the object name, bound to $1.
			return evalMatrixQuery("print "+ checkKeyword(parameters[0]) +" $1 select $2 $3 tcl ;", parameters[1], "attribute.owner", "attribute");
		case "computeRelToType":
			return evalMatrixQuery("print rel $1 select $2 tcl dump;", parameters[0], "totype");
		case "getTypeInfo":
			// Only the type kind also selects torel, which needs the extra $8 placeholder. In that
			// branch the spliced word is the literal "type"; any other kind must pass
			// checkKeyword.
			if (parameters[1].equals("type")) {
				return evalMatrixQuery("print "+ parameters[1] +" $1 select $2 $3 $4 $5 $6 $7 $8 tcl ;", parameters[0], "attribute.name", "attribute.type", "attribute.owner", "attribute.property[Protection].value", "attribute.property[IPML.CustoUserAccess].value", "attribute.property[IPML.RangeAsEnumAuthorizedValues].value", "torel");
			} else {
				return evalMatrixQuery("print "+ checkKeyword(parameters[1]) +" $1 select $2 $3 $4 $5 $6 $7 tcl ;", parameters[0], "attribute.name", "attribute.type", "attribute.owner", "attribute.property[Protection].value", "attribute.property[IPML.CustoUserAccess].value", "attribute.property[IPML.RangeAsEnumAuthorizedValues].value");
			}
		case "getCrossServiceLinks":
			return evalMatrixQuery("query link where $1 select $2 $3 $4 $5 $6 $7 $8 $9 tcl;",
					"owner.physicalid=='"+checkQuotedValue(parameters[0])+"'", "id", "type", "oid", "service", "appdata", "uri", "key", "owner.type");
		case "getCrossServiceLinksByi3dxUri":
			return evalMatrixQuery("query link where $1 select $2 $3 $4 $5 $6 $7 $8 $9 tcl;",
					"uri=='"+checkQuotedValue(parameters[0])+"'", "id", "type", "owner.physicalid", "owner.type", "owner.id", "owner.name", "owner.revision", "appdata");
		case "addCrossServiceLink":
			// Needs five parameters, bound in order to $1 through $5.
			return evalMatrixQuery("add link $1 owner bus $2 uri '$3' service '$4' appdata '$5';",
					parameters[0], parameters[1], parameters[2], parameters[3], parameters[4]);
		default:
			throw new EnoviaException("Unknown special query: " + queryName);
		}
    }
	
	@Override
	public String evalVPLM(String request) throws EnoviaException {
		// Throws EnoviaException from getVPLMClient when no provider was loaded.
		return getVPLMClient().evalVPLM(getContext(), request);
	}
	
	@Override
	public int getPreferredFileMethod() {
		return 1;
	}
	
	@Override
	public void getFileContent(String oid, String fileName, OutputStream content) throws EnoviaException {
		Context ctx = getContext();
		if (trace) {
			System.out.print("Enovia com> get file: ");
			System.out.print(oid);
			System.out.print(' ');
			System.out.println(fileName);
		}
		try {
			BusinessObject bus = new BusinessObject(oid);
			// Missing access is reported with the same message as a missing file, so the caller
			// cannot tell the two apart.
			if (bus.checkAccess(ctx, (short) 3) == false) {
				if (trace) {
					System.out.println("Enovia com< file not found");
				}
				throw new EnoviaException("Not found: " + oid + " " + fileName);
			}
			FormatItr formats = new FormatItr(bus.getFormats(ctx));
			// Scans every format that has files for a file whose name equals fileName exactly,
			// with case counting. The first match is checked out into content.
			formats : while (formats.next()) {
				if (((Format) formats.obj()).hasFiles()) {
					String format = ((Format) formats.obj()).getName();
					// find matching file
					FileItr files = new FileItr(bus.getFiles(ctx, format));
					while (files.next()) {
						File next = (File) files.obj();
						if (next.getName().equals(fileName)) {
							bus.checkoutFile(ctx, false, format, fileName, content);
							if (trace) {
								System.out.println("Enovia com< file ok");
							}
							// Returns at the first match, so a file with the same name in a later
							// format is never read.
							return;
						}
					}
				}
			}
		}
		catch (MatrixException e) {
			throw new EnoviaException(e);
		}
		if (trace) {
			System.out.println("Enovia com< file not found");
		}
		// Reached only when no format holds a file with that name.
		throw new EnoviaException("Not found: " + oid + " " + fileName);
	}
	
	public InputStream getFileContent(String oid, String fileName) throws EnoviaException {
		// Buffers the whole file in memory and returns a stream over that copy, so reading it
		// needs no further database calls.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		getFileContent(oid, fileName, content);
		return new ByteArrayInputStream(content.toByteArray());
	}
	
	@Override
	public void putFileContent(String boid, String fileName, InputStream fileData) throws EnoviaException {
		// The name becomes a path element of a local temporary file, so names containing "..", "/"
		// or a backslash are rejected before anything is written.
		if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
			throw new EnoviaException("putFileContent: invalid fileName");
		}
		java.io.File tempDir;
		java.io.File tempFile;
		try {
			// copy input stream data to a temporary local file, create parent directory first
			tempDir = java.io.File.createTempFile("syc-checkin-", "-" + boid);
			tempDir.delete();
			tempDir.mkdir();
			tempFile = new java.io.File(tempDir, fileName);
			
			OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
			copyBytes(fileData, out);
			// Closed before checkin so that all buffered bytes reach the file. fileData itself is
			// not closed here.
			out.close();
		} catch (IOException e) {
			throw new EnoviaException(e);
		}
		try {
			Context ctx = getContext();
			// The legacy path appends the file in format generic with an MQL checkin command given
			// the full file path. The default path passes checkinFile the directory and the bare
			// file name.
			if (LEGACY_CHECKIN) {
				privEvalMatrixQuery(ctx, "checkin bus $1 server format $2 append  $3 ;", boid, "generic", tempFile.getAbsolutePath());
			}
			else {
				BusinessObject bo = new BusinessObject(boid);
				bo.checkinFile(ctx, true, true, "", "generic", fileName, tempDir.getAbsolutePath());
			}
		} catch (MatrixException e) {
			throw new EnoviaException(e);
		} finally {
			// The temporary file and directory are removed whether checkin succeeded or not. The
			// file goes first, because deleting a directory only succeeds once it is empty.
			tempFile.delete();
			tempDir.delete();
		}
	}
	
	@Override
	public InputStream getServerResource(String name) throws EnoviaException {
		if ( ! isAuthorizedServerResource(name)) throw new EnoviaException("Unknown resource: " + name);
		InputStream res = getServletContext().getResourceAsStream(name);
		if (res == null) throw new EnoviaException("Unknown resource: " + name);
		return res;
	}
	
	/**
	 * Accepts only names that start with '/' and contain no "..". Under /WEB-INF/ only
	 * /WEB-INF/classes/CATSmm… is allowed, so "/WEB-INF/web.xml" is refused while "/js/app.js"
	 * passes.
	 */
	protected boolean isAuthorizedServerResource(String name) {
		if (name == null || name.isEmpty() || name.charAt(0) != '/') return false;
		if (name.contains("..")) return false;
		if (name.startsWith("/WEB-INF/")) {
			if (name.startsWith("/WEB-INF/classes/CATSmm")) return true;
			return false;
		}
		
		return true;
	}
	
	@Override
	public MetaData getMetaData(Set<String> knownTypes, String nlsLocale) throws EnoviaException {
		MetaData res = new MetaData();
		res.typeMap = new HashMap<>();
		res.relationMap = new HashMap<>();
		res.interfaceMap = new HashMap<>();
		res.nlsMap = new HashMap<>();
		res.nlsKnownLanguages = new HashSet<>();
		res.matrixVersionString = Version.getVersionString();
		if (knownTypes != null) {
			populateTypeInfos(res, knownTypes);
			populateMaskInfos(res);
		}
		if (nlsLocale != null) {
			populateNlsMap(res, nlsLocale);
		}
		return res;
	}
	
	@Override
	public void signURLConnection(URLConnection url) throws EnoviaException {
		throw new EnoviaException("Signing not supported");
	}
	
	//===========================================================================
	//
	// internal methods - populate MetaData
	//
	//===========================================================================
	private void populateTypeInfos(MetaData res, Set<String> knownTypes) throws EnoviaException {
		Context ctx = getContext();
		Map<String, EnoviaType> allTypes = new HashMap<>();
		Map<String, EnoviaType> allRelations = new HashMap<>();
		Map<String, EnoviaInterface> allInterfaces = new HashMap<>();
		queryAllTypes(ctx, false, allTypes);
		queryAllTypes(ctx, true, allRelations);
		queryAllInterfaces(ctx, allInterfaces);
		for (EnoviaType type : allTypes.values()) {
			if (isSelectedType(type, knownTypes, allTypes)) {
				registerTypeAndSuperTypes(ctx, type, allTypes, res.typeMap);
			}
		}
		for (EnoviaType relation : allRelations.values()) {
			if (isSelectedType(relation, knownTypes, allRelations)) {
				registerTypeAndSuperTypes(ctx, relation, allRelations, res.relationMap);
			}
		}
		for (EnoviaInterface itf : allInterfaces.values()) {
			if (isSelectedInterface(itf, res.typeMap, res.relationMap)) {
				registerTypeAndSuperTypes(ctx, itf, allInterfaces, res.interfaceMap);
			}
		}
	}
	
	/**
	 * Only types named here get an icon path in the metadata; all others get a null iconPath.
	 */
	private Set<String> ESSENTIAL_ICONS = new HashSet<String>(
			Arrays.asList("Workspace","Workspace Vault","Document","Project Space",
			"Requirement Specification","Requirement","PlmParameter"));
	
	/**
	 * Tries SNResourceServices first, then the framework's small icon file under common/images/,
	 * skipping the default icon name. A leading slash is removed so paths are relative, as with
	 * "/x/y.png" becoming "x/y.png", and an empty path becomes null.
	 */
	private String getIconPath(Context ctx, String type) {
		String path = SNResourceServices.getTypeIconProperty(ctx, type, SNResourceServices.SNIconSize.SMALL);
		// if not found, compute Matrix default path
		if (path == null) {
			String iconFileName = UINavigatorUtil.getTypeIconProperty(ctx, type, "small");
			if ( (iconFileName != null && iconFileName.length() > 0 && ! iconFileName.equals("iconSmallDefault.gif"))) {
				path = "common/images/" + iconFileName;
			}
		}
		if (path == null || path.isEmpty()) return null;
		if (path.charAt(0) == '/') path = path.substring(1);
		return path;
	}
	
	/**
	 * Adds the type, then walks up superTypeName until it reaches a name already present, a root,
	 * or a super-type missing from allTypeMap. The containsKey check at the top avoids repeated
	 * work when several selected types share ancestors.
	 */
	private <T extends EnoviaType> void registerTypeAndSuperTypes(Context ctx, T type, Map<String, T> allTypeMap, Map<String, T> resultTypeMap) {
		if (resultTypeMap.containsKey(type.name)) return;
		resultTypeMap.put(type.name, type);
		try {
			// Icon lookup errors are swallowed so that one type does not stop metadata loading;
			// iconPath then keeps whatever value it already had.
			if (ESSENTIAL_ICONS.contains(type.name)) {
				type.iconPath = getIconPath(ctx, type.name);
			} else {
				type.iconPath = null;
			}
		}
		catch (Exception e) {
			// ignore
		}
		if (type.superTypeName == null) return;
		T superType = allTypeMap.get(type.superTypeName);
		if (superType == null) return;
		registerTypeAndSuperTypes(ctx, superType, allTypeMap, resultTypeMap);
	}
	
	private void populateMaskInfos(MetaData res) throws EnoviaException {
		res.maskMap = new HashMap<>();
		// The vplm/mask resource is treated as a file-system directory, and each *.SecurityMask
		// file in it is parsed separately.
		URL maskURL = getClass().getClassLoader().getResource("vplm/mask");
		if (maskURL != null) {
			java.io.File dir = new java.io.File(maskURL.getFile());
			for (java.io.File f : dir.listFiles()) {
				String name = f.getName();
				if ( ! name.endsWith(".SecurityMask")) continue;
				Map<String, MaskEntity> masks = new HashMap<>();
				try
				{
					MaskParser p = new MaskParser(new ReaderParserInput(new FileReader(f.getAbsolutePath())));
					Collection<MaskEntity> result = p.parse();
					// Each entity is stored under its own name when it matches a loaded type,
					// relation or interface. Otherwise it is stored under the VPLMtyp/ or VPLMrel/
					// prefix if that matches, and dropped if neither does. For example, entity X
					// with only type VPLMtyp/X loaded is stored as VPLMtyp/X.
					if (result != null) for (MaskEntity entity : result) {
						if (res.getTypeNamed(entity.name) != null || 
							res.getRelationNamed(entity.name) != null ||
							res.getInterfaceNamed(entity.name) != null) {
							masks.put(entity.name, entity);
						} else if (res.getTypeNamed("VPLMtyp/" + entity.name) != null) {
							entity.name = "VPLMtyp/" + entity.name;
							masks.put(entity.name, entity);
						} else if (res.getRelationNamed("VPLMrel/" + entity.name) != null) {
							entity.name = "VPLMrel/" + entity.name;
							masks.put(entity.name, entity);
						}
					}
				} catch (Exception e) {
					// On any failure the file still gets an entry below, holding whatever entities
					// were added before the error.
					if (trace) e.printStackTrace();
				}
				// The key is the file name without its .SecurityMask suffix, so
				// Default.SecurityMask gives Default.
				res.maskMap.put(name.substring(0, name.length() - ".SecurityMask".length()), masks);
			}
		}
	}
	
	private void populateNlsMap(MetaData res, String locale) {
		res.nlsKnownLanguages.add(locale);
		try {
			// A bare "zh" is mapped to zh-CN; every other locale goes through forLanguageTag
			// exactly as given.
			ResourceBundle nlsRes = ResourceBundle.getBundle("x3DSpaceNlsResources", "zh".equals(locale) ? Locale.forLanguageTag("zh-CN") : Locale.forLanguageTag(locale));
			Enumeration<String> keys = nlsRes.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// Keys are expected to start with the bundle name, and that prefix is replaced by
				// the locale. With locale fr, the key x3DSpaceNlsResources.Type.Part becomes
				// fr.Type.Part. A shorter key makes substring throw, and the catch below then ends
				// the loop for all remaining keys.
				String nlsKey = locale + key.substring("x3DSpaceNlsResources".length());
				res.nlsMap.put(nlsKey, nlsRes.getString(key));
			}
		}
		catch (Exception e) {
			// ignore
			if (trace) e.printStackTrace();
		}
	}
	
	private void queryAllTypes(Context ctx, boolean relations, Map<String, EnoviaType> allTypes) throws EnoviaException {
		// One list command returns the name, derived and package for all types, or all relations
		// when relations is true.
		String res = privEvalMatrixQuery(ctx, (relations ? "list relation $1 select $2 $3 tcl ;" : "list type $1 select $2 $3 tcl ;"), 
				"*", "derived", "package");
		try {
			TclParser parser = new TclParser(res);
			for (Object parsedType : parser.read_array_elements()) {
				if ( ! ((TclObject)parsedType).isArray()) continue;
				TclArray parsedArray = (TclArray)parsedType;
				EnoviaType type = new EnoviaType();
				type.name = parsedArray.getString(1);
				TclArray derived = parsedArray.searchGroupNamed("derived");
				// Empty derived or package groups give null, marking a root type or one without a
				// package.
				type.superTypeName = (derived.get(1).size() == 0 ? null : derived.getArray(1).getString(1));
				TclArray packages = parsedArray.searchGroupNamed("package");
				type.packageName = (packages.get(1).size() == 0 ? null : packages.getArray(1).getString(1));
				allTypes.put(type.name, type);
			}
		} catch (Exception e) {
			throw new EnoviaException(e);
		}
	}

	private void queryAllInterfaces(Context ctx, Map<String, EnoviaInterface> allInterfaces) throws EnoviaException {
		String res = privEvalMatrixQuery(ctx, "list interface $1 select $2 $3 $4 $5 tcl ;", "*", "derived", "package", "type", "relationship");
		try {
			TclParser parser = new TclParser(res);
			for (Object parsedType : parser.read_array_elements()) {
				if ( ! ((TclObject)parsedType).isArray()) continue;
				TclArray parsedArray = (TclArray)parsedType;
				EnoviaInterface type = new EnoviaInterface();
				type.name = parsedArray.getString(1);
				// super = DerivedFromGroups_name of $1
				TclArray derived = parsedArray.searchGroupNamed("derived");
				type.superTypeName = (derived.get(1).size() == 0 ? null : derived.getArray(1).getString(1));
				// package = PackageName_name of $1
				TclArray packages = parsedArray.searchGroupNamed("package");
				type.packageName = (packages.get(1).size() == 0 ? null : packages.getArray(1).getString(1));
				// types = AssignedTypes_name of $1
				TclArray assignedTypes = parsedArray.searchGroupNamed("type");
				// collectGroupValues gathers every value in the group, so one interface can carry
				// many types and relations. isSelectedInterface later scans these arrays.
				List<?> typeValues = assignedTypes.collectGroupValues();
				type.types = typeValues.toArray(new String[typeValues.size()]);
				// relations = assigned relationships of $1
				TclArray assignedRelations = parsedArray.searchGroupNamed("relationship");
				List<?> relationValues = assignedRelations.collectGroupValues();
				type.relations = relationValues.toArray(new String[relationValues.size()]);
				allInterfaces.put(type.name, type);
			}
		} catch (Exception e) {
			throw new EnoviaException(e);
		}
	}
	
	private static boolean isSelectedType(EnoviaType type, Set<String> knownTypes, Map<String, EnoviaType> allTypes) {
		// Recurses up the super-type chain until it meets a known name, a root, or a super-type
		// that is not loaded, so the recursion depth equals the chain length.
		if (knownTypes.contains(type.name)) return true;
		if (type.superTypeName == null) return false;
		EnoviaType superType = allTypes.get(type.superTypeName);
		if (superType == null) return false;
		return isSelectedType(superType, knownTypes, allTypes);
	}

	private static boolean isSelectedInterface(EnoviaInterface itf, Map<String, EnoviaType> typeMap, Map<String, EnoviaType> relationMap) {
		// assigned types
		for (String type : itf.types) {
			if (typeMap.containsKey(type)) return true;
		}
		// assigned relationships
		for (String rel : itf.relations) {
			if (relationMap.containsKey(rel)) return true;
		}
		return false;
	}

	//===========================================================================
	//
	// internal methods
	//
	//===========================================================================
	/**
	 * Assign a security context for given context, with preference on default security context, else first assigned security context.
	 * 
	 * @param ctx the context to assign the security context to
	 * @throws MatrixException if no security context is found for the user
	 */
	public static void assignCurrentSecurityContext(Context ctx) throws MatrixException {
		String ctxRole = PersonUtil.getDefaultSecurityContext(ctx);
		if (ctxRole == null || ctxRole.isEmpty()) {
			// Without a default, the first assignment is used, and a leading ctx:: is removed so
			// the prefix is added exactly once below: "ctx::R" becomes "R" and then "ctx::R"
			// again.
			Vector roles = PersonUtil.getSecurityContextAssignments(ctx);
			for (Object role : roles) {
				ctxRole = role.toString();
				// strip the ctx:: prefix if present
				if (ctxRole.startsWith("ctx::")) ctxRole = ctxRole.substring("ctx::".length());
				break;
			}
		}
		if (ctxRole == null || ctxRole.isEmpty()) throw new MatrixException("No security context found for this user");
		changeRole(ctx, "ctx::" + ctxRole);
	}
	
	protected static void changeRole(Context ctx, String role) throws MatrixException {
		// Does nothing when the role is already active. An initialized context needs resetRole;
		// otherwise setRole sets the role before initialization.
		if (role.equals(ctx.getRole())) return;
	    if (ctx.isInitialized()) ctx.resetRole(role); else ctx.setRole(role);
	}

	//===========================================================================
	//
	// utility methods
	//
	//===========================================================================

	private static String checkKeyword(String value) throws EnoviaException {
		// Letters only, so the value cannot add spaces or further command text when spliced.
		// "type" passes and "type x" fails. Character.isLetter also accepts letters outside ASCII.
		if (value == null || value.isEmpty() || ! value.chars().allMatch(Character::isLetter)) {
			throw new EnoviaException("Invalid parameter: " + value);
		}
		return value;
	}

	private static String checkQuotedValue(String value) throws EnoviaException {
		// Rejects null and any value containing a single quote, because the value is placed inside
		// single-quoted literals; all other characters pass unchanged.
		if (value == null || value.indexOf('\'') >= 0) {
			throw new EnoviaException("Invalid parameter: " + value);
		}
		return value;
	}

	/**
	 * Copies in reads of up to 4096 bytes until end of stream; neither stream is closed or flushed
	 * here.
	 */
	public static void copyBytes(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[4096];
		int count;
		while ((count = in.read(data)) != -1) {
			out.write(data, 0, count);
		}
	}

}

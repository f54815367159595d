package com.lanvebex.system_cockpit.connector.enovia.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Utility class to check strings built with syntax close to tcl which MUST be created
 * with s parameters and never through concatenations
 *
 */
public class MqlChecker {

    /**
     * authorized bus types to create in 3DX
     */
    public static final Set<String> TRUSTED_BUS_TYPES_CREATION = 
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("System Scope", "Root Analysis Type", "Workspace Vault")));
    
    /**
     * authorized bus types to modify in 3DX
     */
    public static final Set<String> TRUSTED_BUS_TYPES_MODIF = 
    		Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("System Scope", "Root Analysis Type", "Document", "Workspace Vault")));
    
    /**
     * authorized connection types to create in 3DX
     */
    public static final Set<String> TRUSTED_CONNECTION_TYPES = 
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("Vaulted Documents Rev2", "Vaulted Objects", 
            		"Derived Requirement", "VV_TestCase_Requirement", "System Scope Entities",
            		"Root Analysis Types", "Reference Document",
            		"Active Version", "Latest Version",
            		"Data Vaults", "Sub Vaults")));
    

    /**
     * authorized programs to execute in 3DX 
     */
    public static final Set<String> TRUSTED_PROGRAMS = 
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("ConfigFiltering_InitFilter", "ConfigFiltering_ReleaseFilter", "ConfigFilterFactory")));
    

    /**
     * Case-insensitive whole-word match of "out", "outp", "outpu" or "output" anywhere in the
     * query rejects it even if it is whitelisted.
     */
    private static final String BLACK_LIST_PATTERN = 
            "\\bout(p(u(t)?)?)?\\b"; 
    private static final Pattern BLACK_LIST_COMPILED_PATTERN = Pattern.compile(BLACK_LIST_PATTERN, Pattern.CASE_INSENSITIVE);

    // queries allowed on 3DSpace
    // always follow them with a \b to match exact strings when important
    private static final String[] WHITE_LIST_QUERIES = {
            "check product license",
            "expand bus",
            "print bus",
            "print connection",
            "print context",
            "query connection",
            "query path type",
            "temp query bus",
            "version",
            "add bus",
            "add connection",
            "mod connection",
            "connect bus",
            "copy bus",
            "delete bus",
            "disconnect bus",
            "execute program",
            "lock bus",
            "modify bus",
            "unlock bus"
        };
        
    /**
     * Each alternative is anchored with ^, so only the start of the query is checked against the
     * whitelist.
     */
    private static final Pattern WHITE_LIST_COMPILED_PATTERN = Pattern.compile(buildWhiteListPattern(WHITE_LIST_QUERIES));
    
    /**
     * make sure some string only contains authorized mql queries with the right syntax, through an exception
     * @param query
     * @param args 
     * @return false if it's an invalid query
     * @throws EnoviaException authorization error
     */
    public static boolean validateQuery(String query, String[] args, EnoviaClient client) throws EnoviaException {
        // check 1: black list
        if (BLACK_LIST_COMPILED_PATTERN.matcher(query).find()) {
            error(query, args);
            return false;
        }
        // check 2: white list
        if (!WHITE_LIST_COMPILED_PATTERN.matcher(query).find()) {
            error(query, args);
            return false;
        }
        // check 3: additionnal checks depending on the white listed query
        switch (query.charAt(0)) {
            case 'p':
                if (query.startsWith("print")) {           
                    return true;
                }
                break;
            case 'v':
                if (query.startsWith("version")) {           
                    return true;
                }
                break;
            case 't':
                if (query.startsWith("temp query")) {           
                    return true;
                }
                break;
            case 'e':
                if (query.startsWith("expand bus")) {
                    return true;
                } else if (query.startsWith("execute program")) {
                    // special check for string with args
                    validateExecuteProgramQuery(query, args);
                }
                break;
            case 'q':
                if (query.startsWith("query")) {
                    return true;
                }
                break;
            // "modify bus" has the object id in $1, and its type is read from the server. "mod
            // connection" only allows the "Link Status" attribute.
            case 'm': // modify/mod? 
                if (query.startsWith("modify bus")) {
                    validateBusTypeForIdInParam1(query, args, client);
                } else if (query.startsWith("mod connection")) {
                    validateConnectionAttributeInParam2(query, args, client);
                }
                break;
            case 'c':
                if (query.startsWith("connect bus")) {
                    validateConnectionTypeInParam2(query, args);
                } else if (query.startsWith("check product license")) {
                    return true;
                }
                break;
            case 'a':
                if (query.startsWith("add bus")) {
                    validateAddQuery(query, args, MqlChecker.TRUSTED_BUS_TYPES_CREATION);
                } else if (query.startsWith("add connection")) {
                    validateAddQuery(query, args, MqlChecker.TRUSTED_CONNECTION_TYPES);
                }
                break;
            case 'd':
                if (query.startsWith("disconnect bus")) {
                    validateConnectionTypeInParam2(query, args);
                }
                break;
            case 'l':
                if (query.startsWith("list")) {
                    return true;
                }
                break;
        }
        return false;
        
    }

    /**
     * @param query
     * @param args
     * @throws EnoviaException
     */
    private static void validateConnectionAttributeInParam2(String query, String[] args, EnoviaClient client) throws EnoviaException {
		// Each error() call throws, so a later check only runs once the earlier ones pass.
		if(query.indexOf("connection $1") == -1)
			error(query, args);

		if(args.length != 3)
			error(query, args);

		// The attribute name in $2 (args[1]) must be exactly "Link Status", and exactly three
		// arguments are required.
		if(!"Link Status".equals(args[1])) {
			error(query, args);
		}
		
	}

	/**
	 * The type must come from $1 (args[0]) and be in the given set, so a type written literally
	 * into the query text is never accepted.
	 */
	private static void validateAddQuery(String query, String[] args, Set<String> trustedTypes) throws EnoviaException {
        // must stick to the $1 for type, right after "add bus" or "add connection"
        if(!query.matches("(?s)add (bus|connection)\\s+\\$1\\b.*"))
            error(query, args);

        // must have a type
        if(args.length < 1)
            error(query, args);

        // must be trusted
        if(!trustedTypes.contains(args[0])) {
            error(query, args);
		}
	}
    
    /**
     * The type is taken from the object named by args[0], not from the caller. Any lookup failure
     * counts as unauthorized.
     */
    private static void validateBusTypeForIdInParam1(String query, String[] args, EnoviaClient client) throws EnoviaException {
        // must stick to the $1 for the obj id 
        if(query.indexOf("bus $1") == -1)
            error(query, args);

        // must have an id
        if(args.length < 1)
            error(query, args);

        try {
            // The lookup's own query is built with $-parameters and does not go through this
            // checker.
            String type = client.evalMatrixQuery("print bus $1 select $2 dump ;", args[0], "type");
            if(!MqlChecker.TRUSTED_BUS_TYPES_MODIF.contains(type)) {
                error(query, args);
            }
        } catch (Exception e) {
            // unavailable or forbidden
            error(query, args);
        }
    }

    /**
     * The connection type must come from $2 (args[1]) and be in TRUSTED_CONNECTION_TYPES.
     */
    private static void validateConnectionTypeInParam2(String query, String[] args) throws EnoviaException {
        // must stick to the $2 syntax, right after the relationship keyword
        if(!query.matches("(?s)(dis)?connect bus\\s+\\S+\\s+rel(ationship)?\\s+\\$2\\b.*"))
            error(query, args);

        // must have something in $2, that will correspond to the connection type
        if(args.length < 2)
            error(query, args);

        try {
            String conType = args[1]; // no need for another query execution
            if(!MqlChecker.TRUSTED_CONNECTION_TYPES.contains(conType)) {
                error(query, args);
            }
        } catch (Exception e) {
            // unavailable or forbidden
            error(query, args);
        }
    }

    private static void validateExecuteProgramQuery(String query, String[] args) throws EnoviaException {
        // The program name must be passed as $1 right after "execute program".
        if(!query.startsWith("execute program $1")) {
            // must stick to the $1 for program name
            error(query, args);
        }

        if(args.length < 1) {
            error(query, args);
        }
        if(!MqlChecker.TRUSTED_PROGRAMS.contains(args[0])) {
            error(query, args);
        }
    }

    
    /**
     * Example: {"version", "add bus"} gives "^version\b|^add bus\b". Entries are inserted
     * unescaped, so they must not contain regex metacharacters.
     */
    private static String buildWhiteListPattern(String[] queries) {
        StringBuilder patternBuilder = new StringBuilder();
        for (int i = 0; i < queries.length; i++) {
            if (i > 0) {
                patternBuilder.append('|');
            }
            patternBuilder.append('^');
            patternBuilder.append(queries[i]);
            patternBuilder.append("\\b");
        }
        return patternBuilder.toString();
    }

    /**
     * Logs the query and its arguments at SEVERE, then always throws.
     */
    private static void error(String query, String[] args) throws EnoviaException {
        Logger.getLogger(MqlChecker.class.getName()).log(Level.SEVERE, "SMM/MQL unauthorized query: " + query + " " + Arrays.toString(args));
        EnoviaException e = new EnoviaException("Query execution failure");
        e.printStackTrace();
        throw e;
    }
}

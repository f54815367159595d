/*
 * Tests MqlChecker.validateQuery. It returns true for accepted read-only MQL and false for writes
 * whose arguments it has checked, and it throws EnoviaException for anything else. The client is a
 * dynamic proxy, so type lookups are answered without a server, and any other call the checker
 * makes throws UnsupportedOperationException.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MqlCheckerTest {

	/** Client answering only the type lookup made for "modify bus". */
	private static final EnoviaClient CLIENT = (EnoviaClient) Proxy.newProxyInstance(
			EnoviaClient.class.getClassLoader(), new Class<?>[] {EnoviaClient.class}, (proxy, m, a) -> {
				// The proxy knows two objects: 1.1 of type Document and 2.2 of type Part. Any
				// other id, or a select other than type, throws as a missing object would.
				if (m.getName().equals("evalMatrixQuery") && "print bus $1 select $2 dump ;".equals(a[0])) {
					String[] opts = (String[]) a[1];
					if (opts.length == 2 && "type".equals(opts[1])) {
						String type = Map.of("1.1", "Document", "2.2", "Part").get(opts[0]);
						if (type != null) {
							return type;
						}
					}
					throw new EnoviaException("no such object");
				}
				throw new UnsupportedOperationException(m.getName());
			});

	private static boolean check(String query, String... args) throws EnoviaException {
		return MqlChecker.validateQuery(query, args, CLIENT);
	}

	private static void assertRejected(String query, String... args) {
		assertThrows(EnoviaException.class, () -> check(query, args), query);
	}

	@Test
	void readOnlyQueriesAreAccepted() throws EnoviaException {
		for (String q : new String[] {"print bus $1 select $2 dump", "temp query bus $1 $2 $3",
				"expand bus $1 from rel $2", "query connection type $1", "version", "check product license $1",
				"print bus $1 select attribute[outputs]"}) {
			// Every read-only query gets the same three arguments, and surplus arguments do not
			// cause a rejection.
			assertTrue(check(q, "x", "y", "z"), q);
		}
	}

	@Test
	void checkedWritesReturnFalse() throws EnoviaException {
		// Each write uses names that pass: type System Scope, relationships Vaulted Objects,
		// Reference Document and Latest Version, program ConfigFilterFactory, attribute Link
		// Status, and object 1.1, which the proxy types as Document.
		assertFalse(check("add bus $1 $2 $3 vault $4", "System Scope", "n", "r", "v"));
		assertFalse(check("add connection $1 from $2 to $3", "Vaulted Objects", "a", "b"));
		assertFalse(check("connect bus $1 relationship $2 to $3", "1.1", "Reference Document", "3.3"));
		assertFalse(check("disconnect bus $1 relationship $2 to $3", "1.1", "Latest Version", "3.3"));
		assertFalse(check("execute program $1", "ConfigFilterFactory"));
		assertFalse(check("mod connection $1 $2 $3", "9.9", "Link Status", "OK"));
		assertFalse(check("modify bus $1 description $2", "1.1", "d"));
		assertFalse(check("lock bus $1", "1.1"));
	}

	@Test
	void failingArgumentChecksThrow() {
		// The same commands with names outside the accepted ones: type Part, relationship EBOM,
		// program emxDelete, attribute Weight, and modify on 2.2 (a Part) or 7.7 (unknown to the
		// proxy).
		assertRejected("add bus $1 $2 $3", "Part", "n", "r");
		assertRejected("connect bus $1 relationship $2 to $3", "1.1", "EBOM", "3.3");
		// EBOM written literally into the command is caught even though the accepted name is
		// passed as $2.
		assertRejected("connect bus $1 relationship EBOM to $3", "1.1", "Reference Document", "3.3");
		// a type written into the text, with the trusted name passed for another slot
		assertRejected("add bus Part $1 $2", "System Scope", "r");
		assertRejected("connect bus $1 relationship EBOM to $2", "1.1", "Reference Document");
		assertRejected("execute program $1", "emxDelete");
		assertRejected("mod connection $1 $2 $3", "9.9", "Weight", "1");
		assertRejected("modify bus $1 description $2", "2.2", "d");
		assertRejected("modify bus $1 description $2", "7.7", "d");
	}

	@Test
	void blacklistedAndUnlistedCommandsThrow() {
		// Output redirection is refused in both spellings, output and OUT, and vault listing and
		// deletion are refused too. A leading blank or a near name such as versions is also
		// rejected, so the command must match from its first character.
		assertRejected("print bus $1 select name output /tmp/x", "1.1");
		assertRejected("temp query bus * * * OUT /tmp/x");
		assertRejected("list vault *");
		assertRejected("delete vault $1", "v");
		assertRejected(" print bus $1", "1.1");
		assertRejected("versions");
	}

}

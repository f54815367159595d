package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaInterface;
import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaType;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsCommand;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsMetaData;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsTransactionCommand;
import com.lanvebex.system_cockpit.accessor.enovia.mask.Mask;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskAttribute;
import com.lanvebex.system_cockpit.accessor.enovia.mask.MaskEntity;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient.Query;
import com.lanvebex.system_cockpit.connector.enovia.common.JsonUtils;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class JsonObjectSerializerTest {

	@Test
	void commandAndErrorRoundTripWithEscapes() throws Exception {
		JsCommand cmd = new JsCommand();
		cmd.command = "mql";
		cmd.parameters = new String[] {"print bus \"$1\"", "a\\b\n\tc/\u0001\u00e9", null};
		StringWriter out = new StringWriter();
		JsonUtils.writeJsCommand(cmd, out);
		assertTrue(out.toString().contains("\\u0001") && !out.toString().contains("\"class\""), out.toString());
		JsCommand back = JsonUtils.readJsCommand(new StringReader(out.toString()));
		assertEquals("mql", back.command);
		assertArrayEquals(cmd.parameters, back.parameters);

		JsError err = new JsError();
		err.code = -42;
		err.message = "failed";
		out = new StringWriter();
		JsonUtils.writeJsError(err, out);
		JsError errBack = JsonUtils.readJsError(new StringReader(out.toString()));
		assertEquals(-42, errBack.code);
		assertEquals("failed", errBack.message);
	}

	@Test
	void objectSeenTwiceIsWrittenAsBackReference() throws Exception {
		Query q = new Query("print bus $1", "123");
		JsTransactionCommand tx = new JsTransactionCommand();
		tx.queries = new ArrayList<>(List.of(q, new Query("version"), q));
		tx.flags = "rw";
		StringWriter out = new StringWriter();
		JsonUtils.write(tx, out);
		assertEquals(1, out.toString().split("print bus", -1).length - 1, out.toString());

		JsTransactionCommand back = JsonUtils.read(JsTransactionCommand.class, new StringReader(out.toString()));
		assertEquals("rw", back.flags);
		assertEquals(3, back.queries.size());
		assertSame(back.queries.get(0), back.queries.get(2));
		assertArrayEquals(new String[] {"123"}, back.queries.get(0).parameters);
		assertEquals("version", back.queries.get(1).command);
	}

	@Test
	void metaDataKeepsSubtypesSharedObjectsAndNestedMaps() throws Exception {
		EnoviaType part = new EnoviaType();
		part.name = "Part";
		EnoviaInterface iface = new EnoviaInterface();
		iface.name = "Extension";
		iface.types = new String[] {"Part"};
		MaskAttribute att = new MaskAttribute("Color");
		att.values = new String[] {"Red"};
		att.writable = true;
		Mask mask = new Mask();
		mask.add(att);
		MaskEntity entity = new MaskEntity("Part", false);
		entity.masks.put("Engineer", mask);

		JsMetaData md = new JsMetaData();
		md.protocolVersion = 3;
		md.types = List.of(part, iface);
		md.relations = List.of(part);
		md.interfaces = List.of(iface);
		md.nlsMap = Map.of("en.Part", "Part EN");
		md.maskMap = Map.of("ctx", Map.of("Part", entity));
		StringWriter out = new StringWriter();
		JsonUtils.writeJsMetaData(md, out);
		String json = out.toString();
		assertTrue(json.contains("\"class\": \"" + EnoviaInterface.class.getName() + "\""), json);

		JsMetaData back = JsonUtils.readJsMetaData(new StringReader(json));
		assertEquals(3, back.protocolVersion);
		List<EnoviaType> types = new ArrayList<>(back.types);
		assertEquals(EnoviaType.class, types.get(0).getClass());
		EnoviaInterface ifaceBack = (EnoviaInterface) types.get(1);
		assertArrayEquals(new String[] {"Part"}, ifaceBack.types);
		assertSame(types.get(0), back.relations.iterator().next());
		assertSame(ifaceBack, back.interfaces.iterator().next());
		assertEquals("Part EN", back.nlsMap.get("en.Part"));
		assertNull(back.matrixVersionString);
		Mask maskBack = back.maskMap.get("ctx").get("Part").masks.get("Engineer");
		assertEquals("Color", maskBack.get(0).name);
		assertTrue(maskBack.get(0).writable);
		assertArrayEquals(new String[] {"Red"}, maskBack.get(0).values);
	}

	/** A POJO with a field declared as Object. */
	static class Holder {
		Object held;
		Query query;
	}

	@Test
	void pojoInAnObjectFieldComesBackAsItsClass() throws Exception {
		Holder h = new Holder();
		h.held = new Query("print bus $1", "123");
		h.query = (Query) h.held;
		StringWriter out = new StringWriter();
		JsonUtils.write(h, out);
		Holder back = JsonUtils.read(Holder.class, new StringReader(out.toString()));
		Query q = assertInstanceOf(Query.class, back.held, out.toString());
		assertArrayEquals(new String[] {"123"}, q.parameters);
		assertSame(q, back.query);
		assertEquals(Map.of("a", 1, "b", List.of(2.5)),
				JsonObjectSerializer.fromJsonString(Holder.class, "{\"held\": {\"a\": 1, \"b\": [2.5]}}").held);
	}

	@Test
	void numbersWithAnExponent() throws Exception {
		assertEquals(List.of(100000.0, 0.002, 7), JsonBasicObjectSerializer.fromJson("[1e5, 2E-3, 7]"));
	}

	/** Fields enough for another thread to come upon the class while they are being collected. */
	static class Wide {
		String a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30, a31, a32, a33, a34, a35, a36, a37, a38, a39;
	}

	@Test
	void aClassFirstReadByTwoThreadsAtOnce() throws Exception {
		byte[] code;
		try (InputStream in = Wide.class.getResourceAsStream("JsonObjectSerializerTest$Wide.class")) {
			code = in.readAllBytes();
		}
		StringBuilder json = new StringBuilder("{\"a0\": \"x\"");
		for (int i = 1; i < 40; i++) {
			json.append(", \"a").append(i).append("\": \"x\"");
		}
		json.append('}');
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			for (int round = 0; round < 200; round++) {
				// each round reads a class not seen before: the same code, defined by a new loader
				Class<?> fresh = new ClassLoader(Wide.class.getClassLoader()) {
					Class<?> defined = defineClass(Wide.class.getName(), code, 0, code.length);
				}.defined;
				CyclicBarrier start = new CyclicBarrier(2);
				List<Future<Object>> reads = new ArrayList<>();
				for (int t = 0; t < 2; t++) {
					reads.add(pool.submit(() -> {
						start.await();
						return new JsonObjectSerializer().read(fresh, new JsonSerializer(new StringReader(json.toString())));
					}));
				}
				Field last = fresh.getDeclaredField("a39");
				last.setAccessible(true);
				for (Future<Object> read : reads) {
					assertEquals("x", last.get(read.get()));
				}
			}
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void classKeyMustNameASubtype() {
		String json = "{\"class\": \"" + EnoviaType.class.getName() + "\", \"code\": 1}";
		JsonException e = assertThrows(JsonException.class, () -> JsonUtils.readJsError(new StringReader(json)));
		assertTrue(e.getMessage().contains("not a subtype"), e.getMessage());
	}
}

/*
 * Runs one JSON command against the PLM database and returns a JSON reply. evalCommand reads an
 * object whose first key is "command", reads that command's arguments in a fixed order with
 * CommandReader, then performs the action and builds the response. Actions go through PlmHelper
 * inside a transaction, JPO calls, an MQL query, ConfigFilterBinaryServices or ReRouteHelper. Link
 * authoring goes through run, which sets optional custom data, starts an update transaction,
 * commits, aborts on failure and clears the custom data afterwards. Read and database errors reach
 * the caller as EnoviaException.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonBasicObjectSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonObjectSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonReader;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonSerializer;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.common.TclArray;
import com.lanvebex.system_cockpit.connector.enovia.common.TclParser;
import com.lanvebex.system_cockpit.connector.enovia.common.VPLMClient;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.ReRouteHelper;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.ReRouteStatus;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.ReRoutedLink;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class EvalVPLM implements VPLMClient {

	/**
	 * Creates a new instance of EvalVPLM
	 */
	public EvalVPLM() {
	}

	/**
	 * The context argument must be a matrix.db.Context, otherwise the cast throws
	 * ClassCastException.
	 */
	@Override
	public String evalVPLM(final Object context, final String request) throws EnoviaException {

		return evalCommand((Context)context, request);
	}

	/**
	 * Expects input such as {"command":"createImplementLink","source":["p1"],"target":["p2"]}.
	 * Keys must appear in exactly that order and no extra keys are allowed, because each
	 * CommandReader call consumes the next event and endObject requires the object to close right
	 * after the last argument. Unknown commands, read errors and database errors all leave as
	 * EnoviaException.
	 */
	public static String evalCommand(final Context context, final String command) throws EnoviaException {

		try {

			final JsonReader reader = new JsonSerializer(new StringReader(command));
			final Map<String, String> response = new HashMap<String, String>();

			CommandReader.startObject(reader);
			CommandReader.name(reader, "command");

			// Each branch reads and checks all of its arguments before doing any work, so a
			// malformed request fails before the database is touched.
			switch (CommandReader.stringValue(reader)) {
			// Takes no arguments and reports each supported capability with the value "1".
			case "features":
				CommandReader.endObject(reader);

				response.put("implementLinkAuthoring", "1");
				response.put("deriveLinkAuthoringJPO", "1");
				response.put("modelVersionFilter", "1");
				response.put("rerouteImplementLinks", "1");
				response.put("implementLinkUnderChange", "1");

				return CommandResponse.response(response);

			case "createImplementLink": {
				final List<String> sources = new ArrayList<String>();
				final List<String> targets = new ArrayList<String>();

				CommandReader.name(reader, "source");
				CommandReader.readStringArray(reader, sources);

				CommandReader.name(reader, "target");
				CommandReader.readStringArray(reader, targets);

				CommandReader.endObject(reader);

				// The lists are complete before the lambda runs. run performs the call in its own
				// update transaction and throws on failure, so reaching the status line means the
				// commit succeeded.
				run(context, (helper) -> helper.createImplementLink(sources.toArray(new String[] {}), targets.toArray(new String[] {})));

				response.put("status", "0");

				return CommandResponse.response(response);
			}

			case "createImplementLinkUnderChange": {
				final String changeId;
				final List<String> sources = new ArrayList<String>();
				final List<String> targets = new ArrayList<String>();

				CommandReader.name(reader, "changeId");
				changeId = CommandReader.stringValue(reader);

				CommandReader.name(reader, "source");
				CommandReader.readStringArray(reader, sources);

				CommandReader.name(reader, "target");
				CommandReader.readStringArray(reader, targets);

				CommandReader.endObject(reader);

				// Like createImplementLink, but runUnderChange attaches changeId as transaction
				// data under CHANGEID and as custom data under "Change Id" for the duration of the
				// call.
				runUnderChange(context, changeId, (helper) -> helper.createImplementLink(sources.toArray(new String[] {}), targets.toArray(new String[] {})));

				response.put("status", "0");

				return CommandResponse.response(response);
			}

			case "deleteImplementLink": {
				final List<String> sources = new ArrayList<String>();
				final List<String> targets = new ArrayList<String>();

				CommandReader.name(reader, "source");
				CommandReader.readStringArray(reader, sources);

				CommandReader.name(reader, "target");
				CommandReader.readStringArray(reader, targets);

				CommandReader.endObject(reader);

				run(context, (helper) -> helper.deleteImplementLink(sources.toArray(new String[] {}), targets.toArray(new String[] {})));

				response.put("status", "0");

				return CommandResponse.response(response);
			}

			case "deleteImplementLinkUnderChange": {
				final String changeId;
				final List<String> sources = new ArrayList<String>();
				final List<String> targets = new ArrayList<String>();

				CommandReader.name(reader, "changeId");
				changeId = CommandReader.stringValue(reader);

				CommandReader.name(reader, "source");
				CommandReader.readStringArray(reader, sources);

				CommandReader.name(reader, "target");
				CommandReader.readStringArray(reader, targets);

				CommandReader.endObject(reader);

				runUnderChange(context, changeId, (helper) -> helper.deleteImplementLink(sources.toArray(new String[] {}), targets.toArray(new String[] {})));

				response.put("status", "0");

				return CommandResponse.response(response);
			}

			case "createDeriveLink": {
				final String source;
				final String target;

				CommandReader.name(reader, "source");
				source = CommandReader.stringValue(reader);

				CommandReader.name(reader, "target");
				target = CommandReader.stringValue(reader);

				CommandReader.endObject(reader);

				// The JPO returns a list of connection ids, and the first one goes back to the
				// caller as connectionId.
				final StringList connids = (StringList)JPO.invoke(context, "emxRMTConnect", null, "createDerivationLinks", JPO.packArgs(new String[] { source, target }), StringList.class);

				response.put("status", "0");
				response.put("connectionId", connids.get(0));

				return CommandResponse.response(response);
			}

			case "deleteDeriveLink": {
				final String source;
				final String target;

				CommandReader.name(reader, "source");
				source = CommandReader.stringValue(reader);

				CommandReader.name(reader, "target");
				target = CommandReader.stringValue(reader);

				CommandReader.endObject(reader);

				final String physicalId;

				{
					// quotedLiteral rejects a target containing a single quote or backslash, so
					// the id cannot end the single-quoted where clause early.
					final String where = String.format("physicalid=='%s'", quotedLiteral(target));
					// Expands source over "Derived Requirement" relationships, keeps only
					// connected objects whose physicalid equals target, and selects the
					// relationship physicalid in Tcl list form.
					final String derived = MqlUtil.mqlCommand(context, "expand bus $1 from relationship $2 select bus where $3 select rel physicalid tcl", new String[] { source, "Derived Requirement", where });
					final TclArray result = new TclParser(derived).read_array();
					// No match gives an empty array and a null id; otherwise the value is read
					// from the parsed "physicalid" group.
					physicalId = result.isEmpty() ? null : result.searchGroupNamed("physicalid").getArray(1).get(1).asString();
				}

				final String result = (String)JPO.invoke(context, "emxRMTConnect", null, "deleteDerivationLinks", JPO.packArgs(new String[] { physicalId }), String.class);

				response.put("status", "0");
				response.put("result", result);

				return CommandResponse.response(response);
			}

			case "getModelVersionFilterBinaries": {
				final String modelName;
				final String modelId;
				final String modelVersionId;

				CommandReader.name(reader, "modelName");
				modelName = CommandReader.stringValue(reader);

				CommandReader.name(reader, "modelId");
				modelId = CommandReader.stringValue(reader);

				CommandReader.name(reader, "modelVersionId");
				modelVersionId = CommandReader.stringValue(reader);

				CommandReader.endObject(reader);

				// Any exception from the filter service or from building the response, checked or
				// unchecked, is wrapped in EnoviaException.
				try {

					final ConfigFilterBinaryServices services = new ConfigFilterBinaryServices();
					final String result = services.getModelVersionFilterBinaries(context, modelName, modelId, modelVersionId, true);

					response.put("status", "0");
					response.put("result", result);

					return CommandResponse.response(response);

				} catch (final Exception e) {
					throw new EnoviaException(e);
				}
			}

			case "getImplementedRefDescendantVersions":
				final String reference;

				CommandReader.name(reader, "sourceRef");
				reference = CommandReader.stringValue(reader);

				CommandReader.endObject(reader);

				try {

					final ReRouteHelper helper = new ReRouteHelper(context);
					final Map<String, ? extends Collection<String>> result = helper.getImplementedRefDescendantVersions(reference);

					// JsonObjectSerializer gets the generic Map type captured by TypeToken,
					// because the plain Map class carries no type arguments at run time.
					final Map<String, Object> objectResponse = new HashMap<String, Object>();
					objectResponse.put("status", "0");
					objectResponse.put("result", result);

					return JsonObjectSerializer.toJsonString(objectResponse, new TypeToken<Map<String, Object>>() {
					}.getType());

				} catch (final Exception e) {
					throw new EnoviaException(e);
				}

			case "rerouteImplementLinks":
				final String sourceRef;
				final String oldTargetRef;
				final String currentTargetRef;

				CommandReader.name(reader, "sourceRef");
				sourceRef = CommandReader.stringValue(reader);

				CommandReader.name(reader, "oldTargetRef");
				oldTargetRef = CommandReader.stringValue(reader);

				CommandReader.name(reader, "currentTargetRef");
				currentTargetRef = CommandReader.stringValue(reader);

				CommandReader.endObject(reader);

				try {

					final ReRouteHelper helper = new ReRouteHelper(context);
					final ReRouteStatus result = helper.rerouteImplementLinks(sourceRef, oldTargetRef, currentTargetRef);

					// LinkedHashMap keeps status before result in the output. toBasicJsonObject
					// turns the ReRouteStatus into nested maps and lists that
					// JsonBasicObjectSerializer can write.
					final Map<String, Object> objectResponse = new LinkedHashMap<String, Object>();
					objectResponse.put("status", "0");
					objectResponse.put("result", toBasicJsonObject(result));

					return JsonBasicObjectSerializer.toJson(objectResponse).toString();

				} catch (final Exception e) {
					throw new EnoviaException(e);
				}

			default:
				// Thrown as IOException so the outer catch wraps it the same way as a read error.
				throw new IOException("unsupported command");
			}
		} catch (MatrixException | IOException | EnoviaException e) {
			throw new EnoviaException(e);
		}
	}

	/**
	 * Returns value unchanged when it has neither a single quote nor a backslash, for example
	 * "abc123"; otherwise it fails as a malformed command. A null value throws
	 * NullPointerException.
	 */
	private static String quotedLiteral(final String value) throws IOException {
		if (value.indexOf('\'') >= 0 || value.indexOf('\\') >= 0) {
			throw new IOException("malformed command");
		}

		return value;
	}

	/**
	 * Builds scopeLinkRemoved plus the list of rerouted links, each converted by the ReRoutedLink
	 * overload. Insertion order fixes the key order in the JSON.
	 */
	static Map<String, Object> toBasicJsonObject(final ReRouteStatus status) {
		final Map<String, Object> object = new LinkedHashMap<String, Object>();

		object.put("scopeLinkRemoved", status.scopeLinkRemoved);
		object.put("reroutedLinks", status.reroutedLinks.stream().map(EvalVPLM::toBasicJsonObject).collect(Collectors.toList()));

		return object;
	}

	static Map<String, Object> toBasicJsonObject(final ReRoutedLink link) {
		final Map<String, Object> object = new LinkedHashMap<String, Object>();

		object.put("linkType", link.linkType);
		object.put("sourcePath", link.sourcePath);
		object.put("oldTargetPath", link.oldTargetPath);
		object.put("newTargetPath", link.newTargetPath);

		return object;
	}

	/**
	 * Runs runnable in an update transaction with no custom data.
	 */
	private static void run(final Context context, final PlmRunnable runnable) throws EnoviaException {
		run(context, TransactionParameters.getParams().setUpdate(true), Collections.emptyMap(), runnable);
	}

	/**
	 * Tags the transaction with the change id both in TransactionParameters data and in context
	 * custom data; run removes the custom data again afterwards.
	 */
	private static void runUnderChange(final Context context, final String changeId, final PlmRunnable runnable) throws EnoviaException, MatrixException {
		run(context, TransactionParameters.getParams().setUpdate(true).setData(context, "CHANGEID", changeId), Collections.singletonMap("Change Id", changeId), runnable);
	}

	/**
	 * Custom data is set before context.start so it is present for the whole transaction, and
	 * commitWithCheck runs only if runnable returns normally. Any exception aborts the transaction
	 * and is rethrown as EnoviaException. The finally block tries to remove every custom data key
	 * even on failure; if one removal fails, it is printed and the remaining keys are still
	 * removed.
	 */
	private static void run(final Context context, final TransactionParameters params, final Map<String, String> userdata, final PlmRunnable runnable) throws EnoviaException {
		try {
			for (final Map.Entry<String, String> entry : userdata.entrySet()) {
				context.setCustomData(entry.getKey(), entry.getValue());
			}

			context.start(params);

			runnable.run(new PlmHelper(context));

			context.commitWithCheck();

		} catch (CommonWebException | MatrixException e) {
			ContextUtil.abortTransaction(context);
			throw new EnoviaException(e);
		} catch (final Exception e) {
			ContextUtil.abortTransaction(context);
			throw new EnoviaException(e);
		} finally {
			for (final String key : userdata.keySet()) {
				try {
					context.removeFromCustomData(key);
				} catch (final MatrixException e) {
                    e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Captures the type argument of an anonymous subclass.
	 */
	static class TypeToken<T> {
		/**
		 * Computed when the anonymous subclass is built: getClass() is that subclass, and its
		 * generic superclass TypeToken<X> carries X.
		 */
		public final Type type = getParameterType(getClass());

		protected TypeToken() {
		}

		public Type getType() {
			return type;
		}

		/**
		 * Throws RuntimeException when the class was not created as a parameterized subclass,
		 * because its superclass then has no type arguments.
		 */
		private static Type getParameterType(final Class<?> clazz) {
			final Type type = clazz.getGenericSuperclass();

			if (!(type instanceof ParameterizedType))
				throw new RuntimeException("type parameter expected");

			return ((ParameterizedType)type).getActualTypeArguments()[0];
		}
	}

}

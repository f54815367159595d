package com.lanvebex.vplm.config.services;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import hoststub.Kernel;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the configuration filter services. A model version is a
 * {@code Model Version} object connected from its {@code Model} by {@code Model Versions}; its filter
 * binary is its {@code Filter Expression} attribute, Base64 encoded.
 */
public class ConfigFilterBinaryServices {

    public String getModelVersionFilterBinaries(Context ctx, String modelName, String modelId, String modelVersionId, boolean all)
            throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Bus model = k.bus(modelId);
            if (!k.isKindOf(k.types, model.type, "Model") || !model.name.equals(modelName)) {
                throw new MatrixException("No model '" + modelName + "' has the id " + modelId);
            }
            Kernel.Bus version = k.bus(modelVersionId);
            boolean connected = false;
            for (Kernel.Rel r : k.relsOf(model, true)) connected |= r.type.equals("Model Versions") && r.to == version;
            if (!connected) throw new MatrixException(modelVersionId + " is not a version of model '" + modelName + "'");
            String expression = version.attributes.getOrDefault("Filter Expression", "");
            return Base64.getEncoder().encodeToString(expression.getBytes(StandardCharsets.UTF_8));
        }
    }
}

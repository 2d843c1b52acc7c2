/*
 * Exposes a virtual serial board to the cimulink signal graph as a stateless component type. The
 * schema carried in its Config decides the ports. evaluate copies board values onto output ports,
 * and step copies input signals onto the board. The board and schema travel together in Config, so
 * a config of any other type yields no ports and no writes. Work is declared for the game tick
 * domain only.
 */
package com.wellalio.synaxis;

import com.wellalio.content.SerialPort;
import com.wellalio.content.VirtualComsBlockEntity;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentType;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.verr1.synaxis.foundation.cimulink.core.component.EvalContext;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.InputPort;
import com.verr1.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VirtualComsComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("cc_virtual_coms:serial_board");
    /**
     * Single shared instance; the private constructor keeps other code from creating more, so
     * per-board data has to live in Config.
     */
    public static final VirtualComsComponent INSTANCE = new VirtualComsComponent();

    private static final ComponentSchema EMPTY_SCHEMA = ComponentSchema.of(List.of(), List.of());

    private VirtualComsComponent() {
    }

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // Foreign config types fall back to a schema with no inputs or outputs rather than
        // failing.
        return config instanceof Config virtualComsConfig
                ? virtualComsConfig.schema()
                : EMPTY_SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return Config.empty();
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // No per-instance memory is kept; every value read or written goes straight to the board.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        ComponentSchema schema = schema(config);
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Each output is listed with an empty dependency set, so no output is declared to depend
        // on any input. For example, outputs a and b give {a=[], b=[]}, and LinkedHashMap keeps
        // them in schema order.
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(
                true,
                true,
                true,
                Set.of(ExecutionDomain.GAME_TICK),
                dependencies
        );
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        if (!(config instanceof Config virtualComsConfig)) {
            return;
        }
        VirtualComsBlockEntity board = virtualComsConfig.board();
        ComponentSchema schema = virtualComsConfig.schema();
        // A config without a board, such as Config.empty(), still writes each schema output's
        // default, so every output gets a value.
        if (board == null) {
            writeDefaults(schema, out);
            return;
        }

        for (PortDef def : schema.outputs()) {
            SerialPort port = board.port(def.name()).orElse(null);
            // Schema names with no matching serial port on the board get the declared default
            // instead of being skipped.
            if (port == null) {
                out.write(new OutputPort(def.name()), def.defaultValue());
                continue;
            }

            SignalValue value = board.readForSynaxis(def.name());
            // A null read from the board also falls back to the port's default.
            out.write(new OutputPort(def.name()), value == null ? def.defaultValue() : value);
        }
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // Without a board there is nowhere to send inputs, so the method returns at once; step
        // writes no outputs, so no defaults are needed here.
        if (!(config instanceof Config virtualComsConfig) || virtualComsConfig.board() == null) {
            return;
        }
        VirtualComsBlockEntity board = virtualComsConfig.board();
        ComponentSchema schema = virtualComsConfig.schema();
        for (PortDef def : schema.inputs()) {
            SerialPort port = board.port(def.name()).orElse(null);
            if (port == null) {
                // Inputs the board has no port for are ignored.
                continue;
            }

            SignalValue value = in.read(new InputPort(def.name()));
            // Null inputs are never written to the board; clearMissingSynaxisInput is called for
            // that port instead.
            if (value != null) {
                board.writeFromSynaxis(def.name(), value);
            } else {
                board.clearMissingSynaxisInput(def.name());
            }
        }
    }

    private static void writeDefaults(ComponentSchema schema, SignalWriter out) {
        schema.outputs().forEach(output -> out.write(new OutputPort(output.name()), output.defaultValue()));
    }

    /**
     * Pairs a board with the schema to use for it. The board may be null, in which case evaluate
     * writes defaults and step does nothing.
     */
    public record Config(
            VirtualComsBlockEntity board,
            ComponentSchema schema
    ) implements ComponentConfig {
        public static Config empty() {
            return new Config(null, EMPTY_SCHEMA);
        }
    }
}

/*
 * Finds tool methods by reflection once, when it is constructed, and later calls them by name with
 * JSON arguments. Each public method that carries @Tool becomes a ToolMethod bound to its object.
 * These are kept in a TreeMap keyed by tool name, so all() returns them in name order. invoke
 * matches the keys of a JSON object to parameter names, converts each value with Jackson into the
 * parameter's declared generic type, and calls the method reflectively.
 */
package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The tools of the objects handed to it, found by their {@code @Tool} and {@code @ToolParam} annotations. */
public class ToolMethodRegistry {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ToolMethod> tools = new TreeMap<>();

    public ToolMethodRegistry(Object... toolObjects) {
        for (Object target : toolObjects) {
            // getMethods returns only public methods, inherited ones included, so a @Tool on a
            // method that is not public is never found.
            for (Method m : target.getClass().getMethods()) {
                Tool tool = m.getAnnotation(Tool.class);
                if (tool == null) continue;
                List<ToolParameter> params = new ArrayList<>();
                for (Parameter p : m.getParameters()) {
                    ToolParam tp = p.getAnnotation(ToolParam.class);
                    // Parameter names come from reflection, which gives arg0, arg1 and so on
                    // unless the code is compiled with -parameters, and the JSON keys must match
                    // those names. A parameter without @ToolParam counts as required, with an
                    // empty default and description.
                    params.add(tp == null
                            ? new ToolParameter(p.getName(), p.getParameterizedType(), true, "", "")
                            : new ToolParameter(p.getName(), p.getParameterizedType(), tp.required(),
                                    tp.defaultValue(), tp.description()));
                }
                // A tool whose name is already taken replaces the earlier entry, so the last
                // object given wins.
                tools.put(tool.name(), new ToolMethod(tool.name(), tool.description(), tool.idempotent(),
                        List.of(tool.keywords()), List.copyOf(params), target, m));
            }
        }
    }

    public Collection<ToolMethod> all() {
        return tools.values();
    }

    /** The tool of that exact name, or null. */
    public ToolMethod lookup(String name) {
        return tools.get(name);
    }

    /**
     * Calls the named tool with arguments given as a JSON object: each converted to its
     * parameter's type, an absent optional one taking its default value.
     */
    public Object invoke(String name, String jsonArguments) throws Exception {
        ToolMethod tool = lookup(name);
        if (tool == null) {
            throw new IllegalArgumentException("unknown tool: " + name);
        }
        JsonNode given = mapper.readTree(jsonArguments == null || jsonArguments.isBlank() ? "{}" : jsonArguments);
        Object[] args = new Object[tool.parameters().size()];
        for (int i = 0; i < args.length; i++) {
            ToolParameter p = tool.parameters().get(i);
            JsonNode value = given.get(p.name());
            if (value == null || value.isNull()) {
                if (p.required()) {
                    throw new IllegalArgumentException(name + ": missing required argument '" + p.name() + "'");
                }
                // An absent optional String takes its default text, which is "" when none is set.
                // Any other type converts its default text, for example "10" becoming int 10, or
                // gets null when no default is set.
                value = p.type() == String.class || !p.defaultValue().isEmpty()
                        ? mapper.getNodeFactory().textNode(p.defaultValue()) : null;
            }
            args[i] = mapper.convertValue(value, mapper.constructType(p.type()));
        }
        try {
            return tool.method().invoke(tool.target(), args);
        } catch (InvocationTargetException e) {
            // Unwraps an exception thrown by the tool itself, so callers see the exception the
            // tool raised, such as SecurityException. An Error cause stays wrapped in the
            // InvocationTargetException.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
}

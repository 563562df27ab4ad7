package com.zalsavan.tools.method;

import java.lang.reflect.Method;
import java.util.List;

/** A {@code @Tool} method bound to the object it is called on. */
public record ToolMethod(String name, String description, boolean idempotent, List<String> keywords,
        List<ToolParameter> parameters, Object target, Method method) {
}

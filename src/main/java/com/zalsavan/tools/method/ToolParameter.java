package com.zalsavan.tools.method;

import java.lang.reflect.Type;

/** One parameter of a tool method, as its {@code @ToolParam} describes it. */
public record ToolParameter(String name, Type type, boolean required, String defaultValue, String description) {
}

/*
 * Runs JavaScript through JsExecutionTools and checks the text it returns. That text is the
 * printed output followed by the last expression's value, or syntax and runtime errors as prefixed
 * text rather than exceptions. An endless loop raises TimeoutException past its limit, and
 * nodeVersion must be a vN.N.N string.
 */
package com.zalsavan.tools.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.Test;

class JsExecutionToolsTest {

    final JsExecutionTools js = new JsExecutionTools();

    @Test
    void printsOutputAndLastExpression() throws Exception {
        // The output section comes first, then a blank line, then the result.
        assertEquals("Output:\nhi\n\nResult: 42", js.jsExecute("console.log('hi'); 40 + 2", 0));
    }

    @Test
    void syntaxAndRuntimeErrorsComeBackInTheirEnvelopes() throws Exception {
        assertTrue(js.jsExecute("let = ;", 0).startsWith("Syntax Error: SyntaxError"));
        assertEquals("Runtime Error: Error: boom", js.jsExecute("throw new Error('boom')", 0));
    }

    @Test
    void endlessLoopTimesOut() {
        // With a 500 ms limit, an endless loop throws instead of returning text.
        assertThrows(TimeoutException.class, () -> js.jsExecute("while (true) {}", 500));
    }

    @Test
    void nodeCheckReportsVersion() {
        assertTrue(js.nodeVersion().matches("v\\d+\\.\\d+\\.\\d+"), js.nodeVersion());
    }
}

/*
 * Stand-in for LiteRT (com.google.ai.edge.litert, whose API is not served): a failure of the
 * runtime.
 */
package com.google.ai.edge.litert;

public class LiteRtException extends Exception {
    public LiteRtException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.calvodex.sdpod.v3api.rule;

/** A criteria that is not a valid rule. */
public class RuleParserException extends Exception {
    public RuleParserException(String message) {
        super(message);
    }
}

package com.calvodex.sdpod.v3api;

/** What an API request does to its entity: GET (one or a list), ADD (POST), UPDATE (PUT), DELETE. */
public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}

package com.calvodex.servicedesk.mailutils;

/** How a mail server is logged in to: with a user name and password, or with an OAuth token. */
public enum MailAuthType {
    BASIC, OAUTH
}

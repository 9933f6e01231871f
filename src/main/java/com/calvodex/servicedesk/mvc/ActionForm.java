package com.calvodex.servicedesk.mvc;

/**
 * The form of an action: the values a page sends, made for each request.
 */
public class ActionForm {
}

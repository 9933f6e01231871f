package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of the error log details page; the entry comes in the errorId parameter.
 */
public class ErrorLogDetailsForm extends ActionForm {
}

package com.adventnet.servicedesk.util;

import javax.servlet.http.HttpServletRequest;

/**
 * What the service desk asks of the edition it runs in. The implementation is loaded by name,
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl.
 */
public interface AeSdpBridgeInterface {

    /** The key that calls from MS Teams are throttled by. */
    String getMSTeamsDynamicThrottleKey() throws Exception;

    /** The key that calls from Outlook are throttled by. */
    String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception;

    /** The key that calls from MS Calendar are throttled by. */
    String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception;
}

package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

/** What the REST API asks of the product's modules. */
public class ApiInterfaceUtil {
    private static final ApiInterfaceUtil INSTANCE = new ApiInterfaceUtil();

    private ApiInterfaceUtil() {
    }

    public static ApiInterfaceUtil getApiInterfaceImpl() {
        return INSTANCE;
    }

    /** The option entity of the additional field's category; null when the category has none. */
    public Entity getOptionEntityByUDFFieldId(Long fieldId) throws Exception {
        return AdditionalFieldUtil.getOptionEntityByCategory(AdditionalFieldUtil.getUdfFieldBean(APIContext.getAPIRequest(), fieldId).getJSONObject("category"));
    }
}

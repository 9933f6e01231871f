package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Constants of the additional fields. */
public class AdditionalFieldConstants {
    /** The columns of UDF_PickListValues that keep the additional attributes of options, in the order they are given out. */
    public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = List.of("ATTRIBUTE_1", "ATTRIBUTE_2", "ATTRIBUTE_3");
    /** The FIELD_TYPE values of the fields whose values are options. */
    public static final List<String> SELECTABLE_FIELD_TYPES = Arrays.stream(CustomModuleConstants.CustomFieldType.values())
            .filter(CustomModuleConstants.CustomFieldType::isSelectable).map(CustomModuleConstants.CustomFieldType::getFieldName).collect(Collectors.toList());

    private AdditionalFieldConstants() {
    }
}

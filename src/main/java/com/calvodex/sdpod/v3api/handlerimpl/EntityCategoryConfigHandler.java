package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The handler of the UDF table settings of the modules of each category (EntityCategoryConfig). */
public class EntityCategoryConfigHandler extends DefaultEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    /** The settings of the module in the category; null when it has none. */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long entityId) throws Exception {
        DataObject config = DataAccessUtil.getInstance().get("EntityCategoryConfig",
                new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
        return config.isEmpty() ? null : convertToJSON(APIContext.getAPIRequest(), config);
    }
}

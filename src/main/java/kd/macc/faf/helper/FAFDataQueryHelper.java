/*
 * Gives the extra member filter for a dimension. An assistantdata dimension with source id 42
 * yields group = 42. Every other type yields null, so callers must allow for the null.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 分析数据查询辅助
 */
public class FAFDataQueryHelper {

    /**
     * 维度可选成员的过滤条件: 辅助资料只取维度来源分组下的明细, 其他类型没有过滤条件
     * @param dimension pa_dimension 记录
     * @return 过滤条件, 没有时为 null
     */
    public static QFilter getDimensionF7SelectQFilter(DynamicObject dimension) {
        if (FAFDimensionTypeEnum.ASSISTANTDATA.getCode().equals(dimension.getString("dimensiontype"))) {
            return new QFilter("group", QCP.equals, dimension.getLong("dimensionsource_id"));
        }
        return null;
    }
}

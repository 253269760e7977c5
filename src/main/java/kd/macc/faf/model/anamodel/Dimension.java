/*
 * Wraps one pa_dimension record. From its dimensiontype code it derives the member source entity
 * and the period data type, which FAFAnalysisModelModel uses to find the period dimension.
 */
package kd.macc.faf.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 分析模型的维度, 读自 pa_dimension 记录
 */
public class Dimension {

    private final DynamicObject dimensionDy;

    public Dimension(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public FAFDimensionTypeEnum getDimensionType() {
        // An unknown code gives null, and the getters below then fall through to null.
        return FAFDimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    /**
     * 成员来源实体: 基础资料和期间取维度来源, 辅助资料为 bos_assistantdata_detail, 其他类型为空
     */
    public String getSrcEntityNum() {
        FAFDimensionTypeEnum type = getDimensionType();
        if (FAFDimensionTypeEnum.ASSISTANTDATA == type) {
            return "bos_assistantdata_detail";
        }
        if (FAFDimensionTypeEnum.DATABASE == type || FAFDimensionTypeEnum.PERIOD == type) {
            // The dimensionsource record must be set for these types. For example, the org
            // dimension with source bos_org gives "bos_org".
            return dimensionDy.getDynamicObject("dimensionsource").getString("number");
        }
        return null;
    }

    /**
     * 期间维度的数据类型: 分析期间为 PERIOD, 基础资料为 DATABASE
     */
    public DimensionTypeEnum getDataType() {
        if (FAFDimensionTypeEnum.PERIOD == getDimensionType()) {
            return DimensionTypeEnum.PERIOD;
        }
        // The enums, assistantdata, date and other types, as well as unknown codes, give null.
        return FAFDimensionTypeEnum.DATABASE == getDimensionType() ? DimensionTypeEnum.DATABASE : null;
    }
}

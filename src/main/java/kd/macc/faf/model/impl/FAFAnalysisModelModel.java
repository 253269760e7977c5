/*
 * Picks a model's period dimension: the first dimension in entry order whose type is period, or
 * that is basedata sourced from bd_period.
 */
package kd.macc.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 分析模型, 读自 pa_analysismodel 记录
 */
public class FAFAnalysisModelModel {

    /**
     * This stays null until loadFromDynamicObject runs with loadDimensions true, and also stays
     * null when no dimension qualifies.
     */
    private Dimension periodDim;

    /**
     * @param analysisModel pa_analysismodel 记录
     * @param loadDimensions 是否读取模型的维度
     */
    public void loadFromDynamicObject(DynamicObject analysisModel, boolean loadDimensions) {
        // When loadDimensions is false, the method leaves any earlier periodDim unchanged.
        if (!loadDimensions) {
            return;
        }
        // 期间维度: 数据类型为分析期间或基础资料 bd_period 的维度
        periodDim = new AnalysisModelDimension(analysisModel).getDimensionMap().values().stream()
                .filter(dim -> DimensionTypeEnum.PERIOD == dim.getDataType()
                        || DimensionTypeEnum.DATABASE == dim.getDataType() && "bd_period".equals(dim.getSrcEntityNum()))
                .findFirst().orElse(null);
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }
}

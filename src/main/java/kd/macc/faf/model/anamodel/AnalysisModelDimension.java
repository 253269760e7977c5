/*
 * Loads the pa_dimension records that a model's dimensionentry entries point at, wraps each in a
 * Dimension, and keys them by number.
 */
package kd.macc.faf.model.anamodel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型的维度集合, 按模型维度分录(dimensionentry)的顺序
 */
public class AnalysisModelDimension {

    private final LinkedHashMap<String, Dimension> dimensionMap = new LinkedHashMap<>();

    public AnalysisModelDimension(DynamicObject analysisModel) {
        // Each id is boxed as a Long so it matches the keys of the map that loadFromCache returns.
        List<Object> dimensionIds = analysisModel.getDynamicObjectCollection("dimensionentry").stream()
                .map(entry -> (Object) entry.getLong("dimension_id")).collect(Collectors.toList());
        // One cached query fetches every dimension, including the enum entries and the source that
        // Dimension reads.
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("pa_dimension",
                "id,number,dimensiontype,dimensionsource,entryentityenums",
                new QFilter("id", "in", dimensionIds).toArray(), "");
        // Iterating the ids rather than the loaded map keeps the entry order. A repeated number
        // replaces the value but keeps its first position.
        for (Object dimensionId : dimensionIds) {
            DynamicObject dimensionDy = dimensions.get(dimensionId);
            // An entry whose dimension record is not found is skipped.
            if (dimensionDy != null) {
                Dimension dimension = new Dimension(dimensionDy);
                dimensionMap.put(dimension.getNumber(), dimension);
            }
        }
    }

    /**
     * @return 维度编码 -> 维度
     */
    public LinkedHashMap<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }
}

package kd.macc.faf.enums;

/**
 * 维度数据类型: 分析期间(pa_analysisperiod)或基础资料(如 bd_period)
 */
public enum DimensionTypeEnum {

    PERIOD,
    DATABASE
}

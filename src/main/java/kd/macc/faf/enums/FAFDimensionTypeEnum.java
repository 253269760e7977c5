package kd.macc.faf.enums;

/**
 * 维度类型, code 为 pa_dimension.dimensiontype 中存储的值
 */
public enum FAFDimensionTypeEnum {

    /** 枚举: 值列表在维度的 entryentityenums 中 */
    DENUMS("enums"),
    /** 基础资料: 成员来自 dimensionsource 指定的实体 */
    DATABASE("basedata"),
    /** 期间 */
    PERIOD("period"),
    /** 辅助资料: 成员来自 bos_assistantdata_detail */
    ASSISTANTDATA("assistantdata"),
    DATE("date"),
    OTHER("other");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 成员为基础资料的类型: 基础资料、期间、辅助资料
     */
    public boolean isDataBaseType() {
        return this == DATABASE || this == PERIOD || this == ASSISTANTDATA;
    }
}

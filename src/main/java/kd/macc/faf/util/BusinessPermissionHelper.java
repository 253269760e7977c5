/*
 * Turns a user's dimension-member permissions into query filters, visible enum value lists and
 * permitted report value lists for analysis models and systems, and also lists the organizations a
 * user may view. Permissions come from DimMemPermissionServiceHelper, keyed by dimension number,
 * and are matched against the dimensions that a model or system defines. Each permission holds an
 * all flag, include and exclude lists, and a flag that admits the dimension's empty value.
 * getConditionPermFilter and getBaseDataSet share doAddDimensionFilter, which turns these into
 * QFilters that are then ANDed together. getDimensionEmptyValue supplies the empty value, and its
 * type must match the column being filtered.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.bservice.perm.DimMemPermissionServiceHelper;
import kd.macc.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.FAFDataQueryHelper;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 业务协同维度， 用户权限转换类
 *
 */
public class BusinessPermissionHelper {

    /**
     * 获取查询权限的组织集合
     * @param userId
     * @param appId
     * @param formId
     * @param permId
     * @return
     */
    public static List<Long> getPermissionList(Long userId, String appId, String formId, String permId) {
        // 获取有权限的组织
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, formId, permId);
        List<Long> permissionOrgIds;
        // The same "15" code goes to both calls, so the full organization list stays consistent
        // with the permission query that granted all access.
        if (allPermOrg.hasAllOrgPerm()) {
            permissionOrgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            permissionOrgIds = allPermOrg.getHasPermOrgs();
        }
        return permissionOrgIds;
    }

    /**
     * 获取查询权限的组织集合，先按faf应用查询，无结果时再按pa应用查询
     * @param userId
     * @param formId
     * @param permId
     * @return
     */
    public static List<Long> getUnionAppPermissionList(Long userId,String formId,String permId){
        // 获取有权限的组织
        List<Long> result = BusinessPermissionHelper.getPermissionList(userId, "faf", formId, permId);
        // The "pa" query runs only when "faf" returns null or an empty list, and its own result is
        // returned as is, even if it is empty too.
        if(result == null || result.isEmpty()) {
            result = BusinessPermissionHelper.getPermissionList(userId, "pa", formId, permId);
        }
        return result;
    }

    /**
     * 根据模型获取维度数据权限过滤条件
     * @param analysisModel 分析方案
     * @return
     */
    public static QFilter getPermFilter(DynamicObject analysisModel){
        // Every permissioned dimension is included, and each filter key is the dimension number
        // itself.
        return getConditionPermFilter(analysisModel, key -> true, Function.identity());
    }

    /**
     * 根据模型获取维度数据权限过滤条件
     * @param analysisModel 分析方案
     * @return
     */
    public static QFilter getF7PermFilter(DynamicObject analysisModel, String dimNumber){
        // Only the named dimension is used, and its filter always targets "id", not the dimension
        // number.
        return getConditionPermFilter(analysisModel, key -> key.equals(dimNumber), t -> "id");
    }

    /**
     * 获取枚举维度有权限的值列表清单
     * @param analysisModel
     * @return
     */
    public static Map<String, List<String>> getEnumPermValues(DynamicObject analysisModel) {
        Map<String, List<String>> resultMap = new HashMap<>(16);
        // Both early returns give an empty map, which callers read as no enum restriction.
        if(null == analysisModel) {
            return resultMap;
        }
        Long anaSystemId = analysisModel.getLong("analysis_system_id");
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(anaSystemId);
        if (dimMemPermission.getUndefine()) {
            return resultMap;
        }
        Map<String, DimMemPermission> permissions = dimMemPermission.getPermissions();
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel);
        LinkedHashMap<String, Dimension> dimensionMap = modelDimension.getDimensionMap();
        // Permissions for dimensions missing from the model are dropped, and null tuples
        // (unrestricted or non-enum dimensions) are filtered out, so each map entry is a real
        // restriction.
        return permissions.entrySet().stream().filter(entry -> dimensionMap.containsKey(entry.getKey()))
                .map(entry -> getEnumDimPermValues(entry.getValue(), dimensionMap.get(entry.getKey())))
                .filter(Objects::nonNull).collect(Collectors.toMap(t -> t.item1, t -> t.item2));
    }

    private static Tuple<String, List<String>> getEnumDimPermValues(DimMemPermission permission, Dimension dimension){
        if(FAFDimensionTypeEnum.DENUMS != dimension.getDimensionType()){
            return null;
        }
        // Full access needs no value list, so the dimension is left out of the result map.
        if(permission.getAll()){
            return null;
        }
        boolean inNotEmpty = null != permission.getIn() && !permission.getIn().isEmpty();
        boolean notInNotEmpty = null != permission.getNotIn() && !permission.getNotIn().isEmpty();
        if(!inNotEmpty && !notInNotEmpty){
            return null;
        }
        DynamicObject dimensionDy = dimension.getDimensionDy();
        // The include list wins when both lists are set. For example, with in={A}, notIn={B} and
        // values A,B,C, only [A] is visible. Without an include list, values A,B,C and notIn={B}
        // give [A,C].
        Predicate<String> visiblePredicate = t -> inNotEmpty ? permission.getIn().contains(t) : !permission.getNotIn().contains(t);
        List<String> visibleValues = dimensionDy.getDynamicObjectCollection("entryentityenums")
                .stream().map(t -> t.getString("value")).filter(visiblePredicate).collect(Collectors.toList());
        return Tuple.create(dimension.getNumber(), visibleValues);
    }

    // 根据分析模型获取过滤条件
    private static QFilter getConditionPermFilter(DynamicObject analysisModel, Predicate<String> predicate,
            Function<String, String> filterKeyFun) {
        // A null result means no permission restriction, here and when permissions are undefined.
        if (null == analysisModel) {
            return null;
        }
        Long anaSystemId = analysisModel.getLong("analysis_system_id");
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(anaSystemId);
        if (dimMemPermission.getUndefine()) {
            return null;
        }
        Map<String, DimMemPermission> permissions = dimMemPermission.getPermissions();
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel);
        LinkedHashMap<String, Dimension> dimensionMap = modelDimension.getDimensionMap();
        List<QFilter> filters = new ArrayList<>();
        permissions.entrySet().stream().filter(entry -> predicate.test(entry.getKey()))
                .forEach(entry -> addDimensionFilter(filters, entry.getKey(), dimensionMap, entry.getValue(), filterKeyFun));
        // Filters from all dimensions are ANDed together. If no dimension adds a filter, the
        // result is null rather than an empty filter.
        return filters.stream().reduce((p, q) -> p.and(q)).orElse(null);
    }

    private static void addDimensionFilter(List<QFilter> filters, String dimNumber, Map<String, Dimension> dimensionMap, DimMemPermission permission, Function<String, String> filterKeyFun){
        // Only permissions for dimensions present in the model produce filters.
        if(!dimensionMap.containsKey(dimNumber)){
            return;
        }
        final Dimension dimension = dimensionMap.get(dimNumber);
        // 目前日期、其他还不支持设置此权限
        if(FAFDimensionTypeEnum.DATE == dimension.getDimensionType() || FAFDimensionTypeEnum.OTHER == dimension.getDimensionType()){
            return;
        }
        if(permission.getAll()){
            return;
        }
        // The empty value must match the column type, for example 0L for a long key, or " " for an
        // enum or a string key.
        Object emptyValue = getDimensionEmptyValue(dimension.getDimensionType(), dimension.getSrcEntityNum());
        String filterKey = filterKeyFun.apply(dimNumber);
        doAddDimensionFilter(filters, permission, emptyValue, filterKey);
    }

    private static void doAddDimensionFilter(List<QFilter> filters, DimMemPermission permission, Object emptyValue, String filterKey){
        boolean inNotEmpty = null != permission.getIn() && !permission.getIn().isEmpty();
        boolean notInNotEmpty = null != permission.getNotIn() && !permission.getNotIn().isEmpty();
        // 含非差异项目, 且有include列表
        if(permission.getNotDiff() && inNotEmpty){
            Set<Object> valSet = Stream.concat(permission.getIn().stream(), Stream.of(emptyValue)).collect(Collectors.toSet());
            filters.add(new QFilter(filterKey, "in", valSet));
            return;
        }
        // 含非差异项目, 且有exclude列表, 则在exclude列表基础上，再添加空值
        if(permission.getNotDiff() && notInNotEmpty){
            // An OR clause is needed because "not in" alone would already keep the empty value
            // only if it is not excluded. The explicit "= empty" makes sure empty rows always
            // pass.
            filters.add(new QFilter(filterKey, "not in", permission.getNotIn()).or(new QFilter(filterKey, "=", emptyValue)));
            return;
        }
        // Reaching this line with notDiff true means both lists are empty, so only rows holding
        // the empty value are allowed.
        if(permission.getNotDiff()){
            filters.add(new QFilter(filterKey, "=", emptyValue));
        }
        // With notDiff false and both lists set, both the "in" and "not in" filters are added and
        // later ANDed. With both lists empty, nothing is added and the dimension stays
        // unrestricted.
        if(inNotEmpty){
            filters.add(new QFilter(filterKey, "in", permission.getIn()));
        }
        if(notInNotEmpty){
            filters.add(new QFilter(filterKey, "not in", permission.getNotIn()));
            // Without notDiff, rows holding the empty value are excluded as well as the listed
            // members.
            filters.add(new QFilter(filterKey, "!=", emptyValue));
        }
    }

    // 获取维度的空值
    private static Object getDimensionEmptyValue(FAFDimensionTypeEnum dimTypeEnum, String srcEntityNum) {
        // Enum dimensions always use a single space. Database dimensions check the primary key of
        // their source entity. Every other type falls back to 0L.
        if (FAFDimensionTypeEnum.DENUMS == dimTypeEnum) {
            return " ";
        }
        if (FAFDimensionTypeEnum.DATABASE == dimTypeEnum) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(srcEntityNum);
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                return 0L;
            } else {
                return " ";
            }
        }
        return 0L;
    }

    /**
     * 报表权限用：获取存在权限可查维度的值列表（下拉形式的值列表，如枚举、基础资料等）
     * @param systemNumber
     * @param dimensionNumber
     * @param userId
     * @param startRowIndex -1表示不分页
     * @param pageSize
     * @return
     */
    public static DataSet getQingRptPermDimensionSet(String systemNumber, String dimensionNumber, Long userId,
                                                     int startRowIndex, int pageSize) {
        // Both lookups read from the cache and throw a business exception when the system number
        // or the dimension number within that system matches nothing.
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache("pa_anasystemsetting",
                new QFilter("number", "=", systemNumber).toArray());
        if (null == system) {
            throw new KDBizException(ResManager.loadKDString("分析体系不存在。", "BusinessPermissionHelper_0", "macc-faf-business"));
        }
        Long systemId = system.getLong("id");
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension",
                new QFilter[] {new QFilter("number", "=", dimensionNumber), new QFilter("system", "=", systemId)});
        if (null == dimension) {
            throw new KDBizException(ResManager.loadKDString("维度不存在。", "BusinessPermissionHelper_1", "macc-faf-business"));
        }
        String dimType = dimension.getString("dimensiontype");
        // Enum dimensions are filtered in memory, base-data types are filtered in a query, and any
        // other type is rejected.
        if(FAFDimensionTypeEnum.DENUMS.getCode().equals(dimType)) {
            return getEnumDataSet(systemId, userId,dimension);
        }
        if(FAFDimensionTypeEnum.getEnum(dimType).isDataBaseType()) {
            return getBaseDataSet(systemId, userId,dimension,startRowIndex,pageSize);
        }
        throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BusinessPermissionHelper_2", "macc-faf-business"));
    }

    private static DataSet getEnumDataSet(Long systemId, Long userId,DynamicObject dimension) {
        List<Object[]> enumData = getEnumData(dimension);
        DimMemPermission permission = getPermissionItem(systemId, userId, dimension);
        // A null permission covers both an undefined permission and no entry for this dimension,
        // and either way the full enum list is returned.
        if (null == permission || permission.getAll()) {
            return Algo.create("queryDimensionData").createDataSet(enumData, getRowMeta());
        }
        boolean inNotEmpty = null != permission.getIn() && !permission.getIn().isEmpty();
        boolean notInNotEmpty = null != permission.getNotIn() && !permission.getNotIn().isEmpty();
        if (!inNotEmpty && !notInNotEmpty) {
            return Algo.create("queryDimensionData").createDataSet(enumData, getRowMeta());
        }
        // The include list takes precedence over the exclude list, matching getEnumDimPermValues,
        // and item[0] is the enum value.
        enumData = enumData.stream().filter(item->{
            if(inNotEmpty) {
                return permission.getIn().contains(item[0]);
            }
            return !permission.getNotIn().contains(item[0]);
        }).collect(Collectors.toList());
        return Algo.create("queryDimensionData").createDataSet(enumData,getRowMeta());
    }

    private static DataSet getBaseDataSet(Long systemId, Long userId,DynamicObject dimension,int startRowIndex,int pageSize) {
        List<QFilter> filters = new ArrayList<>(2);
        // The dimension's own selection filter is kept and ANDed with any permission filter added
        // below.
        QFilter groupFilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension);
        if(null != groupFilter) {
            filters.add(groupFilter);
        }
        DimMemPermission permission = getPermissionItem(systemId, userId, dimension);
        // srcNumber is needed both as the entity to query and to work out the empty value from its
        // primary key type.
        String srcNumber = getDimensionSrcNumber(dimension);
        if (null != permission && !permission.getAll()) {
            String dimType = dimension.getString("dimensiontype");
            Object emptyValue = getDimensionEmptyValue(FAFDimensionTypeEnum.getEnum(dimType), srcNumber);
            doAddDimensionFilter(filters, permission, emptyValue, "id");
        }
        String selectProp = "number,name";
        // A non-negative startRowIndex pages through ORM with pageSize, and -1 skips paging and
        // ignores pageSize. Both paths order by id.
        if(startRowIndex >= 0) {
            return ORM.create().queryDataSet("getBaseDataSet", srcNumber, selectProp,
                    filters.toArray(new QFilter[0]), "id", startRowIndex, pageSize);
        }else {
            return QueryServiceHelper.queryDataSet("getBaseDataSet", srcNumber, selectProp,
                    filters.toArray(new QFilter[0]), "id",-1);
        }
    }

    private static DimMemPermission getPermissionItem(Long systemId, Long userId,DynamicObject dimension) {
        // Only this dimension's id is requested, but the result map is keyed by the dimension
        // number, so the lookup uses "number".
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryDimPerm(userId, systemId,
                Collections.singleton(dimension.getPkValue()));
        if(!dimMemPermission.getUndefine()) {
           return dimMemPermission.getPermissions().get(dimension.getString("number"));
        }
        return null;
    }

    /**
     * Each row is [value, title], in the order of the number and name fields from getRowMeta.
     */
    private static List<Object[]> getEnumData(DynamicObject dimension){
        return dimension.getDynamicObjectCollection("entryentityenums").stream()
                .map(t -> new Object[]{t.getString("value"), t.getString("title")})
                .collect(Collectors.toList());
    }

    /**
     * The column names match the "number,name" select of the base-data query, so both report paths
     * return the same row shape.
     */
    private static RowMeta getRowMeta() {
        Field number = new Field("number", DataType.StringType);
        Field name = new Field("name", DataType.StringType);
        return new RowMeta(new Field[] {number, name});
    }

    private static String getDimensionSrcNumber(DynamicObject dimension) {
        String dimType = dimension.getString("dimensiontype");
        // Only DATABASE and PERIOD dimensions name their own source entity, and every other type
        // reads from "bos_assistantdata_detail".
        if (!FAFDimensionTypeEnum.DATABASE.getCode().equals(dimType)
                && !FAFDimensionTypeEnum.PERIOD.getCode().equals(dimType)) {
            return "bos_assistantdata_detail";
        }
        return dimension.getDynamicObject("dimensionsource").getString("number");
    }
}

/*
 * Reads the dimension-member permission records (entity faf_dimmemperm: user, analysissystem,
 * dimension, isall, notdiff, and the entries includeentry and excludeentry, each holding a member)
 * of a user in an analysis system, keyed by dimension number.
 */
package kd.macc.faf.bservice.perm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.faf.bservice.perm.service.dto.UserDimMemPermission;

/**
 * 维度成员权限查询服务
 */
public class DimMemPermissionServiceHelper {

    /**
     * The entity that holds the member permission records, read by queryDimPerm.
     */
    private static final String FORMID_DIM_MEM_PERM = "faf_dimmemperm";

    /**
     * 当前用户在分析体系下全部维度的成员权限
     * @param systemId
     * @return
     */
    public static UserDimMemPermission queryAllDimPerm(Long systemId) {
        // A null dimension set means that no dimension filter is applied.
        return queryDimPerm(RequestContext.get().getCurrUserId(), systemId, null);
    }

    /**
     * 用户在分析体系下指定维度的成员权限
     * @param userId
     * @param systemId
     * @param dimensionIds 维度id, 为空时取全部维度
     * @return
     */
    public static UserDimMemPermission queryDimPerm(Long userId, Long systemId, Set<Object> dimensionIds) {
        // Only the given user's records in the given analysis system are read.
        QFilter[] filters = {
                new QFilter("user", QCP.equals, userId),
                new QFilter("analysissystem", QCP.equals, systemId)
        };
        DynamicObject[] records = BusinessDataServiceHelper.load(FORMID_DIM_MEM_PERM,
                "id,dimension,isall,notdiff,includeentry,excludeentry", filters);
        // The match compares dimension_id as a Long, so dimensionIds must hold Long values. An
        // Integer 5 would not match.
        List<DynamicObject> wanted = Arrays.stream(records)
                .filter(record -> dimensionIds == null || dimensionIds.contains(record.getLong("dimension_id")))
                .collect(Collectors.toList());
        List<Object> wantedDimIds = wanted.stream().map(record -> (Object) record.getLong("dimension_id"))
                .collect(Collectors.toList());
        // A single cached query resolves every wanted dimension id to its number.
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("pa_dimension", "id,number",
                new QFilter("id", QCP.in, wantedDimIds).toArray(), "");
        Map<String, DimMemPermission> permissions = new HashMap<>(16);
        for (DynamicObject record : wanted) {
            // A record whose pa_dimension record is not found is dropped.
            DynamicObject dimension = dimensions.get(record.getLong("dimension_id"));
            if (dimension != null) {
                // The map is keyed by dimension number, so a later record for the same dimension
                // replaces an earlier one. Boolean.TRUE.equals reads a null flag as false.
                permissions.put(dimension.getString("number"), new DimMemPermission(
                        Boolean.TRUE.equals(record.get("isall")), getMembers(record, "includeentry"),
                        getMembers(record, "excludeentry"), Boolean.TRUE.equals(record.get("notdiff"))));
            }
        }
        // undefine is computed from all of the user's records before the dimension filter is
        // applied. A user whose records cover only other dimensions therefore gets false and an
        // empty map.
        return new UserDimMemPermission(records.length == 0, permissions);
    }

    private static Set<Object> getMembers(DynamicObject record, String entryName) {
        // Members keep their entry order, and duplicates are dropped.
        return record.getDynamicObjectCollection(entryName).stream().map(entry -> entry.get("member"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}

/*
 * Stand-in for the platform's permission service: grants are stored perm_orggrant records (user,
 * app, form, permitem, and either org or allorg true).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String formId,
            String permItemId) {
        // The viewType is ignored here, while the platform limits the permitted organizations to
        // that organization view.
        List<DynamicObject> grants = DB.query("perm_orggrant", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("form", "=", formId),
                new QFilter("permitem", "=", permItemId)}, null);
        boolean allOrgPerm = grants.stream().anyMatch(grant -> Boolean.TRUE.equals(grant.get("allorg")));
        return new HasPermOrgResult(allOrgPerm, grants.stream().filter(grant -> grant.get("org") != null)
                .map(grant -> grant.getLong("org")).distinct().collect(Collectors.toList()));
    }
}

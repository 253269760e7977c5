/*
 * The result of queryDimPerm. undefine is true only when the user has no permission record in the
 * system, and permissions maps each dimension number to its DimMemPermission.
 */
package kd.macc.faf.bservice.perm.service.dto;

import java.util.Map;

/**
 * 用户在一个分析体系下的维度成员权限
 */
public class UserDimMemPermission {

    /** 用户在该体系下没有任何维度成员权限记录 */
    private final boolean undefine;
    /** 维度编码 -> 权限 */
    private final Map<String, DimMemPermission> permissions;

    public UserDimMemPermission(boolean undefine, Map<String, DimMemPermission> permissions) {
        this.undefine = undefine;
        this.permissions = permissions;
    }

    public boolean getUndefine() {
        return undefine;
    }

    public Map<String, DimMemPermission> getPermissions() {
        return permissions;
    }
}

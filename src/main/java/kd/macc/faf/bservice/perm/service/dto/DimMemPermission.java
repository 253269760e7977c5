/*
 * Holds one user's member rights on one dimension: an all flag, the included and excluded member
 * sets, and the notDiff flag. It is filled by queryDimPerm from isall, includeentry, excludeentry
 * and notdiff. The sets are stored as passed.
 */
package kd.macc.faf.bservice.perm.service.dto;

import java.util.Set;

/**
 * 用户在一个维度上的成员权限
 */
public class DimMemPermission {

    /** 全部成员 */
    private final boolean all;
    /** 包含的成员 */
    private final Set<Object> in;
    /** 排除的成员 */
    private final Set<Object> notIn;
    /** 含非差异项目(维度空值) */
    private final boolean notDiff;

    public DimMemPermission(boolean all, Set<Object> in, Set<Object> notIn, boolean notDiff) {
        this.all = all;
        this.in = in;
        this.notIn = notIn;
        this.notDiff = notDiff;
    }

    public boolean getAll() {
        return all;
    }

    public Set<Object> getIn() {
        return in;
    }

    public Set<Object> getNotIn() {
        return notIn;
    }

    public boolean getNotDiff() {
        return notDiff;
    }
}

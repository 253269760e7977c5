/*
 * Stand-in for the platform's organization service: the organizations are the stored bos_org
 * records.
 */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewType) {
        return DB.rows("bos_org").stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}

/*
 * Builds a small data set and then drives the period lock and permission helpers the way a caller
 * would, printing what each returns. It saves user 1001's view grants on pa_accperiodlock for two
 * organizations, three month periods of 2026, analysis system FA01, and model M01 with an org
 * dimension (basedata, source bos_org) and a channel dimension (enums A, B, C). It also saves two
 * member permissions: org includes only the head office, and channel excludes B. All records are
 * saved before any helper call, and the current user is set to the same id that the grants and
 * permissions name.
 */
package kd.macc.faf.example;

import static kd.macc.faf.example.SampleData.entries;
import static kd.macc.faf.example.SampleData.record;
import static kd.macc.faf.example.SampleData.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.BusinessPermissionHelper;

/**
 * Runs both helpers on the platform stand-in: saves the platform's part (a signed-in user,
 * organizations, analysis periods, an analysis system, a model with two dimensions and a
 * permission), then calls the helpers as a caller would and prints what they return.
 */
public class ModuleExample {

    public static void main(String[] args) {
        // Raises the root java.util.logging level so that INFO messages do not mix into the
        // printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        long user = 1001L;
        // This is the same id that the perm_orggrant and faf_dimmemperm records below name as
        // user.
        RequestContext.get().setCurrUserId(user);

        long headOffice = save("bos_org", "number", "HQ", "name", "Head office");
        long branch = save("bos_org", "number", "BR", "name", "Branch");
        save("perm_orggrant", "user", user, "app", "faf", "form", "pa_accperiodlock", "permitem", "view", "org", headOffice);
        save("perm_orggrant", "user", user, "app", "faf", "form", "pa_accperiodlock", "permitem", "view", "org", branch);
        // One leaf, non-adjustment period per month. Day 0 of month m+1 rolls back to the last day
        // of month m, so m=1 gives 2026-02-01 to 2026-02-28. The "2026-0" prefix yields a valid
        // number only up to month 9.
        long[] months = new long[3];
        for (int m = 0; m < months.length; m++) {
            months[m] = save("pa_analysisperiod", "number", "2026-0" + (m + 1), "isleaf", true, "isadjust", false,
                    "startdate", new GregorianCalendar(2026, m, 1).getTime(),
                    "enddate", new GregorianCalendar(2026, m + 1, 0).getTime());
        }
        // BusinessPermissionHelper.getQingRptPermDimensionSet refers to this system later by its
        // number, FA01.
        long system = save("pa_anasystemsetting", "number", "FA01");
        // The source is an unsaved bos_entityobject record numbered bos_org, which is what
        // Dimension.getSrcEntityNum reads for a basedata dimension.
        long orgDim = save("pa_dimension", "number", "org", "system", system, "dimensiontype", "basedata",
                "dimensionsource", record("bos_entityobject", "number", "bos_org"));
        // The enum values live in the dimension's own entryentityenums entries, so they are added
        // before the single save.
        DynamicObject channel = record("pa_dimension", "number", "channel", "system", system, "dimensiontype", "enums");
        for (String value : new String[] {"A", "B", "C"}) {
            channel.getDynamicObjectCollection("entryentityenums").add(
                    record("entryentityenums", "value", value, "title", "Channel " + value));
        }
        long channelDim = (Long) save(channel);
        // Entries point at orgDim and then channelDim, and AnalysisModelDimension keeps that
        // order.
        DynamicObject model = entries(record("pa_analysismodel", "number", "M01", "analysis_system", system),
                "dimensionentry", "dimension", orgDim, channelDim);
        long modelId = (Long) save(model);
        // With isall false and a single included member, only the head office should pass the org
        // member permission.
        save(entries(record("faf_dimmemperm", "user", user, "analysissystem", system, "dimension", orgDim,
                "isall", false, "notdiff", false), "includeentry", "member", headOffice));
        // The channel permission excludes value B, so A and C should remain visible.
        save(entries(record("faf_dimmemperm", "user", user, "analysissystem", system, "dimension", channelDim,
                "isall", false, "notdiff", false), "excludeentry", "member", "B"));

        List<Long> orgs = Arrays.asList(headOffice, branch);
        List<Long> periods = Arrays.asList(months[0], months[1], months[2]);
        // Creates one lock per organization and month, which is 2 × 3 records, and prints how many
        // keys come back.
        Object[] keys = PeriodServiceHelper.batchCreateCtrlRecord(system, modelId, orgs, periods, "pa_analysisperiod");
        System.out.println("lock records created: " + keys.length);
        // The pairs already have records from the batch call, so these calls return those records'
        // keys.
        long january = (Long) PeriodServiceHelper.createCtrlRecord(system, modelId, headOffice, months[0], "pa_analysisperiod");
        long february = (Long) PeriodServiceHelper.createCtrlRecord(system, modelId, headOffice, months[1], "pa_analysisperiod");
        // This is expected to print false, because February cannot close while January is still
        // open.
        System.out.println("close 2026-02 while 2026-01 is open: " + PeriodServiceHelper.closePeriod(february));
        System.out.println("close 2026-01: " + PeriodServiceHelper.closePeriod(january));
        System.out.println("close 2026-02: " + PeriodServiceHelper.closePeriod(february));
        // Printed after February is closed, so this check should report false.
        System.out.println("check head office, 2026-02 open: " + PeriodServiceHelper.checkSingle(modelId, headOffice, months[1]));
        System.out.println("check all: " + PeriodServiceHelper.batchCheckPeriod(modelId, orgs, periods, false));
        System.out.println("reopen 2026-02: " + PeriodServiceHelper.openPeriod(february));
        System.out.println("check head office, 2026-02 open after reopening: "
                + PeriodServiceHelper.checkSingle(modelId, headOffice, months[1]));

        System.out.println("permitted organizations: " + names(BusinessPermissionHelper.getPermissionList(user, "faf",
                "pa_accperiodlock", "view")));
        // The org filter from the model's permissions is applied to a plain bos_org load, so only
        // permitted organizations are kept.
        QFilter filter = BusinessPermissionHelper.getF7PermFilter(model, "org");
        List<Object> kept = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", filter.toArray())) {
            kept.add(org.getPkValue());
        }
        System.out.println("organizations the org filter keeps: " + names(kept));
        System.out.println("visible channel values: " + BusinessPermissionHelper.getEnumPermValues(model));
        DataSet channels = BusinessPermissionHelper.getQingRptPermDimensionSet("FA01", "channel", user, -1, 0);
        for (Row row : channels) {
            System.out.println("report value: " + row.get("number") + " " + row.get("name"));
        }
    }

    /**
     * Turns organization ids into their bos_org names, keeping the order of the input list.
     */
    private static List<String> names(List<?> orgIds) {
        List<String> names = new ArrayList<>();
        for (Object orgId : orgIds) {
            names.add(BusinessDataServiceHelper.loadSingle(orgId, "bos_org").getString("name"));
        }
        return names;
    }
}

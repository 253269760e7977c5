/*
 * Tests BusinessPermissionHelper against an in-memory store. A one-time setup saves an analysis
 * system SYS1, three orgs, five dimensions, a model and five fact rows. Each test then either
 * saves org grants or signs in a fresh user with dimension-member permissions, and checks what the
 * helper returns. The helper calls that take no user id always run after signIn, which sets the
 * current user on the shared request context. The tests only read the static ids, so they can run
 * in any order.
 */
package kd.macc.faf.util;

import static kd.macc.faf.example.SampleData.entries;
import static kd.macc.faf.example.SampleData.record;
import static kd.macc.faf.example.SampleData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessPermissionHelperTest {

    /**
     * Every org grant in these tests is saved under this form and permission item, and the
     * permission-list calls ask about them.
     */
    private static final String FORM = "pa_accperiodlock";
    private static final String PERM_ITEM = "view";

    /**
     * Ids saved once by saveModel and shared by all tests.
     */
    private static long system;
    private static long o1;
    private static long o2;
    private static long o3;
    private static long orgDim;
    private static long channelDim;
    private static long productDim;
    /**
     * The analysis model over org, channel, product and bizdate; the item dimension is saved for
     * SYS1 but is not part of the model.
     */
    private static DynamicObject model;

    @BeforeClass
    public static void saveModel() {
        system = save("pa_anasystemsetting", "number", "SYS1");
        o1 = save("bos_org", "number", "O1", "name", "Org 1");
        o2 = save("bos_org", "number", "O2", "name", "Org 2");
        o3 = save("bos_org", "number", "O3", "name", "Org 3");
        // The material gets the text id M1, so product is the only dimension in the model whose
        // member ids are text.
        save(record("bd_textmaterial", "id", "M1", "number", "M1", "name", "Material 1"));
        orgDim = save("pa_dimension", "number", "org", "system", system, "dimensiontype", "basedata",
                "dimensionsource", record("bos_entityobject", "number", "bos_org"));
        DynamicObject channel = record("pa_dimension", "number", "channel", "system", system, "dimensiontype", "enums");
        for (String value : new String[] {"A", "B", "C"}) {
            channel.getDynamicObjectCollection("entryentityenums").add(record("entryentityenums", "value", value,
                    "title", "Channel " + value));
        }
        channelDim = (Long) save(channel);
        productDim = save("pa_dimension", "number", "product", "system", system, "dimensiontype", "basedata",
                "dimensionsource", record("bos_entityobject", "number", "bd_textmaterial"));
        long group = save("bos_assistantdatagroup", "number", "G1");
        save("bos_assistantdata_detail", "number", "D1", "name", "Detail 1", "group", group);
        // D2 sits in a second, otherwise empty group, so a member list of the item dimension must
        // leave it out.
        save("bos_assistantdata_detail", "number", "D2", "name", "Detail 2", "group", save("bos_assistantdatagroup"));
        save("pa_dimension", "number", "item", "system", system, "dimensiontype", "assistantdata", "dimensionsource", group);
        long dateDim = save("pa_dimension", "number", "bizdate", "system", system, "dimensiontype", "date");
        model = entries(record("pa_analysismodel", "analysis_system", system), "dimensionentry", "dimension",
                orgDim, channelDim, productDim, dateDim);
        save(model);
        // The facts are saved in this order, and the expected lists below follow it. The last fact
        // holds the empty values (org 0, blank channel and product), and the third fact has a
        // blank product.
        Object[][] facts = {{o1, "A", "M1"}, {o2, "B", "M1"}, {o2, "C", " "}, {o3, "A", "M1"}, {0L, " ", " "}};
        for (Object[] fact : facts) {
            save("faf_fact", "org", fact[0], "channel", fact[1], "product", fact[2]);
        }
    }

    /** Signs in a new user holding a permission on each given dimension, and returns the user. */
    private static long signIn(Object[]... permissions) {
        // Each call makes a new id, so permission records from earlier sign-ins belong to other
        // users and do not count.
        long user = DB.genLongId("test");
        for (Object[] p : permissions) {
            // A one-element array {dimension} gives isall true and notdiff false. A four-element
            // array from perm sets notdiff from p[1] and the include and exclude members below.
            // The cast of p[1] only runs when there is a second element.
            DynamicObject perm = record("faf_dimmemperm", "user", user, "analysissystem", system, "dimension", p[0],
                    "isall", p.length == 1, "notdiff", p.length > 1 && (Boolean) p[1]);
            if (p.length > 2) {
                entries(perm, "includeentry", "member", (Object[]) p[2]);
                entries(perm, "excludeentry", "member", (Object[]) p[3]);
            }
            save(perm);
        }
        // The request context is one shared instance, so the last signIn decides whose permissions
        // the helper sees.
        RequestContext.get().setCurrUserId(user);
        return user;
    }

    /**
     * Builds the four-element form that signIn reads: dimension, notdiff, members to include,
     * members to exclude.
     */
    private static Object[] perm(long dimension, boolean notDiff, Object[] in, Object... notIn) {
        return new Object[] {dimension, notDiff, in, notIn};
    }

    private static Object[] none() {
        return new Object[0];
    }

    /** The org values of the facts that a permission filter keeps. */
    private static List<Object> keptOrgs(QFilter filter) {
        // Duplicate orgs stay in the list, so two kept facts of o2 show up as o2 twice.
        return Arrays.stream(BusinessDataServiceHelper.load("faf_fact", "org", new QFilter[] {filter}))
                .map(fact -> fact.get("org")).collect(Collectors.toList());
    }

    private static List<Object> numbers(DataSet dataSet) {
        List<Object> numbers = new ArrayList<>();
        for (Row row : dataSet) {
            numbers.add(row.get("number"));
        }
        return numbers;
    }

    private static void grantOrgs(long user, String app, Object... orgs) {
        for (Object org : orgs) {
            save("perm_orggrant", "user", user, "app", app, "form", FORM, "permitem", PERM_ITEM, "org", org);
        }
    }

    @Test
    public void getPermissionListGivesTheGrantedOrAllOrganizations() {
        grantOrgs(11L, "faf", o1, o2);
        assertEquals(Arrays.asList(o1, o2), BusinessPermissionHelper.getPermissionList(11L, "faf", FORM, PERM_ITEM));
        // allorg with no org rows is expected to give every saved org, here all three.
        save("perm_orggrant", "user", 12L, "app", "faf", "form", FORM, "permitem", PERM_ITEM, "allorg", true);
        assertEquals(Arrays.asList(o1, o2, o3), BusinessPermissionHelper.getPermissionList(12L, "faf", FORM, PERM_ITEM));
    }

    @Test
    public void getUnionAppPermissionListFallsBackToPa() {
        grantOrgs(21L, "faf", o1);
        grantOrgs(21L, "pa", o2);
        grantOrgs(22L, "pa", o3);
        // User 21 holds grants in both apps and gets only the faf one, o1; user 22, with only pa
        // grants, gets o3.
        assertEquals(Arrays.asList(o1), BusinessPermissionHelper.getUnionAppPermissionList(21L, FORM, PERM_ITEM));
        assertEquals(Arrays.asList(o3), BusinessPermissionHelper.getUnionAppPermissionList(22L, FORM, PERM_ITEM));
    }

    @Test
    public void getPermFilterKeepsThePermittedRows() {
        signIn(perm(orgDim, false, new Object[] {o1, o2}), perm(channelDim, false, none(), "B"));
        // Org allows o1 and o2, and channel drops B. o1/A stays, o2/B fails on channel, o2/C
        // stays, and o3 and the org-0 fact fail on org, which leaves o1, o2.
        assertEquals(Arrays.asList(o1, o2), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
    }

    @Test
    public void getF7PermFilterFiltersOneDimensionOnId() {
        signIn(perm(orgDim, false, new Object[] {o1}), perm(channelDim, false, none(), "A"));
        // Only the named dimension counts: the channel exclusion plays no part, and the filter
        // applies to bos_org records by id, which yields O1.
        QFilter filter = BusinessPermissionHelper.getF7PermFilter(model, "org");
        assertEquals(Arrays.asList("O1"), Arrays.stream(BusinessDataServiceHelper.load("bos_org", "number",
                filter.toArray())).map(org -> org.getString("number")).collect(Collectors.toList()));
    }

    @Test
    public void getEnumPermValuesListsTheVisibleValuesOfEnumDimensions() {
        signIn(perm(orgDim, false, new Object[] {o1}), perm(channelDim, false, none(), "B"));
        // Channel without B leaves A and C; org is restricted but is not an enum dimension, so it
        // has no key.
        assertEquals(Collections.singletonMap("channel", Arrays.asList("A", "C")),
                BusinessPermissionHelper.getEnumPermValues(model));
    }

    @Test
    public void getQingRptPermDimensionSetListsThePermittedMembers() {
        long user = signIn(perm(orgDim, false, new Object[] {o2, o3}), perm(channelDim, false, none(), "B"));
        // Start -1 with size 0 is expected to list every permitted member.
        assertEquals(Arrays.asList("A", "C"), numbers(
                BusinessPermissionHelper.getQingRptPermDimensionSet("SYS1", "channel", user, -1, 0)));
        // Start 1 with size 1 over the permitted orgs O2, O3 gives the second one, O3.
        assertEquals(Arrays.asList("O3"), numbers(
                BusinessPermissionHelper.getQingRptPermDimensionSet("SYS1", "org", user, 1, 1)));
        assertEquals(Arrays.asList("O2", "O3"), numbers(
                BusinessPermissionHelper.getQingRptPermDimensionSet("SYS1", "org", user, -1, 0)));
        // item is found through SYS1 even though the model leaves it out, and only D1 belongs to
        // its group G1.
        assertEquals(Arrays.asList("D1"), numbers(
                BusinessPermissionHelper.getQingRptPermDimensionSet("SYS1", "item", user, 0, 10)));
    }

    @Test
    public void dimensionFiltersFollowTheIncludeExcludeAndNotDiffRules() {
        // With notdiff, facts with org 0 are kept on top of the members: include o1 gives o1, 0;
        // exclude o1, o2 gives o3, 0; an empty rule gives 0 alone. Without notdiff, o2 in both
        // lists is dropped, and excluding o1 drops the 0 fact as well.
        signIn(perm(orgDim, true, new Object[] {o1}));
        assertEquals(Arrays.asList(o1, 0L), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
        signIn(perm(orgDim, true, none(), o1, o2));
        assertEquals(Arrays.asList(o3, 0L), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
        signIn(perm(orgDim, true, none()));
        assertEquals(Arrays.asList(0L), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
        signIn(perm(orgDim, false, new Object[] {o1, o2}, o2));
        assertEquals(Arrays.asList(o1), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
        signIn(perm(orgDim, false, none(), o1));
        assertEquals(Arrays.asList(o2, o2, o3), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
    }

    @Test
    public void aTextKeyedDimensionUsesATextEmptyValue() {
        // Only the facts whose product is blank are kept, the third (o2) and the last, so this
        // text-keyed dimension's empty value is the blank string rather than 0.
        signIn(perm(productDim, true, none()));
        assertEquals(Arrays.asList(o2, 0L), keptOrgs(BusinessPermissionHelper.getPermFilter(model)));
    }

    @Test
    public void includeWinsOverExcludeForEnumValues() {
        // C is in neither list but is still dropped: a non-empty include list limits the values to
        // its own members, both in the enum map and in the report list.
        long user = signIn(perm(channelDim, false, new Object[] {"A"}, "B"));
        Map<String, List<String>> values = BusinessPermissionHelper.getEnumPermValues(model);
        assertEquals(Collections.singletonMap("channel", Arrays.asList("A")), values);
        assertEquals(Arrays.asList("A"), numbers(
                BusinessPermissionHelper.getQingRptPermDimensionSet("SYS1", "channel", user, -1, 0)));
    }

    @Test
    public void undefinedOrUnrestrictedPermissionsGiveNoFilter() {
        signIn();
        assertNull(BusinessPermissionHelper.getPermFilter(model));
        assertEquals(Collections.emptyMap(), BusinessPermissionHelper.getEnumPermValues(model));
        // isall on org leaves the user unrestricted, so again no filter.
        signIn(new Object[] {orgDim});
        assertNull(BusinessPermissionHelper.getPermFilter(model));
    }

    @Test
    public void reportValueListsRejectUnknownSystemsDimensionsAndTypes() {
        // An unknown system, an unknown dimension, and a date-type dimension, which the report
        // cannot list; each request must throw KDBizException.
        String[][] requests = {{"NOSYS", "org"}, {"SYS1", "nodim"}, {"SYS1", "bizdate"}};
        for (String[] request : requests) {
            try {
                BusinessPermissionHelper.getQingRptPermDimensionSet(request[0], request[1], 1L, -1, 0);
                fail("no error for " + Arrays.toString(request));
            } catch (KDBizException expected) {
                // each request names something the report cannot list
            }
        }
    }
}

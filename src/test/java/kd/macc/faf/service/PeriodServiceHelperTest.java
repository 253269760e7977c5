/*
 * Tests PeriodServiceHelper's pa_accperiodlock records against saved periods. It covers creating
 * them singly, by organization and period pairs, and by cross product; opening and closing them in
 * period order; and checking which periods of which organizations are closed. savePeriods runs
 * once and saves six leaf months of 2026, a quarter and an adjustment month in pa_analysisperiod,
 * plus four bd_period rows. Each test makes its own model and organization ids, so lock records
 * from one test do not mix with another's.
 */
package kd.macc.faf.service;

import static kd.macc.faf.example.SampleData.record;
import static kd.macc.faf.example.SampleData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;

public class PeriodServiceHelperTest {

    /**
     * The two period form ids the helper accepts, taken from the helper's constants.
     */
    private static final String AP = PeriodServiceHelper.FORMID_ANALYSIS_PERIOD;
    private static final String BP = PeriodServiceHelper.FORMID_BD_PERIOD;
    /**
     * The analysis system id stored on models and locks. No pa_anasystemsetting record is saved
     * for it.
     */
    private static final long SYSTEM = 1L;
    private static final String LOCK = "pa_accperiodlock";

    /** pa_analysisperiod months of 2026, January first */
    private static final long[] MONTHS = new long[6];
    /**
     * Runs from January 1 to March 31 and is not a leaf, so it should never receive a lock record.
     */
    private static long quarter;
    /**
     * A one-day leaf period on June 30 that is marked as an adjustment, so it is rejected just
     * like the quarter.
     */
    private static long adjustMonth;
    /**
     * Kept as the record, because newModel stores the record itself and the bd_period rows use its
     * key.
     */
    private static DynamicObject periodType;
    /**
     * The bd_period rows: January and February months, a February 28 adjustment period, and a
     * first-week period of type week. The last two are expected to be skipped.
     */
    private static long bdJan;
    private static long bdFeb;
    private static long bdAdjust;
    private static long bdOtherType;

    @BeforeClass
    public static void savePeriods() {
        // Sets one current user for the whole class before anything is saved.
        RequestContext.get().setCurrUserId(7L);
        for (int m = 0; m < MONTHS.length; m++) {
            // date(m + 1, 0) rolls back to the last day of month m. For example, m=1 gives
            // February 1 to February 28, because 2026 is not a leap year.
            MONTHS[m] = save(AP, "startdate", date(m, 1), "enddate", date(m + 1, 0), "isleaf", true, "isadjust", false);
        }
        quarter = save(AP, "startdate", date(0, 1), "enddate", date(3, 0), "isleaf", false, "isadjust", false);
        adjustMonth = save(AP, "startdate", date(5, 30), "enddate", date(6, 0), "isleaf", true, "isadjust", true);
        periodType = record("bd_periodtype", "number", "month");
        save(periodType);
        long otherType = save("bd_periodtype", "number", "week");
        bdJan = save(BP, "begindate", date(0, 1), "enddate", date(1, 0), "periodtype", periodType.getPkValue(), "isadjustperiod", false);
        bdFeb = save(BP, "begindate", date(1, 1), "enddate", date(2, 0), "periodtype", periodType.getPkValue(), "isadjustperiod", false);
        bdAdjust = save(BP, "begindate", date(1, 28), "enddate", date(2, 0), "periodtype", periodType.getPkValue(), "isadjustperiod", true);
        bdOtherType = save(BP, "begindate", date(0, 1), "enddate", date(0, 7), "periodtype", otherType, "isadjustperiod", false);
    }

    /**
     * month is zero-based as in Calendar, and day 0 means the last day of the previous month.
     */
    private static Date date(int month, int day) {
        return new GregorianCalendar(2026, month, day).getTime();
    }

    /**
     * A new model per test keeps each test's lock records apart.
     */
    private static long newModel() {
        return save("pa_analysismodel", "analysis_system", SYSTEM, "periodtype", periodType);
    }

    private static long newId() {
        // A fresh id, used for organizations that have no bos_org record and as unknown period or
        // lock keys.
        return DB.genLongId("test");
    }

    private static Map<Long, Long> pair(long orgId, long periodId) {
        // One organization-to-period pair, in the map form that the pair overloads take.
        return Collections.singletonMap(orgId, periodId);
    }

    /** Lock records of one model and organization, by period id, in period order. */
    private static Map<Long, String> locks(long model, long org) {
        // Sorted by period id. The merge keeps the first value, and LinkedHashMap keeps the sort
        // order, so the keys can be compared in sequence. Since the expected lists are in month
        // order, the MONTHS ids must increase with the month.
        return Arrays.stream(BusinessDataServiceHelper.load(LOCK, "period, isopen", new QFilter[] {
                new QFilter("analysismodel", "=", model), new QFilter("choseorg", "=", org)}, "period"))
                .collect(Collectors.toMap(r -> r.getLong("period_id"), r -> r.getString("isopen"), (a, b) -> a,
                        LinkedHashMap::new));
    }

    private static Object lock(long model, long org, int month) {
        // month 0 is January.
        return PeriodServiceHelper.createCtrlRecord(SYSTEM, model, org, MONTHS[month], AP);
    }

    @Test
    public void createCtrlRecordSavesOneOpenRecordWithThePeriodDates() {
        long model = newModel();
        long org = newId();
        Object pk = lock(model, org, 1);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, LOCK);
        // The start and end dates are copied from the February period: February 1 to February 28.
        assertEquals(date(1, 1), record.getDate("startdate"));
        assertEquals(date(2, 0), record.getDate("enddate"));
        // A new lock record starts open with isopen "1".
        assertEquals("1", record.getString("isopen"));
        // Asking again for the same pair returns the existing key instead of a second record.
        assertEquals(pk, lock(model, org, 1));
        // A period id with no period record gives null.
        assertNull(PeriodServiceHelper.createCtrlRecord(SYSTEM, model, org, newId(), AP));
    }

    @Test
    public void batchCreateByPairsOnBdPeriodReturnsExistingThenNewKeys() {
        long model = newModel();
        long org = newId();
        Object existing = PeriodServiceHelper.createCtrlRecord(SYSTEM, model, org, bdJan, BP);
        // The pairs are February, January (already locked), February again, the adjustment period
        // and the week period. Two keys are expected: the existing January key first, then the one
        // new February record, even though February is listed first.
        Object[] keys = PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, Arrays.asList(pair(org, bdFeb),
                pair(org, bdJan), pair(org, bdFeb), pair(org, bdAdjust), pair(org, bdOtherType)), BP);
        assertEquals(2, keys.length);
        assertEquals(existing, keys[0]);
        DynamicObject created = BusinessDataServiceHelper.loadSingle(keys[1], LOCK);
        assertEquals(bdFeb, created.getLong("period_id"));
        assertEquals(date(1, 1), created.getDate("startdate"));
    }

    @Test
    public void batchCreateByListsSavesTheCrossProductOfLeafPeriodsOnce() {
        long model = newModel();
        List<Long> orgs = Arrays.asList(newId(), newId());
        List<Long> periods = Arrays.asList(MONTHS[0], MONTHS[1], MONTHS[2], quarter);
        // Two organizations × three leaf months gives 6 records. The quarter adds none.
        assertEquals(6, PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, orgs, periods, AP).length);
        // Repeating the call creates nothing and returns no keys, unlike the pair form, which
        // returns existing keys.
        assertEquals(0, PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, orgs, periods, AP).length);
    }

    @Test
    public void openPeriodReopensAClosedRecord() {
        long model = newModel();
        long org = newId();
        long pk = (Long) lock(model, org, 1);
        assertTrue(PeriodServiceHelper.closePeriod(pk));
        assertTrue(PeriodServiceHelper.openPeriod(pk));
        // After the reopen, the test expects isopen to read "true".
        assertEquals("true", locks(model, org).get(MONTHS[1]));
    }

    @Test
    public void closePeriodClosesTheRecord() {
        long model = newModel();
        long org = newId();
        assertTrue(PeriodServiceHelper.closePeriod((Long) lock(model, org, 2)));
        // A closed record reads "0".
        assertEquals("0", locks(model, org).get(MONTHS[2]));
    }

    @Test
    public void checkSingleIsFalseUpToTheHighestClosedPeriod() {
        long model = newModel();
        long org = newId();
        // Only February has a record, and it is closed. January, with no record, also counts as
        // closed because it lies before the highest closed period, while March after it stays
        // open.
        PeriodServiceHelper.closePeriod((Long) lock(model, org, 1));
        assertFalse(PeriodServiceHelper.checkSingle(model, org, MONTHS[0]));
        assertFalse(PeriodServiceHelper.checkSingle(model, org, MONTHS[1]));
        assertTrue(PeriodServiceHelper.checkSingle(model, org, MONTHS[2]));
    }

    @Test
    public void batchCheckPeriodListsTheClosedPeriodsOfEachOrganization() {
        long model = newModel();
        long closedOrg = newId();
        long openOrg = newId();
        PeriodServiceHelper.closePeriod((Long) lock(model, closedOrg, 1));
        lock(model, openOrg, 1);
        List<Long> periods = Arrays.asList(MONTHS[0], MONTHS[1], MONTHS[2]);
        // The JSON result is read back into a PeriodCtrlResult.
        PeriodCtrlResult result = SerializationUtils.fromJsonString(PeriodServiceHelper.batchCheckPeriod(model,
                Arrays.asList(closedOrg, openOrg), periods, false).toString(), PeriodCtrlResult.class);
        assertFalse(result.isSuccess());
        // closedOrg lists January and February, even though January has no record. openOrg and
        // March list nothing.
        assertEquals(Arrays.asList(closedOrg + ":" + MONTHS[0], closedOrg + ":" + MONTHS[1]), items(result));
        // The list form is false when any listed organization has a closed period, and true for
        // openOrg alone.
        assertFalse(PeriodServiceHelper.checkPeriodOrgList(model, Arrays.asList(closedOrg, openOrg), periods, false));
        assertTrue(PeriodServiceHelper.checkPeriodOrgList(model, Arrays.asList(openOrg), periods, false));
    }

    @Test
    public void batchCheckPeriodByPairListsTheClosedPairs() {
        long model = newModel();
        long closedOrg = newId();
        long openOrg = newId();
        PeriodServiceHelper.closePeriod((Long) lock(model, closedOrg, 1));
        // Only the first pair is closed: openOrg's February has no closed record, and closedOrg's
        // March comes after the closed month.
        List<Map<Long, Long>> pairs = Arrays.asList(pair(closedOrg, MONTHS[1]), pair(openOrg, MONTHS[1]),
                pair(closedOrg, MONTHS[2]));
        PeriodCtrlResult json = SerializationUtils.fromJsonString(
                PeriodServiceHelper.batchCheckPeriodByPair(model, pairs, false).toString(), PeriodCtrlResult.class);
        // The tuple form returns the PeriodCtrlResult directly and should match the JSON form.
        PeriodCtrlResult tuple = PeriodServiceHelper.checkPeriodOrgTuple(model, pairs, false);
        for (PeriodCtrlResult result : Arrays.asList(json, tuple)) {
            assertFalse(result.isSuccess());
            assertEquals(Arrays.asList(closedOrg + ":" + MONTHS[1]), items(result));
        }
        // Without the closed pair, the check succeeds.
        assertTrue(PeriodServiceHelper.checkPeriodOrgTuple(model, pairs.subList(1, 3), false).isSuccess());
    }

    private static List<String> items(PeriodCtrlResult result) {
        // Turns each item into an "org:period" string so lists compare by value.
        return result.getCloseItems().stream().map((RecordItem i) -> i.getOrgId() + ":" + i.getPeriodId())
                .collect(Collectors.toList());
    }

    @Test
    public void openAndCloseKeepTheOrderOfPeriods() {
        long model = newModel();
        long org = newId();
        long jan = (Long) lock(model, org, 0);
        long feb = (Long) lock(model, org, 1);
        // closing February is blocked while January is open
        assertFalse(PeriodServiceHelper.closePeriod(feb));
        assertTrue(PeriodServiceHelper.closePeriod(jan));
        assertTrue(PeriodServiceHelper.closePeriod(feb));
        // opening January is blocked while February is closed
        assertFalse(PeriodServiceHelper.openPeriod(jan));
        // Reopening goes from the latest closed period back: February first, then January.
        assertTrue(PeriodServiceHelper.openPeriod(feb));
        assertTrue(PeriodServiceHelper.openPeriod(jan));
    }

    @Test
    public void closePeriodFillsTheGapAndSchedulesTheComputation() {
        long model = newModel();
        long org = newId();
        // January is closed and April gets a lock, while February and March have no records.
        PeriodServiceHelper.closePeriod((Long) lock(model, org, 0));
        // Closing April is expected to add February and March records, so four records end up in
        // month order, all "0".
        assertTrue(PeriodServiceHelper.closePeriod((Long) lock(model, org, 3)));
        assertEquals(Arrays.asList(MONTHS[0], MONTHS[1], MONTHS[2], MONTHS[3]), locks(model, org).keySet().stream()
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList("0", "0", "0", "0"), locks(model, org).values().stream().collect(Collectors.toList()));
        // faf_caltask is the record that FAFFetchDataScheduleServiceHelper.createCal saves, one
        // per organization and period. Tasks are expected for February, March and April only.
        List<Long> scheduled = Arrays.stream(BusinessDataServiceHelper.load("faf_caltask", "period",
                new QFilter("analysismodel", "=", model).toArray(), "period")).map(r -> r.getLong("period"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(MONTHS[1], MONTHS[2], MONTHS[3]), scheduled);
    }

    @Test
    public void closePeriodRemovesTheGapWhenTheComputationFails() {
        // no pa_analysismodel record: the computation cannot be scheduled
        long model = newId();
        long org = newId();
        PeriodServiceHelper.closePeriod((Long) lock(model, org, 0));
        assertTrue(PeriodServiceHelper.closePeriod((Long) lock(model, org, 3)));
        assertEquals(Arrays.asList(MONTHS[0], MONTHS[3]), locks(model, org).keySet().stream().collect(Collectors.toList()));
    }

    @Test
    public void periodsThatValidationRejectsAreSkipped() {
        long model = newModel();
        long org = newId();
        // Both pairs are rejected, since one is not a leaf and one is an adjustment, and the pair
        // form returns an empty array.
        assertArrayEquals(new Object[0], PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model,
                Arrays.asList(pair(org, quarter), pair(org, adjustMonth)), AP));
        // The list form with only rejected periods returns null rather than an empty array.
        assertNull(PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, Arrays.asList(org), Arrays.asList(quarter), AP));
    }

    @Test
    public void emptyArgumentsGiveTheEmptyAnswers() {
        long model = newModel();
        List<Long> none = Collections.emptyList();
        // An empty period form id gives null.
        assertNull(PeriodServiceHelper.createCtrlRecord(SYSTEM, model, 1L, MONTHS[0], ""));
        // An empty pair list, or empty organizations in the list form, gives null, and so do both
        // pair check forms.
        assertNull(PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, Collections.emptyList(), AP));
        assertNull(PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, model, none, Arrays.asList(MONTHS[0]), AP));
        assertNull(PeriodServiceHelper.batchCheckPeriodByPair(model, Collections.emptyList(), false));
        assertNull(PeriodServiceHelper.checkPeriodOrgTuple(model, Collections.emptyList(), false));
        // With no organizations, the JSON check still returns a result, with success false and the
        // error text "orgIds is empty".
        PeriodCtrlResult result = SerializationUtils.fromJsonString(
                PeriodServiceHelper.batchCheckPeriod(model, none, Arrays.asList(MONTHS[0]), false).toString(),
                PeriodCtrlResult.class);
        assertFalse(result.isSuccess());
        assertEquals("orgIds is empty", result.getErrorMsg());
        // No periods makes the list check false.
        assertFalse(PeriodServiceHelper.checkPeriodOrgList(model, Arrays.asList(1L), none, false));
        // An unknown lock key makes both open and close return false.
        assertFalse(PeriodServiceHelper.openPeriod(newId()));
        assertFalse(PeriodServiceHelper.closePeriod(newId()));
    }
}

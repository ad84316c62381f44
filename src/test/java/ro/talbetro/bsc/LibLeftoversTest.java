/*
 * Small tests for the gatekeeper, tracking and e1 packages. They cover the per-app gatekeeper
 * registry, the string lookups for AttributionType and ServiceName, and how WorkContinuationImpl
 * follows parent continuations to find cycles and prerequisite ids. The work requests exist only
 * for their ids.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

import e1.WorkContinuationImpl;
import gatekeeper.GateKeeper;
import gatekeeper.GateKeeperRegistry;
import tracking.AttributionType;
import tracking.ServiceName;

/** The small library-like folders: gatekeeper, tracking and e1. */
@RunWith(RobolectricTestRunner.class)
public class LibLeftoversTest {

    @Test
    public void gateKeepersArePutPerAppIdAndReplacedAsAWhole() {
        GateKeeperRegistry registry = new GateKeeperRegistry();
        // "a" appears twice, and only the later value, false, is expected to remain.
        registry.putGateKeepers("app1", Arrays.asList(new GateKeeper("a", true), new GateKeeper("b", false), new GateKeeper("a", false)));
        registry.putGateKeepers("app2", Arrays.asList(new GateKeeper("c", true)));
        List<GateKeeper> app1 = new ArrayList<>(registry.getGateKeepers("app1"));
        // Sorted by name because the registry's order isn't asserted.
        app1.sort((x, y) -> x.getName().compareTo(y.getName()));
        assertEquals(Arrays.asList(new GateKeeper("a", false), new GateKeeper("b", false)), app1);
        // Putting an empty list replaces app1's whole set, leaves app2 untouched, and an unknown
        // app id gives null.
        registry.putGateKeepers("app1", Collections.emptyList());
        assertTrue(registry.getGateKeepers("app1").isEmpty());
        assertEquals(Arrays.asList(new GateKeeper("c", true)), registry.getGateKeepers("app2"));
        assertNull(registry.getGateKeepers("app3"));
    }

    @Test
    public void attributionTypeIsParsedIgnoringCaseAndDefaultsToUnattributed() {
        // Matching ignores case, and any other text or null gives UNATTRIBUTED.
        assertEquals(AttributionType.DIRECT, AttributionType.Companion.fromString("direct"));
        assertEquals(AttributionType.INDIRECT, AttributionType.Companion.fromString("Indirect"));
        assertEquals(AttributionType.DISABLED, AttributionType.Companion.fromString("DISABLED"));
        assertEquals(AttributionType.UNATTRIBUTED, AttributionType.Companion.fromString("other"));
        assertEquals(AttributionType.UNATTRIBUTED, AttributionType.Companion.fromString(null));
    }

    @Test
    public void serviceNameIsFoundByItsExactKeyAndDefaultsToNotification() {
        // Keys must match exactly: "IAM" in upper case falls back to NOTIFICATION, as null does.
        assertEquals(ServiceName.IAM, ServiceName.Companion.fromKey("iam"));
        assertEquals(ServiceName.NOTIFICATION, ServiceName.Companion.fromKey("notification"));
        assertEquals(ServiceName.NOTIFICATION, ServiceName.Companion.fromKey("IAM"));
        assertEquals(ServiceName.NOTIFICATION, ServiceName.Companion.fromKey(null));
    }

    private static WorkRequest work() {
        // The worker class is never run; the build only supplies a request with a fresh id.
        return new OneTimeWorkRequest.Builder(ListenableWorker.class).build();
    }

    private static WorkContinuationImpl then(List<? extends WorkRequest> work, WorkContinuationImpl... parents) {
        // Makes a continuation for the given requests under the given parents, with the KEEP
        // policy.
        return new WorkContinuationImpl(null, null, ExistingWorkPolicy.KEEP, work, Arrays.asList(parents));
    }

    @Test
    public void continuationHasACycleOnlyWhenAPrerequisiteIdIsOnItsOwnPath() {
        WorkRequest a = work(), b = work(), c = work(), d = work();
        WorkContinuationImpl root = new WorkContinuationImpl(null, Arrays.asList(a));
        WorkContinuationImpl left = then(Arrays.asList(b), root), right = then(Arrays.asList(c), root);
        // Root is reached by two paths, which is not a cycle, and prerequisiteIds gives only the
        // direct parents' requests b and c, not root's a.
        WorkContinuationImpl diamond = then(Arrays.asList(d), left, right);
        assertFalse(diamond.hasCycle());
        assertEquals(new java.util.HashSet<>(Arrays.asList(b.getStringId(), c.getStringId())),
                WorkContinuationImpl.prerequisiteIds(diamond));
        // Each true case reuses a request already on its own path: a under root, and b under a
        // continuation whose parent already holds b.
        assertTrue(then(Arrays.asList(a), root).hasCycle());
        assertTrue(then(Arrays.asList(work()), then(Arrays.asList(b), left)).hasCycle());
    }
}

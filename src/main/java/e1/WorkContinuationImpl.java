package e1;

import android.text.TextUtils;

import d1.d_2;
import d1.j_2;
import d1.m_2;
import d1.r_2;
import d1.u_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * allIds holds the ids of this continuation and all its ancestors, while ids holds only its own.
 */
public class WorkContinuationImpl extends r_2 {

    private boolean enqueued;

    private final List<String> ids;

    private final List<String> allIds;

    private final List<? extends u_2> work;

    private final List<WorkContinuationImpl> parents;

    private final d_2 policy;

    private final String name;

    private final i_2 workManagerImpl;

    private m_2 operation;

    /**
     * Creates a continuation with no name, no parents and policy KEEP.
     */
    public WorkContinuationImpl(i_2 workManagerImpl, List<? extends u_2> work) {
        this(workManagerImpl,
                null,
                d_2.KEEP,
                work,
                null);
    }

    public WorkContinuationImpl(i_2 workManagerImpl, String name,
                                d_2 policy, List<? extends u_2> work) {
        this(workManagerImpl, name, policy, work, null);
    }

    public WorkContinuationImpl(i_2 workManagerImpl,
                                String name,
                                d_2 policy,
                                List<? extends u_2> work,
                                List<WorkContinuationImpl> parents) {
        this.workManagerImpl = workManagerImpl;
        this.name = name;
        this.policy = policy;
        this.work = work;
        this.parents = parents;
        // work must be non-null; parents may be null.
        this.ids = new ArrayList<>(work.size());
        this.allIds = new ArrayList<>();
        // Ancestor ids come first, then this continuation's own in work order. Duplicates are
        // kept.
        if (parents != null) {
            for (WorkContinuationImpl parent : parents) {
                this.allIds.addAll(parent.allIds);
            }
        }
        for (int i = 0; i < work.size(); i++) {
            String id = work.get(i).a();
            this.ids.add(id);
            this.allIds.add(id);
        }
    }

    /**
     * enqueued is set only by markEnqueued, so every call before that builds a new runnable. After
     * it is set, the stored operation is returned, which is null if no earlier call created one.
     */
    public m_2 a() {
        if (!enqueued) {
            m1.b_2 runnable = new m1.b_2(this);
            workManagerImpl.q().b(runnable);
            operation = runnable.d();
        } else {

            j_2.c().h(TAG,
                    String.format("Already enqueued work ids (%s)", TextUtils.join(", ", ids)));
        }
        return operation;
    }

    public d_2 getExistingWorkPolicy() {
        return policy;
    }

    public List<String> getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public List<WorkContinuationImpl> getParents() {
        return parents;
    }

    public List<? extends u_2> getWork() {
        return work;
    }

    public i_2 getWorkManagerImpl() {
        return workManagerImpl;
    }

    public boolean hasCycle() {
        return hasCycle(this, new HashSet<String>());
    }

    public boolean isEnqueued() {
        return enqueued;
    }

    public void markEnqueued() {
        enqueued = true;
    }

    /**
     * Walks depth-first over parents, with visited holding the ids on the path from the starting
     * continuation. A cycle is found when a continuation's direct prerequisites include any id on
     * that path, for example a parent sharing an id with its child.
     */
    private static boolean hasCycle(WorkContinuationImpl wc,
                                    Set<String> visited) {
        visited.addAll(wc.getIds());
        Set<String> prerequisites = prerequisiteIds(wc);
        for (String id : visited) {
            if (prerequisites.contains(id)) {
                return true;
            }
        }
        List<WorkContinuationImpl> parents = wc.getParents();
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                if (hasCycle(parent, visited)) {
                    return true;
                }
            }
        }
        // Dropping this continuation's ids on the way back keeps one branch's ids out of a sibling
        // branch's check.
        visited.removeAll(wc.getIds());
        return false;
    }

    /**
     * Collects only the direct parents' own ids, not their ancestors'. The set is empty when there
     * are no parents.
     */
    public static Set<String> prerequisiteIds(WorkContinuationImpl wc) {
        Set<String> prerequisiteIds = new HashSet<>();
        List<WorkContinuationImpl> parents = wc.getParents();
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                prerequisiteIds.addAll(parent.getIds());
            }
        }
        return prerequisiteIds;
    }

    private static final String TAG = j_2.f("WorkContinuationImpl");
}

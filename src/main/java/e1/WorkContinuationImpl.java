/*
 * Subclasses WorkManager's internal continuation type and keeps its own copies of the constructor
 * arguments, so its getters, enqueue and cycle check work on the app-side parent list. The
 * constructor records the ids of its own requests in ids. In allIds it records those ids plus
 * every id gathered from its parents' allIds. enqueue hands the continuation to an EnqueueRunnable
 * on WorkManager's background executor. hasCycle walks the parent chain, checking whether a
 * continuation depends on ids already on the current path.
 */
package e1;

import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.Operation;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.EnqueueRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkContinuationImpl extends androidx.work.impl.WorkContinuationImpl {

    /**
     * Only markEnqueued sets this and enqueue itself does not, so repeated enqueue calls start new
     * runnables until markEnqueued has run.
     */
    private boolean enqueued;

    private final List<String> ids;

    /**
     * Built from the parents' allIds first, so it covers the whole ancestor chain. A shared
     * ancestor reached through two parents appears twice.
     */
    private final List<String> allIds;

    private final List<? extends WorkRequest> work;

    private final List<WorkContinuationImpl> parents;

    private final ExistingWorkPolicy policy;

    private final String name;

    private final WorkManagerImpl workManagerImpl;

    private Operation operation;

    public WorkContinuationImpl(WorkManagerImpl workManagerImpl, List<? extends WorkRequest> work) {
        this(workManagerImpl,
                null,
                ExistingWorkPolicy.KEEP,
                work,
                null);
    }

    public WorkContinuationImpl(WorkManagerImpl workManagerImpl, String name,
                                ExistingWorkPolicy policy, List<? extends WorkRequest> work) {
        this(workManagerImpl, name, policy, work, null);
    }

    public WorkContinuationImpl(WorkManagerImpl workManagerImpl,
                                String name,
                                ExistingWorkPolicy policy,
                                List<? extends WorkRequest> work,
                                List<WorkContinuationImpl> parents) {
        // The parent list reaches the library constructor through asLibraryList, because a list of
        // this subclass is not a list of the base type under Java generics.
        super(workManagerImpl, name, policy, work, asLibraryList(parents));
        this.workManagerImpl = workManagerImpl;
        this.name = name;
        this.policy = policy;
        this.work = work;
        this.parents = parents;
        // work must not be null, since its size is read here and each request's id is copied into
        // both lists.
        this.ids = new ArrayList<>(work.size());
        this.allIds = new ArrayList<>();
        if (parents != null) {
            for (WorkContinuationImpl parent : parents) {
                this.allIds.addAll(parent.allIds);
            }
        }
        for (int i = 0; i < work.size(); i++) {
            String id = work.get(i).getStringId();
            this.ids.add(id);
            this.allIds.add(id);
        }
    }

    @Override
    public Operation enqueue() {
        if (!enqueued) {
            EnqueueRunnable runnable = new EnqueueRunnable(this);
            workManagerImpl.getWorkTaskExecutor().executeOnBackgroundThread(runnable);
            operation = runnable.getOperation();
        } else {

            Logger.get().warning(TAG,
                    String.format("Already enqueued work ids (%s)", TextUtils.join(", ", ids)));
        }
        // Once enqueued is set, this returns the Operation stored by the earlier call and logs a
        // warning listing the ids.
        return operation;
    }

    public ExistingWorkPolicy getExistingWorkPolicy() {
        return policy;
    }

    public List<String> getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public List<androidx.work.impl.WorkContinuationImpl> getParents() {
        return asLibraryList(parents);
    }

    /**
     * The same list seen as the library's type, which the library's own code walks.
     */
    @SuppressWarnings("unchecked")
    private static List<androidx.work.impl.WorkContinuationImpl> asLibraryList(List<WorkContinuationImpl> list) {
        return (List<androidx.work.impl.WorkContinuationImpl>) (List<?>) list;
    }

    public List<? extends WorkRequest> getWork() {
        return work;
    }

    public WorkManagerImpl getWorkManagerImpl() {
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
     * visited holds the ids of the continuations on the path from the start down to wc. They are
     * added on entry and removed on the way back, so sibling branches never see each other's ids.
     * A cycle is reported when any of them is also a direct parent's id of wc, such as a parent
     * that reuses an id of its child.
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
        List<WorkContinuationImpl> parents = wc.parents;
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                if (hasCycle(parent, visited)) {
                    return true;
                }
            }
        }
        visited.removeAll(wc.getIds());
        return false;
    }

    /**
     * Collects only the direct parents' own ids, not those of earlier ancestors, so each hasCycle
     * step checks one level of the chain.
     */
    public static Set<String> prerequisiteIds(WorkContinuationImpl wc) {
        Set<String> prerequisiteIds = new HashSet<>();
        List<WorkContinuationImpl> parents = wc.parents;
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                prerequisiteIds.addAll(parent.getIds());
            }
        }
        return prerequisiteIds;
    }

    private static final String TAG = Logger.tagWithPrefix("WorkContinuationImpl");
}

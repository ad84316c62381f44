package e1;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobScheduler;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.PackageManagerHelper;

import java.util.List;

public class Schedulers {

    static Scheduler createScheduler(Context context, WorkManagerImpl workManager) {
        SystemJobScheduler scheduler = new SystemJobScheduler(context, workManager);
        PackageManagerHelper.setComponentEnabled(context, SystemJobService.class, true);
        Logger.get().debug(TAG, "Created SystemJobScheduler and enabled SystemJobService");
        return scheduler;
    }

    /**
     * Returns before any database access when there are no schedulers.
     */
    public static void scheduleWorkers(
            Configuration configuration,
            WorkDatabase database,
            List<Scheduler> schedulers) {

        if(schedulers == null || schedulers.size() == 0) {
            return;
        }
        List<WorkSpec> eligibleWorks;
        List<WorkSpec> allEligibleWorkSpecs;
        WorkSpecDao workSpecDao = database.workSpecDao();
        database.beginTransaction();

        try {
            eligibleWorks =
                    workSpecDao.getEligibleWorkForScheduling(
                            configuration.getMaxSchedulerLimit());

            // At most 200 specs are read, and these go to the schedulers whose hasLimitedSchedulingSlots() is false.
            allEligibleWorkSpecs = workSpecDao.getAllEligibleWorkSpecsForScheduling(200);
            if(eligibleWorks != null && eligibleWorks.size() > 0) {
                long currentTimeMillis = System.currentTimeMillis();

                for(WorkSpec workSpec : eligibleWorks) {
                    // Every eligible spec gets the same current time, inside the try and before
                    // setTransactionSuccessful().
                    workSpecDao.markWorkSpecScheduled(workSpec.id, currentTimeMillis);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            // Runs even when the lookups throw, so endTransaction() always follows beginTransaction().
            database.endTransaction();
        }
        if(eligibleWorks != null && eligibleWorks.size() > 0) {
            WorkSpec[] eligibleWorkArray =
                    eligibleWorks.toArray(new WorkSpec[eligibleWorks.size()]);
            // Only schedulers whose hasLimitedSchedulingSlots() is true get this list, and the others get the second list
            // below. Each array is built once and shared by all receivers.
            for (Scheduler scheduler : schedulers) {
                if(!scheduler.hasLimitedSchedulingSlots()) {
                    continue;
                }
                scheduler.schedule(eligibleWorkArray);
            }
        }
        if(allEligibleWorkSpecs != null && allEligibleWorkSpecs.size() > 0) {
            WorkSpec[] allEligibleWorkArray =
                    allEligibleWorkSpecs.toArray(new WorkSpec[allEligibleWorkSpecs.size()]);
            for (Scheduler scheduler : schedulers) {
                if(scheduler.hasLimitedSchedulingSlots()) {
                    continue;
                }
                scheduler.schedule(allEligibleWorkArray);
            }
        }
    }

    private static final String TAG = Logger.tagWithPrefix("Schedulers");
}

package e1;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import d1.j_2;

import java.util.List;

import l1.p_2;
import l1.q_2;

public class Schedulers {

    static e_2 createScheduler(Context context, i_2 workManager) {
        g1.j_2 scheduler = new g1.j_2(context, workManager);
        m1.f_2.a(context, SystemJobService.class, true);
        j_2.c().a(TAG, "Created SystemJobScheduler and enabled SystemJobService");
        return scheduler;
    }

    /**
     * Returns before any database access when there are no schedulers.
     */
    public static void scheduleWorkers(
            Configuration configuration,
            WorkDatabase database,
            List<e_2> schedulers) {

        if(schedulers == null || schedulers.size() == 0) {
            return;
        }
        List<p_2> eligibleWorks;
        List<p_2> allEligibleWorkSpecs;
        q_2 workSpecDao = database.B();
        database.c();

        try {
            eligibleWorks =
                    workSpecDao.e(
                            configuration.h());

            // At most 200 specs are read, and these go to the schedulers whose c() is false.
            allEligibleWorkSpecs = workSpecDao.s(200);
            if(eligibleWorks != null && eligibleWorks.size() > 0) {
                long currentTimeMillis = System.currentTimeMillis();

                for(p_2 workSpec : eligibleWorks) {
                    // Every eligible spec gets the same current time, inside the try and before
                    // r().
                    workSpecDao.b(workSpec.a, currentTimeMillis);
                }
            }
            database.r();
        } finally {
            // Runs even when the lookups throw, so g() always follows c().
            database.g();
        }
        if(eligibleWorks != null && eligibleWorks.size() > 0) {
            p_2[] eligibleWorkArray =
                    eligibleWorks.toArray(new p_2[eligibleWorks.size()]);
            // Only schedulers whose c() is true get this list, and the others get the second list
            // below. Each array is built once and shared by all receivers.
            for (e_2 scheduler : schedulers) {
                if(!scheduler.c()) {
                    continue;
                }
                scheduler.a(eligibleWorkArray);
            }
        }
        if(allEligibleWorkSpecs != null && allEligibleWorkSpecs.size() > 0) {
            p_2[] allEligibleWorkArray =
                    allEligibleWorkSpecs.toArray(new p_2[allEligibleWorkSpecs.size()]);
            for (e_2 scheduler : schedulers) {
                if(scheduler.c()) {
                    continue;
                }
                scheduler.a(allEligibleWorkArray);
            }
        }
    }

    private static final String TAG = j_2.f("Schedulers");
}

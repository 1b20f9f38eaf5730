package com.talvario.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

public abstract class PushSync extends JobService {

    public Model model;
    public Object busSubscriber;
    public boolean registered;

    public JobParameters jobParams;

    public void endJob() {
        CLog.v("PushSync", "endJob");
        if (model != null) {
            model.onStop();
            model = null;
        }

        // The null check and flag let endJob run more than once without unregistering twice.
        if (registered) {
            BusProvider.bus.unregister(busSubscriber);
            registered = false;
        }

        // False asks the scheduler not to reschedule this job.
        jobFinished(jobParams, false);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        CLog.i("PushSync", null, TextHelper.newBuilderFrom("on start job: ").append(params.getJobId()).toString(), null);
        Sp.get(this);
        this.jobParams = params;

        // Registered before model.onStart so events posted while the model starts are received.
        busSubscriber = createSubscriber();
        BusProvider.bus.register(busSubscriber);

        model = createModel();
        registered = true;
        model.onStart();

        // True keeps the job running asynchronously until endJob calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.i("PushSync", null, TextHelper.newBuilderFrom("on stop job: ").append(params.getJobId()).toString(), null);
        endJob();
        // True asks the system to reschedule the stopped job.
        return true;
    }

    public abstract Model createModel();
    public abstract Object createSubscriber();
}

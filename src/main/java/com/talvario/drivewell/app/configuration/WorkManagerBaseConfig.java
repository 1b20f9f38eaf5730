package com.talvario.drivewell.app.configuration;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * Base for services that schedule network work: builds one-off and periodic requests that need a
 * connection and carry the subclass' input data.
 */
public abstract class WorkManagerBaseConfig {

    public abstract Data getInputData(boolean isRepeating);

    public Constraints getConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    public OneTimeWorkRequest.Builder getOneTimeWorkBuilder(Class<? extends ListenableWorker> workerClass) {
        return new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(getConstraints())
                .setInputData(getInputData(false));
    }

    public PeriodicWorkRequest getPeriodicWork(Class<? extends ListenableWorker> workerClass, long repeatSeconds) {
        return new PeriodicWorkRequest.Builder(workerClass, repeatSeconds, TimeUnit.SECONDS)
                .setConstraints(getConstraints())
                .setInputData(getInputData(true))
                .build();
    }
}

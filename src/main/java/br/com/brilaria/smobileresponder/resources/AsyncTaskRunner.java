package br.com.brilaria.smobileresponder.resources;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread and reports to the callback on the main thread:
 * taskStart before the work, taskProgress on progress, taskCompleted with the result.
 */
public abstract class AsyncTaskRunner<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private IAsyncTaskCallback<Progress, Result> callback;

    public AsyncTaskRunner(IAsyncTaskCallback<Progress, Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.taskStart();
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values) {
        callback.taskProgress(values);
    }

    @Override
    protected void onPostExecute(Result result) {
        callback.taskCompleted(result);
    }
}

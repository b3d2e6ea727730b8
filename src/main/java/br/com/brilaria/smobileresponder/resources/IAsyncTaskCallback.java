package br.com.brilaria.smobileresponder.resources;

public interface IAsyncTaskCallback<Progress, Result> {
    /**
     * Called when the background task starts.
     */
    void taskStart();
    /**
     * Called to report progress of the background task.
     */
    void taskProgress(Progress... values);
    /**
     * Called when the background task is completed.
     *
     * @param result Contains the result of the execute background task, if any
     */
    void taskCompleted(Result result);
}

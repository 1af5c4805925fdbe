/*
 * Defines a one-method result callback and ResultRunnable, which bundles a result with a callback
 * so the pair can be posted to a Handler; a null callback makes running it a no-op.
 */
package antivirus.privatebrowsing.persist;

public interface OperationResultCallback<E> {
    public static class ResultRunnable<E> implements Runnable {

        E result;
        OperationResultCallback<E> callback;

        public ResultRunnable(E result, OperationResultCallback<E> callback) {
            super();
            this.result = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (null != callback) {
                callback.onResult(result);
            }
        }
    }


    void onResult(E result);
}

// Working replacement of org.skynetsoftware.snet's ResponseHandler, written from its callers.
package org.skynetsoftware.snet;

public interface ResponseHandler {
    /** Told on the main thread of every request RequestManager runs; responseStatus 0 is success. */
    void onResponse(int requestCode, int responseStatus, ResponseParser responseParser);

    /** Whether the server's error/success messages are shown as toasts. */
    class ResponseMessagePolicy {
        private boolean showErrorMessages = true;
        private boolean showSuccessMessages;

        public ResponseMessagePolicy showErrorMessages(boolean show) {
            showErrorMessages = show;
            return this;
        }

        public ResponseMessagePolicy showSuccessMessages(boolean show) {
            showSuccessMessages = show;
            return this;
        }

        public boolean isShowErrorMessages() {
            return showErrorMessages;
        }

        public boolean isShowSuccessMessages() {
            return showSuccessMessages;
        }
    }
}

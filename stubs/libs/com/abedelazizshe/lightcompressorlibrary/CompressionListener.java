// Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary): the callbacks of one
// compression job, all called on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}

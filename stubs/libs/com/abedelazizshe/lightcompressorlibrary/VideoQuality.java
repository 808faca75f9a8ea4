// Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary): the quality levels the
// app chooses from. The plain stand-in VideoCompressor does not re-encode, so the level is not
// used.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    HIGH, MEDIUM
}

package com.yandex.auth.external;

/**
 * Represents an info item (ie in account selector view)
 */
public final class ExternalServiceInfo
{
    /**
     * Android resource ids. An imageRes of 0 or below means no icon.
     */
    public final int imageRes, textRes;

    public ExternalServiceInfo(int textRes, int imageRes)
    {
        this.imageRes = imageRes;
        this.textRes = textRes;
    }
}

/*
 * Decodes one DATA_WIFI_STATE payload in its constructor into read-only fields; values absent from
 * the report stay null or 0.
 */
package selsaria.espressif.response;

/**
 * The device's Wi-Fi connection state report: opmode, STA state (0 connected to the AP), SoftAP connection count,
 * then entries [id, length, value...] keyed by the data subtype of the value; unknown ids are skipped.
 */
public class SelsariaStatusResponse {
    private final int mOpMode;
    private final int mStaConnectionStatus;
    private final int mSoftAPConnectionCount;
    private String mStaBSSID;
    private String mStaSSID;
    private String mStaPassword;
    private String mSoftAPSSID;
    private String mSoftAPPassword;
    private int mSoftAPSecurity;
    private int mSoftAPChannel;

    public SelsariaStatusResponse(byte[] report) {
        // The report must hold at least these three bytes, and each is read as a signed byte.
        mOpMode = report[0];
        mStaConnectionStatus = report[1];
        mSoftAPConnectionCount = report[2];
        // Example: [1, 0, 0, 0x02, 6, H, o, m, e, A, P] gives opmode 1, STA state 0, count 0 and
        // STA SSID HomeAP; i then moves by 2 + 6 to 11, the end. A length running past the end is
        // clamped to the bytes left.
        for (int i = 3; i + 1 < report.length; i += 2 + (report[i + 1] & 0xFF)) {
            int length = Math.min(report[i + 1] & 0xFF, report.length - i - 2);
            // Decoded with the default charset, whether or not the id turns out to be a text one.
            String text = new String(report, i + 2, length);
            // Numeric ids use only the first value byte, unsigned; an empty value reads as 0.
            int number = length > 0 ? report[i + 2] & 0xFF : 0;
            switch (report[i]) {
                case 0x01:
                    mStaBSSID = text;
                    break;
                case 0x02:
                    mStaSSID = text;
                    break;
                case 0x03:
                    mStaPassword = text;
                    break;
                case 0x04:
                    mSoftAPSSID = text;
                    break;
                case 0x05:
                    mSoftAPPassword = text;
                    break;
                case 0x07:
                    mSoftAPSecurity = number;
                    break;
                case 0x08:
                    mSoftAPChannel = number;
                    break;
                // 0x06 has no case either, so the SoftAP max connection is skipped like an unknown
                // id.
                default:
                    break;
            }
        }
    }

    public int getOpMode() {
        return mOpMode;
    }

    public int getStaConnectionStatus() {
        return mStaConnectionStatus;
    }

    public int getSoftAPConnectionCount() {
        return mSoftAPConnectionCount;
    }

    public String getStaBSSID() {
        return mStaBSSID;
    }

    public String getStaSSID() {
        return mStaSSID;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public String getSoftAPPassword() {
        return mSoftAPPassword;
    }

    public int getSoftAPSecurity() {
        return mSoftAPSecurity;
    }

    public int getSoftAPChannel() {
        return mSoftAPChannel;
    }
}

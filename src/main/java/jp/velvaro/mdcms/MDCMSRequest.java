/*
 * Builds one call's parameters, keeping two things in step: params, the form fields sent, and
 * signedValues, the text that addChecksum hashes. Order of calls matters. Every signed param,
 * addTimestamp included, must be added before addChecksum, because the checksum covers only what
 * signedValues holds at that moment. Params added later are sent but not signed.
 */
package jp.velvaro.mdcms;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.velvaro.mdcms.result.MDCMSResult;

/**
 * One call: its action (the last path segment), its params in the order they were put, and the
 * result class its JSON reply is read into. Every action is sent as POST. Signed params also go into
 * the checksum: lowercase hex SHA-256 of their values in order (null as "") followed by the key.
 */
public class MDCMSRequest<T extends MDCMSResult>
{
    /**
     * The last path segment of the call, kept as given.
     */
    private final String actionCode;
    private final Class<T> resultClass;
    /**
     * LinkedHashMap keeps the order params were first put. Putting a name again replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Only grows. A null signed value adds "", so signed "42", null and "x" leave "42x", and the
     * checksum hashes "42x" plus the key.
     */
    private final StringBuilder signedValues = new StringBuilder();

    public MDCMSRequest(String actionCode, Class<T> resultClass)
    {
        this.actionCode = actionCode;
        this.resultClass = resultClass;
    }

    /**
     * A null value is left out, as a form body cannot carry it.
     */
    public void putParam(String name, String value)
    {
        if (value != null) {
            params.put(name, value);
        }
    }

    public void addSignedParam(String name, Object value)
    {
        // The value is turned into text once, so the field sent and the text signed are the same
        // string.
        String text = value == null ? null : String.valueOf(value);
        putParam(name, text);
        signedValues.append(text == null ? "" : text);
    }

    public void addTimestamp()
    {
        // Seconds since the epoch, not milliseconds. It is signed like any other value, so it must
        // come before addChecksum.
        addSignedParam("timestamp", System.currentTimeMillis() / 1000);
    }

    public void addChecksum(String checksumKey)
    {
        // The key is appended after the signed values and is never put into params itself. The hex
        // digest goes out as the "checksum" field.
        putParam("checksum", Hashing.sha256().hashString(signedValues + checksumKey, StandardCharsets.UTF_8).toString());
    }

    public String getActionCode()
    {
        return actionCode;
    }

    public String getMethod()
    {
        return "POST";
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public Class<T> getResultClass()
    {
        return resultClass;
    }
}

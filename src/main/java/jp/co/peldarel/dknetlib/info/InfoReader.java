/*
 * Builds one flat key/value map for a payload from up to four message blocks (basic, model, sensor
 * and control), found through the registry given to setSource, and wraps it in a DeviceCapability.
 * setSource must come before load. Both methods share one lock, so a load and a source change
 * never interleave.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BasePayload;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;

public final class InfoReader
{
    /**
     * Null until setSource is called; load then catches the resulting NullPointerException and
     * returns an empty capability.
     */
    private ListenerRegistry source;
    /**
     * Merged map of the latest load; each load replaces it instead of clearing it.
     */
    private HashMap<String, String> values = new HashMap<>();

    /**
     * Copies the blocks in a fixed order, so on a shared key the later block wins: control over
     * sensor over model over basic. For example, basic {name=a} with control {name=b} gives
     * name=b.
     */
    private void mergeMaps(final HashMap<String, String> basicInfo, final HashMap<String, String> modelInfo, final HashMap<String, String> sensorInfo, final HashMap<String, String> controlInfo)
    {
        if (basicInfo != null)
        {
            for (final Map.Entry<String, String> entry : basicInfo.entrySet())
            {
                // Basic and model both carry "type", so each is renamed to keep both values;
                // sensor and control keys, "type" included, are copied unchanged.
                if (entry.getKey().equals("type"))
                {
                    values.put("basic_type", entry.getValue());
                }
                else
                    {
                        values.put(entry.getKey(), entry.getValue());
                    }
            }
        }

        if (modelInfo != null)
        {
            for (Map.Entry<String, String> entry : modelInfo.entrySet())
            {
                if (entry.getKey().equals("type"))
                {
                    values.put("model_type", entry.getValue());
                }
                else
                    {
                        values.put(entry.getKey(), entry.getValue());
                    }
            }
        }

        if (sensorInfo != null)
        {
            for (Map.Entry<String, String> entry : sensorInfo.entrySet())
            {
                values.put(entry.getKey(), entry.getValue());
            }
        }

        if (controlInfo != null)
        {
            for (Map.Entry<String, String> entry : controlInfo.entrySet())
            {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A block not stored yet gives null, which mergeMaps skips.
     */
    private HashMap<String, String> valuesOf(final BasePayload payload, final MessageType type)
    {
        final Result block = source.findListener(payload, type);
        return block == null ? null : block.getValues();
    }

    public synchronized final TimeZoneEntry load(final BasePayload payload)
    {
        // A fresh map for each call, so a map handed to an earlier DeviceCapability is not
        // refilled by this load.
        values = new HashMap();
        try
        {
            // A missing block is skipped and the others are kept.
            HashMap<String, String> modelInfo = valuesOf(payload, MessageType.DKModelInfo);

            mergeMaps(valuesOf(payload, MessageType.DKBasicInfo), modelInfo, valuesOf(payload, MessageType.DKSensorInfo), valuesOf(payload, MessageType.DKControlInfo));
        }
        catch (NullPointerException ignored)
        {
            // a device with nothing stored yet gives an empty capability
        }
        // Built even after a caught exception, so the map may be empty or hold only the blocks
        // merged before the failure.
        return new DeviceCapability(values);
    }

    /**
     * Taking the same lock as load means a source change never lands in the middle of a merge.
     */
    public synchronized final void setSource(ListenerRegistry source)
    {
        this.source = source;
    }
}

package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BasePayload;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;

public final class InfoReader
{
    private ListenerRegistry source;
    private HashMap<String, String> values = new HashMap<>();

    /**
     * Later maps win on shared keys: control over sensor over model over basic. Each "type" is
     * renamed so the two do not collide.
     */
    private void mergeMaps(final HashMap<String, String> basicInfo, final HashMap<String, String> modelInfo, final HashMap<String, String> sensorInfo, final HashMap<String, String> controlInfo)
    {
        if (basicInfo != null)
        {
            for (final Map.Entry<String, String> entry : basicInfo.entrySet())
            {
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

        // Sensor and control keys are copied unchanged and overwrite earlier ones.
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
     * Rebuilds values from scratch on every call. Synchronized with setSource so the registry
     * cannot change mid-load.
     */
    public synchronized final TimeZoneEntry load(final BasePayload payload)
    {
        values = new HashMap();
        try
        {
            // All four lookups finish before mergeMaps runs, so a NullPointerException from any
            // leaves values empty; a null map from getValues is just skipped.
            HashMap<String, String> modelInfo = source.findListener(payload, MessageType.DKModelInfo).getValues();

            mergeMaps((source.findListener(payload, MessageType.DKBasicInfo)).getValues(), modelInfo, (source.findListener(payload, MessageType.DKSensorInfo)).getValues(), (source.findListener(payload, MessageType.DKControlInfo)).getValues());
        }
        catch (NullPointerException ignored)
        {
            // a missing info block leaves the values collected so far
        }
        return new DeviceCapability(values);
    }

    public synchronized final void setSource(ListenerRegistry source)
    {
        this.source = source;
    }
}

/*
 * Stand-in for Google Play services' analytics HitBuilders: each builder fills a map of hit fields
 * ("hitType" plus the fields set) that build() returns for Tracker.send. Not the maker's code.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hit maps keyed by plain names such as "hitType" and "category", whereas the SDK's
 * builders use Measurement Protocol keys such as "&t" and "&ec".
 */
public class HitBuilders
{
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> mFields = new HashMap<String, String>();

        protected HitBuilder(String pHitType)
        {
            mFields.put("hitType", pHitType);
        }

        @SuppressWarnings("unchecked")
        public T set(String pName, String pValue)
        {
            // A null name is stored here as given; the SDK's builder skips it.
            mFields.put(pName, pValue);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setAll(Map<String, String> pFields)
        {
            if (pFields != null)
            {
                mFields.putAll(pFields);
            }
            return (T) this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String pCategory)
        {
            return set("category", pCategory);
        }

        public EventBuilder setAction(String pAction)
        {
            return set("action", pAction);
        }

        public EventBuilder setLabel(String pLabel)
        {
            return set("label", pLabel);
        }

        public EventBuilder setValue(long pValue)
        {
            return set("value", Long.toString(pValue));
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder>
    {
        public SocialBuilder()
        {
            super("social");
        }

        public SocialBuilder setNetwork(String pNetwork)
        {
            return set("network", pNetwork);
        }

        public SocialBuilder setAction(String pAction)
        {
            return set("action", pAction);
        }

        public SocialBuilder setTarget(String pTarget)
        {
            return set("target", pTarget);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder()
        {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder>
    {
        public ExceptionBuilder()
        {
            super("exception");
        }

        public ExceptionBuilder setDescription(String pDescription)
        {
            return set("description", pDescription);
        }

        public ExceptionBuilder setFatal(boolean pFatal)
        {
            return set("fatal", Boolean.toString(pFatal));
        }
    }
}
